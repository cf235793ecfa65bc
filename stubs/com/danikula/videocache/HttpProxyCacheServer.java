// Stand-in for the videocache library's HttpProxyCacheServer: with no local caching proxy,
// getProxyUrl hands back the url itself, which the player streams.
package com.danikula.videocache;

import android.content.Context;

public class HttpProxyCacheServer {
    public HttpProxyCacheServer(Context context) {
    }

    public String getProxyUrl(String url) {
        return url;
    }
}
