// Stand-in for Google Play services' Auth (com.google.android.gms.auth.api.a_2 as the code names
// it): e_3 is the Google sign-in service a client is built with, h the sign-in entry point.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;

public final class a_2 {
    public static final Api<GoogleSignInOptions> e_3 = new Api<GoogleSignInOptions>();
    public static final GoogleSignInApi h = new GoogleSignInApi();
}
