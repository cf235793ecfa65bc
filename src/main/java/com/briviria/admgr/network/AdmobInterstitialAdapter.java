/*
 * Loads and shows AdMob interstitial ads, cycling through the configured unit ids. configure reads
 * the "show" count and starts the first load. Each load takes the next id in round-robin order,
 * and closing a shown ad starts the next load, so at most one interstitial is held at a time. The
 * listener logs load, failure, impression and click events to AdEventHub, and a click also logs
 * the cpc value for the place.
 */
package com.briviria.admgr.network;

import com.briviria.admgr.AdEventHub;
import com.briviria.admgr.AdProvider;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.HashMap;

import org.json.JSONObject;

public class AdmobInterstitialAdapter extends AdAdapter implements AdProvider {

    private int showCount = 0;
    private int adIndex = 0;
    private InterstitialAd interstitialAd = null;


    @Override
    protected void configure(JSONObject json) {
        // A missing or zero "show" value makes loadAd clear the ad and return, so nothing loads
        // and isReady stays false.
        this.showCount = json.optInt("show");
        loadAd();
    }


    @Override
    public boolean isReady() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }


    private void loadAd() {
        // This guard is also hit on every reload from onAdClosed, so a non-positive count stops
        // all loading.
        if (showCount <= 0) {
            interstitialAd = null;
            return;
        }

        // Round-robin: with ids [a, b, c], adIndex goes 0, 1, 2 and back to 0. A positive show
        // count needs at least one id here.
        final String id = ids.get(adIndex);
        adIndex = (adIndex + 1) % ids.size();

        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // The error code, such as err_3, stands in for the id as the event label.
                AdEventHub.getInstance().logEventWithParams("admob_interstitial_ad_load_failed", "err_"+errorCode, buildParams());
            }


            @Override
            public void onAdClosed() {
                super.onAdClosed();
                AdEventHub.getInstance().logEventWithParams("admob_interstitial_ad_close", id, buildParams());
                // A shown interstitial is used up, so the next one is requested, from the next id.
                loadAd();
            }


            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                AdEventHub.getInstance().logEventWithParams("admob_interstitial_ad_loaded", id, buildParams());
            }


            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                // Leaving the app counts as a click: it is logged under the interstitial and
                // generic click names, plus the cpc value.
                AdEventHub.getInstance().logEventWithParams("admob_interstitial_ad_click", id, buildParams());
                AdEventHub.getInstance().logEventWithParams("admob_ad_click", id, buildParams());
                AdEventHub.getInstance().logValue(cpc, place);
            }


            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }


            @Override
            public void onAdImpression() {
                super.onAdImpression();
                AdEventHub.getInstance().logEventWithParams("admob_interstitial_ad_impression", id, buildParams());
            }


            protected HashMap<String, Object> buildParams() {
                HashMap<String, Object> params = new HashMap<>();
                params.put("key", id);
                params.put("place", place);
                // Interstitials have no list position, so pos is always -1000.
                params.put("pos", -1000);
                return params;
            }

        });

        interstitialAd.setAdUnitId(id);

        interstitialAd.loadAd(new AdRequest.Builder().build());
    }


    @Override
    public void show() {
        // Acts only when an interstitial exists and is loaded. The next request is made
        // when the shown one closes.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }


    @Override
    public int getShowCount() {
        // Returns the configured count; show does not decrement it.
        return showCount;
    }

}
