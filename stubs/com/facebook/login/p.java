// Stand-in for the Facebook SDK's login result (com.facebook.login.p as the code names it): holds
// the token (com.facebook.a_2) of the account that signed in.
package com.facebook.login;

import com.facebook.a_2;

public final class p {
    private final a_2 token;

    p(a_2 token) {
        this.token = token;
    }

    public a_2 a() {
        return token;
    }
}
