// Stand-in for Google Play services' GoogleSignInResult (com.google.android.gms.auth.api.signin.b_2
// as the code names it): successful only when it holds an account.
package com.google.android.gms.auth.api.signin;

public final class b_2 {
    private final GoogleSignInAccount account;

    b_2(GoogleSignInAccount account) {
        this.account = account;
    }

    public GoogleSignInAccount a() {
        return account;
    }

    public boolean c() {
        return account != null;
    }
}
