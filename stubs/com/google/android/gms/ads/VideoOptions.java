// Stand-in for the Google Mobile Ads SDK: video settings of an ad view.
package com.google.android.gms.ads;

public class VideoOptions {

    final boolean startMuted;

    private VideoOptions(boolean startMuted) {
        this.startMuted = startMuted;
    }

    public static class Builder {

        private boolean startMuted = true;

        /** Sets whether videos start muted. */
        public Builder setStartMuted(boolean startMuted) {
            this.startMuted = startMuted;
            return this;
        }

        /** Builds the options. */
        public VideoOptions build() {
            return new VideoOptions(startMuted);
        }
    }
}
