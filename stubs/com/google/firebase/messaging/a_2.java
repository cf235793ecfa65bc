// Stand-in for Firebase Messaging (com.google.firebase.messaging.a_2 as the code names it; a() is
// getInstance): with no push service, subscribing to a topic is only written to the log.
package com.google.firebase.messaging;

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

    public void a(String topic) {
        Log.d("firebase-messaging", "subscribe to topic " + topic);
    }
}
