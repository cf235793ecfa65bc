// Stand-in for the Google Mobile Ads SDK: callbacks of one ad.
package com.google.android.gms.ads;

/**
 * Every callback does nothing unless overridden. Callbacks arrive on the main thread.
 */
public abstract class AdListener {

    /** The ad could not be loaded; 1 means an invalid request (no ad unit id). */
    public void onAdFailedToLoad(int errorCode) {
    }

    /** The ad was closed. */
    public void onAdClosed() {
    }

    /** The ad was loaded. */
    public void onAdLoaded() {
    }

    /** The user left the app through the ad. */
    public void onAdLeftApplication() {
    }

    /** The ad opened over the app (an interstitial shown, or an ad clicked). */
    public void onAdOpened() {
    }

    /** The ad made an impression. */
    public void onAdImpression() {
    }
}
