// Stand-in for Google Play services' GoogleApiClient and its Builder. The only service built with it
// here is Google sign-in, whose stand-in needs nothing from the client, so the builder keeps no
// options.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {

    private GoogleApiClient() {
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
