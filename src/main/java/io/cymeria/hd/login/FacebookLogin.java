/*
 * Runs a Facebook login through one shared FacebookLogin object. login registers a new callback
 * with the SDK's LoginManager and starts a read-permission login. The host activity must pass its
 * onActivityResult here so the CallbackManager can deliver the result. The inner callback then
 * turns success, cancel or error into calls on the caller's listener. requestUserInfo is static
 * and ignores that state; it fetches the token owner's id, name and email asynchronously.
 */
package io.cymeria.hd.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import io.cymeria.app.R;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class FacebookLogin {
    /**
     * Created lazily by getInstance and reused afterwards. Each login overwrites the activity,
     * listener and callback fields, so only the latest login's listener is notified.
     */
    private static FacebookLogin instance = null;
    private FacebookLoginListener loginListener;
    private Activity activity;
    private FacebookCallback facebookCallback;
    private CallbackManager callbackManager;

    public static FacebookLogin getInstance(){
        if(instance == null){
            instance = new FacebookLogin();
        }
        return instance;
    }

    /**
     * A null permission requests only public_profile. Otherwise only the one given permission is
     * requested, so passing one replaces the default rather than adding to it.
     */
    public void login(Activity activity, String permission, FacebookLoginListener loginListener){
        this.activity = activity;
        List<String> permissions = permission == null ? Arrays.asList("public_profile")
                : Arrays.asList(permission);
        this.loginListener = loginListener;
        FacebookSdk.sdkInitialize(activity);
        // A new CallbackManager is made on every call, and onActivityResult forwards only to the
        // one from the most recent login.
        callbackManager = CallbackManager.Factory.create();
        facebookCallback = new FacebookCallback();
        LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);
        LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
    }

    /**
     * Must be called from the host activity's onActivityResult. Before the first login
     * callbackManager is null, and the result is ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if(callbackManager != null){
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Needs no prior login call; the token is passed in, and the callback receives the parsed JSON
     * object together with the whole GraphResponse.
     */
    public static void requestUserInfo(AccessToken token, GraphRequestCallback callback) {
        GraphRequest graphRequest = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                callback.onCompleted(jsonObject, response);
            }
        });
        Bundle parameter = new Bundle();
        // Limits the returned fields to id, name and email.
        parameter.putString("fields", "id,name,email");
        graphRequest.setParameters(parameter);
        graphRequest.executeAsync();
    }

    private class FacebookCallback implements com.facebook.FacebookCallback<LoginResult> {

        @Override
        public void onSuccess(LoginResult loginResult) {
            if(loginListener != null){
                loginListener.onSuccess(loginResult);
            }
        }

        @Override
        public void onCancel() {
            if(loginListener != null){
                // A cancel is reported through onError with a string resource, so the listener can
                // tell it from an SDK error only by the message text.
                loginListener.onError(activity.getString(R.string.cancel_facebook));
            }
        }

        @Override
        public void onError(FacebookException error) {
            if(loginListener != null){
                loginListener.onError(error.getMessage());
            }
        }
    }

    public interface GraphRequestCallback{
        void onCompleted(JSONObject response, GraphResponse graphResponse);
    }

    public interface FacebookLoginListener{
        void onSuccess(LoginResult result);
        void onError(String message);
    }
}
