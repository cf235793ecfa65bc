// Stand-in for the Facebook Audience Network SDK: base of the native ads.
package com.facebook.ads;

public abstract class NativeAdBase implements Ad {

    public enum MediaCacheFlag {
        ALL
    }
}
