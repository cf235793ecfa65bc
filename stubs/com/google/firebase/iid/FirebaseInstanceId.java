// Stand-in for Firebase Instance ID (FirebaseInstanceId.a() is getInstance, c() the token): there
// is no push service, so there is no token and c() gives null.
package com.google.firebase.iid;

public final class FirebaseInstanceId {
    private static FirebaseInstanceId instance = null;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId a() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String c() {
        return null;
    }
}
