// Stand-in for the Facebook Audience Network SDK: callbacks of a rewarded video.
package com.facebook.ads;

/**
 * Callbacks arrive on the main thread.
 */
public interface RewardedVideoAdListener {

    void onError(Ad ad, AdError error);

    /** The video was loaded. */
    void onAdLoaded(Ad ad);

    /** The video was clicked. */
    void onAdClicked(Ad ad);

    /** The video logged its impression. */
    void onLoggingImpression(Ad ad);

    /** The video was watched to its end. */
    void onRewardedVideoCompleted();

    /** The video was closed. */
    void onRewardedVideoClosed();
}
