// Stand-in for the Facebook SDK's graph response (com.facebook.v as the code names it): what a
// graph request (com.facebook.s) answered.
package com.facebook;

import org.json.JSONObject;

public final class v {
    final JSONObject json;

    v(JSONObject json) {
        this.json = json;
    }
}
