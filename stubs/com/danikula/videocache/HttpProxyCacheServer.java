// Stand-in for the videocache library's HttpProxyCacheServer: getProxyUrl hands back the path of a
// fully cached copy of the url when its cache folder holds one, else the url itself, which the
// player streams. The cache folder is "video-cache" in the app's cache dir; a url's copy is named
// by the MD5 hex of the url.
package com.danikula.videocache;

import android.content.Context;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HttpProxyCacheServer {
    private final File cacheDir;

    public HttpProxyCacheServer(Context context) {
        cacheDir = new File(context.getCacheDir(), "video-cache");
    }

    public String getProxyUrl(String url) {
        File cached = new File(cacheDir, md5(url));
        return cached.isFile() ? cached.getAbsolutePath() : url;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
