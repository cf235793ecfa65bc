// Stand-in for the Facebook SDK's login manager (com.facebook.login.n as the code names it).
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
import com.facebook.a_2;

import java.util.ArrayList;
import java.util.Collection;

public class n {
    private static final String ACTION_LOGIN = "com.facebook.LOGIN";
    private static final int REQUEST_CODE = 0xFB00;
    private static n instance = null;

    public static synchronized n d() {
        if (instance == null) {
            instance = new n();
        }
        return instance;
    }

    public void a(CallbackManager callbackManager, final FacebookCallback<p> callback) {
        callbackManager.register(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK) {
                    callback.onCancel();
                } else if (data == null || data.getStringExtra("id") == null) {
                    callback.onError(new FacebookException("sign-in result carries no account"));
                } else {
                    callback.onSuccess(new p(new a_2(data.getStringExtra("id"),
                            data.getStringExtra("name"), data.getStringExtra("email"))));
                }
            }
        });
    }

    public void a(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
