/*
 * Wraps Google sign-in that also requests the user's email. The constructor builds the sign-in
 * options and a GoogleApiClient. signIn starts the sign-in screen from the given activity, and the
 * host activity must forward its onActivityResult here. That result then becomes onSuccess with
 * the account or onFailure.
 */
package io.cymeria.hd.login;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleLogin {
    private GoogleLoginListener listener = null;
    private Activity activity = null;
    private GoogleApiClient apiClient = null;

    public GoogleLogin(Activity activity, GoogleLoginListener listener){
        this.listener = listener;
        this.activity = activity;
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        apiClient = new GoogleApiClient.Builder(activity)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    public void signIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
        // 9001 is the request code that onActivityResult compares against, so the two values must
        // change together.
        activity.startActivityForResult(signInIntent, 9001);
    }

    /**
     * Does nothing when listener is null or the request code is not 9001. Any unsuccessful result
     * becomes a bare onFailure with no reason attached.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if(listener != null){
            if(requestCode == 9001){
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if(result.isSuccess()){
                    GoogleSignInAccount account = result.getSignInAccount();
                    listener.onSuccess(account);
                }else {
                    listener.onFailure();
                }
            }
        }
    }

    public interface GoogleLoginListener{
        void onSuccess(GoogleSignInAccount account);
        void onFailure();
    }
}
