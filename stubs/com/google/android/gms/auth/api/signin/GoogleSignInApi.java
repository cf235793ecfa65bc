// Stand-in for Google Play services' Google sign-in entry point (Auth.GoogleSignInApi).
// getSignInIntent(client) gives the Intent to start for result: action
// "com.google.android.gms.auth.GOOGLE_SIGN_IN". getSignInResultFromIntent(data) reads the host's
// result Intent: it signs in only when the Intent carries a String extra "id" (the account id) and
// optionally "name" (its display name); otherwise the result is a failure.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public final class GoogleSignInApi {
    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra("id") == null) {
            return new GoogleSignInResult(null);
        }
        return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra("id"), data.getStringExtra("name")));
    }
}
