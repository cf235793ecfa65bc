// Stand-in for the Facebook Audience Network SDK: callbacks of a native ad.
package com.facebook.ads;

/**
 * Callbacks arrive on the main thread.
 */
public interface NativeAdListener {

    void onError(Ad ad, AdError error);

    /** The ad was loaded. */
    void onAdLoaded(Ad ad);

    /** The ad was clicked. */
    void onAdClicked(Ad ad);

    /** The ad logged its impression. */
    void onLoggingImpression(Ad ad);

    /** The ad's media were downloaded. */
    void onMediaDownloaded(Ad ad);
}
