// Stand-in for Firebase's RemoteMessage: getFrom() is the sender, getTo() the recipient, getData()
// the data payload.
package com.google.firebase.messaging;

import java.util.Map;

public final class RemoteMessage {
    private final String from;
    private final String to;
    private final Map<String, String> data;

    public RemoteMessage(String from, String to, Map<String, String> data) {
        this.from = from;
        this.to = to;
        this.data = data;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public Map<String, String> getData() {
        return data;
    }
}
