// Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api.f as the
// code names it) and its builder f.a_2. The only service built with it here is Google sign-in,
// whose stand-in needs nothing from the client, so the builder keeps no options.
package com.google.android.gms.common.api;

import android.content.Context;

public class f {

    private f() {
    }

    public static class a_2 {

        public a_2(Context context) {
        }

        public <O> a_2 a(Api<O> api, O options) {
            return this;
        }

        public f b() {
            return new f();
        }
    }
}
