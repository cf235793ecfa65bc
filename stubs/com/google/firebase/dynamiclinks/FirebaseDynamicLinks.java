// Stand-in for Firebase Dynamic Links: there is no dynamic link service, so a lookup finds no
// link. It succeeds with null data, and the caller reads the Intent's own data instead.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;

public final class FirebaseDynamicLinks {
    private static FirebaseDynamicLinks instance = null;

    private FirebaseDynamicLinks() {
    }

    public static synchronized FirebaseDynamicLinks getInstance() {
        if (instance == null) {
            instance = new FirebaseDynamicLinks();
        }
        return instance;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Log.d("firebase-dynamiclinks", "no dynamic link for " + intent);
        return new Task<PendingDynamicLinkData>(null, null);
    }
}
