// Stand-in for the Facebook SDK's LoginManager.
// Sign-in starts, for result, an Intent with action "com.facebook.LOGIN" that carries the asked
// permissions as a String ArrayList extra "permissions". The host's result, handed on through the
// registered CallbackManager, decides the outcome:
//   RESULT_OK with String extra "id" (and optionally "name", "email") -> onSuccess with that account;
//   RESULT_OK without "id" -> onError;
//   any other result code -> onCancel.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.AccessToken;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    private static final String ACTION_LOGIN = "com.facebook.LOGIN";
    private static final int REQUEST_CODE = 0xFB00;
    private static LoginManager instance = null;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.register(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK) {
                    callback.onCancel();
                } else if (data == null || data.getStringExtra("id") == null) {
                    callback.onError(new FacebookException("sign-in result carries no account"));
                } else {
                    callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra("id"),
                            data.getStringExtra("name"), data.getStringExtra("email"))));
                }
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
