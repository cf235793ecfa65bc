// Stand-in for the Firebase service that each activity's launch Intent is handed on to
// (com.google.firebase.a.a_2 as the code names it; a() is its instance): the hand-on is only
// written to the log.
package com.google.firebase.a;

import android.content.Intent;
import android.util.Log;

public final class a_2 {
    private static a_2 instance = null;

    private a_2() {
    }

    public static synchronized a_2 a() {
        if (instance == null) {
            instance = new a_2();
        }
        return instance;
    }

    public void a(Intent intent) {
        Log.d("firebase", "launch intent " + intent);
    }
}
