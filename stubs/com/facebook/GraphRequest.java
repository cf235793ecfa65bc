// Stand-in for the Facebook SDK's GraphRequest: a "me" request answers, on the main thread, with
// the signed-in account of its token (AccessToken), giving the fields named in the "fields"
// parameter (id and name when none are named) that the account has.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    /**
     * Hears the answer of a "me" request.
     */
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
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
                callback.onCompleted(me, new GraphResponse(me));
            }
        });
    }
}
