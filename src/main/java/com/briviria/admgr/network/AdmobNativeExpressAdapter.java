/*
 * Keeps one AdMob native-express view per configured unit id and shows them in turn. configure
 * makes a listener holder for each id and starts its load. bind attaches the first holder whose
 * view is not loading, then rotate reloads it, moves it to the end of the list, and reloads any
 * holder flagged by a close or failure. The ad size comes from AdManager's per-place sizes, so a
 * size must be registered for this place before configure runs. Callbacks log both
 * express-specific and general native event names.
 */
package com.briviria.admgr.network;

import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;

import com.briviria.admgr.AdBinder;
import com.briviria.admgr.AdEventHub;
import com.briviria.admgr.AdManager;
import com.briviria.admgr.AdResId;
import com.briviria.admgr.NativeAdSize;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class AdmobNativeExpressAdapter extends AdAdapter implements AdBinder {

    /**
     * List order is the display priority; rotate moves the holder just shown to the end.
     */
    private ArrayList<NativeExpressAdListener> ads = new ArrayList<>();


    @Override
    protected void configure(JSONObject json) {
        if (ids.size() > 0) {
            for (String id : ids) {
                NativeExpressAdListener ad = new NativeExpressAdListener();
                ad.adUnitId = id;

                loadAd(ad);
                ads.add(ad);
            }
        }
    }


    @Override
    public boolean isReady() {
        if (!ads.isEmpty()) {
            for (NativeExpressAdListener adListener : ads) {
                // Holders still loading are skipped; the first other holder with a view counts as
                // ready, including one whose load has failed.
                if (adListener.adView.isLoading()) continue;

                if (adListener.adView != null) {
                    return true;
                }
            }
        }
        return false;
    }


    public void bind(View v) {
        // The panel is emptied on each bind, so it shows a single ad.
        ViewGroup content = (ViewGroup)v.findViewById(AdResId.native_ad_panel_admob_ne);
        content.setVisibility(View.VISIBLE);
        content.removeAllViews();

        for (NativeExpressAdListener ad : ads) {
            // If every holder is still loading, the panel is left visible but empty.
            if (ad.adView.isLoading()) continue;

            ad.attachTo(content);
            // rotate puts a fresh view in the holder; the view just attached stays in the panel
            // because loadAd does not touch the old view.
            rotate(ad);

            break;
        }
    }


    private void rotate(NativeExpressAdListener ad) {
        // Cleared first so the loop below does not load this holder a second time.
        ad.needsRefresh = false;

        loadAd(ad);
        // Remove then add moves the holder to the tail: binding A in [A, B, C] gives [B, C, A].
        ads.remove(ad);
        ads.add(ad);

        for (NativeExpressAdListener item : ads) {
            // The flag is set by onAdClosed and onAdFailedToLoad, so failed or closed ads are
            // reloaded only when some bind happens.
            if (item.needsRefresh) {
                item.needsRefresh = false;
                loadAd(item);
            }
        }
    }


    private void loadAd(NativeExpressAdListener ad) {
        // Every load builds a new view; the holder's old view is simply replaced below.
        NativeExpressAdView v = new NativeExpressAdView(context);
        v.setAdUnitId(ad.adUnitId);
        // Throws a RuntimeException if AdManager has no size for this place.
        v.setAdSize(adSize(AdManager.getInstance().getAdSizes()));
        v.setVideoOptions(
                new VideoOptions.Builder()
                        .setStartMuted(true)
                 .build()
        );
        v.getVideoController().setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }});

        v.setAdListener(ad);
        v.loadAd(new AdRequest.Builder().build());

        ad.adView = v;
    }


    public class NativeExpressAdListener extends AdListener {

        String adUnitId = null;
        private NativeExpressAdView adView = null;
        /**
         * Set by the close and failure callbacks and cleared by rotate when it reloads.
         */
        boolean needsRefresh = false;


        public void onAdClosed() {
            super.onAdClosed();
            needsRefresh = true;
            AdEventHub.getInstance().logEventWithParams("admob_native_ne_ad_close", adUnitId, buildParams());
            AdEventHub.getInstance().logEventWithParams("admob_native_ad_close", adUnitId, buildParams());
        }


        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            needsRefresh = true;
            AdEventHub.getInstance().logEventWithParams("admob_native_ne_ad_load_failed", "err_"+errorCode, buildParams());
            AdEventHub.getInstance().logEventWithParams("admob_native_ad_load_failed", "err_"+errorCode, buildParams());
        }


        public void onAdLoaded() {
            super.onAdLoaded();
            AdEventHub.getInstance().logEventWithParams("admob_native_ne_ad_loaded", adUnitId, buildParams());
            AdEventHub.getInstance().logEventWithParams("admob_native_ad_loaded", adUnitId, buildParams());
        }


        /**
         * Leaving the app is logged as a click under three event names, plus the cpc value.
         */
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
            AdEventHub.getInstance().logEventWithParams("admob_native_ne_ad_click", adUnitId, buildParams());
            AdEventHub.getInstance().logEventWithParams("admob_native_ad_click", adUnitId, buildParams());
            AdEventHub.getInstance().logEventWithParams("admob_ad_click", adUnitId, buildParams());
            AdEventHub.getInstance().logValue(cpc, place);
        }


        public void onAdOpened() {
            super.onAdOpened();
        }


        public void onAdImpression() {
            super.onAdImpression();
            AdEventHub.getInstance().logEventWithParams("admob_native_ne_ad_impression", adUnitId, buildParams());
            AdEventHub.getInstance().logEventWithParams("admob_native_ad_impression", adUnitId, buildParams());
        }


        private HashMap<String, Object> buildParams() {
            HashMap<String, Object> params = new HashMap<>();
            params.put("key",    adUnitId);
            params.put("place",  place);
            params.put("pos",    -1000);
            return params;
        }


        private void attachTo(ViewGroup container) {
            // A view can have only one parent, so it is detached from any earlier container before
            // addView, which would otherwise throw.
            if (adView != null) {
                ViewGroup adParent = (ViewGroup) adView.getParent();
                if (adParent != null) {
                    adParent.removeView(adView);
                }
            }

            container.addView(adView);
        }
    }


    private AdSize adSize(ArrayMap<String, NativeAdSize> adSizes) {

        // Sizes are keyed by the lowercased place from the config.
        NativeAdSize size = adSizes.get(place);

        if (size == null) {
            throw new RuntimeException("Please set NativeExpressAdView is size !!! ——> AdManager.getInstance().setAdNeViewSize()");
        }
        return new AdSize(size.getWidth(), size.getHeight());
    }

}
