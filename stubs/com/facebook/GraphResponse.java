// Stand-in for the Facebook SDK's GraphResponse: what a graph request (GraphRequest) answered.
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse {
    final JSONObject json;

    GraphResponse(JSONObject json) {
        this.json = json;
    }
}
