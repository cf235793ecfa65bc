// Stand-in for Firebase Messaging (FirebaseMessaging): with no push service, subscribing to a topic
// is only written to the log.
package com.google.firebase.messaging;

import android.util.Log;

public final class FirebaseMessaging {
    private static FirebaseMessaging instance = null;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public void subscribeToTopic(String topic) {
        Log.d("firebase-messaging", "subscribe to topic " + topic);
    }
}
