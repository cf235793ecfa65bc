// Stand-in for the Facebook SDK's graph request (com.facebook.s as the code names it): a "me"
// request answers, on the main thread, with the signed-in account of its token (com.facebook.a_2),
// giving the fields named in the "fields" parameter (id and name when none are named) that the
// account has.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class s {

    /**
     * Hears the answer of a "me" request.
     */
    public interface c {
        void a(JSONObject object, v response);
    }

    private final a_2 token;
    private final c callback;
    private Bundle parameters = new Bundle();

    private s(a_2 token, c callback) {
        this.token = token;
        this.callback = callback;
    }

    public static s a(a_2 token, c callback) {
        return new s(token, callback);
    }

    public void a(Bundle parameters) {
        this.parameters = parameters;
    }

    public void j() {
        final JSONObject me = new JSONObject();
        try {
            for (String field : parameters.getString("fields", "id,name").split(",")) {
                field = field.trim();
                String value = null;
                if (field.equals("id")) {
                    value = token.id;
                } else if (field.equals("name")) {
                    value = token.name;
                } else if (field.equals("email")) {
                    value = token.email;
                }
                if (value != null) {
                    me.put(field, value);
                }
            }
        } catch (JSONException e) {
            Log.e("fb-graph", "me: " + e.getMessage());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.a(me, new v(me));
            }
        });
    }
}
