package io.cymeria.hd.login;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.f;

/**
 * Holds one client built from the constructor's activity. signIn and onActivityResult should go
 * through that same activity.
 */
public class GoogleLogin {
    private GoogleLoginListener listener = null;
    private Activity activity = null;
    private f apiClient = null;

    public GoogleLogin(Activity activity, GoogleLoginListener listener){
        this.listener = listener;
        this.activity = activity;
        GoogleSignInOptions gso = new GoogleSignInOptions.a_2(GoogleSignInOptions.d)
                .b()
                .d();
        apiClient = new f.a_2(activity)
                .a(com.google.android.gms.auth.api.a_2.e_3, gso)
                .b();
    }

    public void signIn() {
        Intent signInIntent = com.google.android.gms.auth.api.a_2.h.a(apiClient);
        // 9001 must match the check in onActivityResult. Results with any other request code are
        // ignored there.
        activity.startActivityForResult(signInIntent, 9001);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Without a listener the result is discarded, even when the request code is 9001.
        if(listener != null){
            if(requestCode == 9001){
                com.google.android.gms.auth.api.signin.b_2 result = com.google.android.gms.auth.api.a_2.h.a(data);
                if(result.c()){
                    GoogleSignInAccount account = result.a();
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
