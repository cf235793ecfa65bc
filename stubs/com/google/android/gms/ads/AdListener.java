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
    public void a() {
    }

    /** The ad was loaded. */
    public void b() {
    }

    /** The user left the app through the ad. */
    public void c() {
    }

    /** The ad opened over the app (an interstitial shown, or an ad clicked). */
    public void d() {
    }

    /** The ad made an impression. */
    public void e() {
    }
}
