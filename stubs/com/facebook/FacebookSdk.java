// Stand-in for the Facebook SDK's start-up (FacebookSdk): it only notes and logs that the SDK was
// set going for the application.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
    private static Context appContext = null;

    public static synchronized void sdkInitialize(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
            Log.d("fb-sdk", "initialized for " + context.getPackageName());
        }
    }
}
