// Stand-in for Firebase's RemoteMessage (com.google.firebase.messaging.b_2 as the code names it):
// a() is the sender, b() the recipient, c() the data payload.
package com.google.firebase.messaging;

import java.util.Map;

public final class b_2 {
    private final String from;
    private final String to;
    private final Map<String, String> data;

    public b_2(String from, String to, Map<String, String> data) {
        this.from = from;
        this.to = to;
        this.data = data;
    }

    public String a() {
        return from;
    }

    public String b() {
        return to;
    }

    public Map<String, String> c() {
        return data;
    }
}
