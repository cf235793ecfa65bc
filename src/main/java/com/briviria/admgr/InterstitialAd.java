/*
 * Ad that AdManager.showInterstitial shows, passing a close listener and the host activity.
 */
package com.briviria.admgr;

import android.app.Activity;

public interface InterstitialAd {
	void show(AdCloseListener listener, Activity activity);

}
