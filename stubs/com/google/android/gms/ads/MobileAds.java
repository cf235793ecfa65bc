// Stand-in for the Google Mobile Ads SDK: start-up of the ad service.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    /**
     * Placeholder ads need no set-up, so this only records the app id in the log.
     */
    public static void initialize(Context context, String appId) {
        Log.i("MobileAds", "initialized for app id " + appId);
    }
}
