// Stand-in for the Facebook SDK's access token (com.facebook.a_2 as the code names it): the account
// that a sign-in result carried, which the graph "me" request (com.facebook.s) answers with.
package com.facebook;

public final class a_2 {
    final String id;
    final String name;
    final String email;

    public a_2(String id, String name, String email) {
        this.id = id;
        this.name = name;
        this.email = email;
    }
}
