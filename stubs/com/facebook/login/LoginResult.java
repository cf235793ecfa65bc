// Stand-in for the Facebook SDK's LoginResult: holds the token (AccessToken) of the account that
// signed in.
package com.facebook.login;

import com.facebook.AccessToken;

public final class LoginResult {
    private final AccessToken token;

    LoginResult(AccessToken token) {
        this.token = token;
    }

    public AccessToken getAccessToken() {
        return token;
    }
}
