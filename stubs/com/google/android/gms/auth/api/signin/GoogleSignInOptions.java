// Stand-in for Google Play services' GoogleSignInOptions and its Builder: DEFAULT_SIGN_IN is the
// default sign-in. The sign-in stand-in (GoogleSignInApi) reads the account from the host's result
// alone, so the options carry nothing.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions() {
    }

    public static final class Builder {

        public Builder(GoogleSignInOptions options) {
        }

        /**
         * Asks for the email too; the stand-in's accounts carry none, so nothing changes.
         */
        public Builder requestEmail() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
