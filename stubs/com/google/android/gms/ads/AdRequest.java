// Stand-in for the Google Mobile Ads SDK: one ad request.
package com.google.android.gms.ads;

import android.content.Context;

public class AdRequest {

    private AdRequest() {
    }

    /**
     * The builder adds no test devices, so no device is one.
     */
    public boolean isTestDevice(Context context) {
        return false;
    }

    public static class Builder {

        /** Builds the request. */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
