// Stand-in for the Facebook SDK's AccessToken: the account that a sign-in result carried, which the
// graph "me" request (GraphRequest) answers with.
package com.facebook;

public final class AccessToken {
    final String id;
    final String name;
    final String email;

    public AccessToken(String id, String name, String email) {
        this.id = id;
        this.name = name;
        this.email = email;
    }
}
