// Stand-in for the Facebook Audience Network SDK: callbacks of a rewarded video.
package com.facebook.ads;

/**
 * Callbacks arrive on the main thread.
 */
public interface RewardedVideoAdListener {

    void onError(Ad ad, AdError error);

    /** The video was loaded. */
    void a(Ad ad);

    /** The video was clicked. */
    void b(Ad ad);

    /** The video logged its impression. */
    void c(Ad ad);

    /** The video was watched to its end. */
    void a();

    /** The video was closed. */
    void b();
}
