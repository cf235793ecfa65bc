/*
 * Loads AdMob native app-install ads and binds them into a layout panel. requestAd builds an
 * AdLoader for the next unit id in round-robin order. Its install-ad callback stores the loaded
 * ad, which makes isReady true. bind fills the app-install view from the held ad, picks video or
 * still image, and hides missing price, store or rating. It then requests the next ad at once, so
 * each bind starts exactly one new load. Every logged event carries the id used for that request.
 */
package com.briviria.admgr.network;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.briviria.admgr.AdBinder;
import com.briviria.admgr.AdEventHub;
import com.briviria.admgr.AdResId;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class AdmobNativeAdapter extends AdAdapter implements AdBinder {

    /**
     * Index of the id for the next request; it wraps with modulo after each use.
     */
    private int nextIndex = 0;
    /**
     * The latest loaded ad. A newer load replaces it, and nothing sets it back to null.
     */
    private NativeAppInstallAd nativeAd = null;


    @Override
    protected void configure(JSONObject json) {
        // With no ids, nothing is requested and isReady stays false.
        if (ids.size() > 0)     {
            requestAd();
        }
    }


    @Override
    public boolean isReady() {
        return nativeAd != null;
    }


    private void requestAd() {

        // With ids [a, b], the first request uses a and sets nextIndex to 1, and the next uses b
        // and sets it back to 0.
        final String id = ids.get(nextIndex);
        nextIndex = (nextIndex + 1) % ids.size();

        AdLoader.Builder builder = new AdLoader.Builder(context, id);

        builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
            @Override
            public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
                // The new ad replaces the held one, so the next bind shows it.
                nativeAd = ad;
                AdEventHub.getInstance().logEvent("admob_native_install_ad_loaded", id);
            }
        });

        AdListener adListener = new AdListener() {

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // The error code, not the id, is the event label.
                AdEventHub.getInstance().logEventWithParams("admob_native_ad_load_failed", "err_"+errorCode, buildParams());
            }


            @Override
            public void onAdClosed() {
                super.onAdClosed();
                AdEventHub.getInstance().logEventWithParams("admob_native_ad_close", id, buildParams());
            }


            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                AdEventHub.getInstance().logEventWithParams("admob_native_ad_loaded", id, buildParams());
            }


            @Override
            public void onAdOpened() {
                super.onAdOpened();
                // For this format, opening the ad is counted as the click, and the cpc value is
                // logged with it.
                AdEventHub.getInstance().logEventWithParams("admob_native_ad_click", id, buildParams());
                AdEventHub.getInstance().logEventWithParams("admob_ad_click", id, buildParams());
                AdEventHub.getInstance().logValue(cpc, place);
            }


            @Override
            public void onAdImpression() {
                super.onAdImpression();
                AdEventHub.getInstance().logEventWithParams("admob_native_ad_impression", id, buildParams());
            }


            protected HashMap<String, Object> buildParams() {
                HashMap<String, Object> params = new HashMap<>();
                params.put("key", id);
                params.put("place", place);
                params.put("pos",   -1000);
                return params;
            }

        };

        NativeAdOptions options = new NativeAdOptions.Builder()
                .build();
        builder.withAdListener(adListener);
        builder.withNativeAdOptions(options);

        AdLoader loader = builder.build();

        AdRequest request = new AdRequest.Builder().build();

        // A log-only check of whether this device counts as a test device; it does not change the
        // request.
        Log.i("admob", "is test device: " + request.isTestDevice(context));

        loader.loadAd(request);
    }


    @Override
    public void bind(View v) {
        // With no ad loaded, bind does nothing and the panel keeps its visibility.
        if (nativeAd != null) {
            View nativeAdView = v.findViewById(AdResId.native_ad_panel_admob);
            nativeAdView.setVisibility(View.VISIBLE);

            // The panel in the layout must be a NativeAppInstallAdView, or this cast throws.
            NativeAppInstallAdView adView = (NativeAppInstallAdView) nativeAdView;

            VideoController vc = nativeAd.getVideoController();
            vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    super.onVideoEnd();
                }
            });

            // Each asset view is found by resource id and registered on the ad view; the code
            // below reads them back through the ad view's getters.
            adView.setHeadlineView(adView.findViewById(AdResId.appinstall_headline));
            adView.setBodyView(adView.findViewById(AdResId.appinstall_body));
            adView.setCallToActionView(adView.findViewById(AdResId.appinstall_call_to_action));
            adView.setIconView(adView.findViewById(AdResId.appinstall_app_icon));
            adView.setPriceView(adView.findViewById(AdResId.appinstall_price));
            adView.setStarRatingView(adView.findViewById(AdResId.appinstall_stars));
            adView.setStoreView(adView.findViewById(AdResId.appinstall_store));

            ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
            ((TextView) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());




            // The media view may be absent from the layout and is null-checked; the image view is
            // used without a check.
            MediaView mediaView = (MediaView) adView.findViewById(AdResId.appinstall_media);
            ImageView mainImageView = (ImageView) adView.findViewById(AdResId.appinstall_image);

            // The MediaView is used only when the layout has one and the ad has video. Otherwise the
            // first image is shown and the MediaView is hidden.
            if (mediaView != null && vc.hasVideoContent()) {
                adView.setMediaView(mediaView);
                mainImageView.setVisibility(View.GONE);
            } else {
                adView.setImageView(mainImageView);
                if (mediaView != null) {
                    mediaView.setVisibility(View.GONE);
                }

                List<NativeAd.Image> images = nativeAd.getImages();
                // Only the first image is shown, so the ad must supply at least one.
                mainImageView.setImageDrawable(images.get(0).getDrawable());
            }

            // Price, store and rating may be missing, so check them before showing.
            if (nativeAd.getPrice() == null) {
                // INVISIBLE keeps the view's space, so the layout does not shift when a field is
                // missing.
                adView.getPriceView().setVisibility(View.INVISIBLE);
            } else {
                adView.getPriceView().setVisibility(View.VISIBLE);
                ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
            }

            if (nativeAd.getStore() == null) {
                adView.getStoreView().setVisibility(View.INVISIBLE);
            } else {
                adView.getStoreView().setVisibility(View.VISIBLE);
                ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
            }

            if (nativeAd.getStarRating() == null) {
                adView.getStarRatingView().setVisibility(View.INVISIBLE);
            } else {
                ((RatingBar) adView.getStarRatingView())
                        .setRating(nativeAd.getStarRating().floatValue());
                adView.getStarRatingView().setVisibility(View.VISIBLE);
            }


            // Links the ad to the filled view after all asset views are registered.
            adView.setNativeAd(nativeAd);

            // Requests the next ad right after binding. Until it arrives, nativeAd still holds the
            // bound ad, so isReady stays true and another bind shows it again.
            requestAd();
        }
    }
}
