/*
 * Callback that AdManager.showInterstitial hands to InterstitialAd.show.
 */
package com.briviria.admgr;

public interface AdCloseListener {
	void onAdClosed();
}
