// Stand-in for the Google Mobile Ads SDK: video playback of one ad.
package com.google.android.gms.ads;

/**
 * Placeholder ads carry no video, so the callbacks are kept but never called.
 */
public class VideoController {

    private VideoLifecycleCallbacks callbacks = null;

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** Whether the ad has video content. */
    public boolean hasVideoContent() {
        return false;
    }

    public abstract static class VideoLifecycleCallbacks {

        /** The video played to its end. */
        public void onVideoEnd() {
        }
    }
}
