// Stand-in for Google Play services' GoogleSignInOptions and its builder (a_2): d is the default
// sign-in. The sign-in stand-in (GoogleSignInApi) reads the account from the host's result alone,
// so the options carry nothing.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions {
    public static final GoogleSignInOptions d = new GoogleSignInOptions();

    private GoogleSignInOptions() {
    }

    public static final class a_2 {

        public a_2(GoogleSignInOptions options) {
        }

        /**
         * Asks for the email too; the stand-in's accounts carry none, so nothing changes.
         */
        public a_2 b() {
            return this;
        }

        public GoogleSignInOptions d() {
            return new GoogleSignInOptions();
        }
    }
}
