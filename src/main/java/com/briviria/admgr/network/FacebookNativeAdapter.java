/*
 * Loads one Facebook native ad per configured placement id and binds a loaded one into a panel.
 * Each FacebookNativeAd is its own NativeAdListener and holds the current NativeAd, an error flag
 * and the time of its last request. bind fills the panel from the first loaded ad. rotate then
 * reloads that ad, moves it to the end, and reloads any ad that failed or was requested more than
 * 30 minutes ago. When no ad is loaded, isReady also re-requests failed ads, so repeated polling
 * drives recovery.
 */
package com.briviria.admgr.network;

import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briviria.admgr.AdBinder;
import com.briviria.admgr.AdEventHub;
import com.briviria.admgr.AdResId;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;
import com.facebook.ads.MediaViewListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class FacebookNativeAdapter extends AdAdapter implements AdBinder {

    /**
     * Optional per-ad callback, told when that ad loads or fails.
     */
    public interface FacebookNativeAdListener {
        void onLoaded();
        void onFailed();
    }


    /**
     * List order is the bind priority; rotate moves the ad just shown to the end.
     */
    private ArrayList<FacebookNativeAd> ads = new ArrayList<>();


    @Override
    protected void configure(JSONObject json) {
        if (ids.size() > 0) {
            for (String id : ids) {
                FacebookNativeAd nativeAd = new FacebookNativeAd();
                nativeAd.placementId = id;
                // loadedAt records when the request was made, not when it finished; rotate's
                // 30-minute age check counts from here.
                nativeAd.loadedAt = System.currentTimeMillis();

                loadAd(nativeAd);
                ads.add(nativeAd);
            }
        }
    }


    @Override
    public boolean isReady() {
        // Any loaded ad makes the adapter ready, and the retry loop below is skipped.
        if (!ads.isEmpty()) {
            for (FacebookNativeAd ad : ads) {
                if (ad.isLoaded()) {
                    return true;
                }
            }
        }

        // Reached only when no ad is loaded. Each failed ad gets a fresh request; ads still
        // loading have hasError false and are left alone.
        for (FacebookNativeAd ad : ads) {
            if (ad.hasError) {
                ad.hasError = false;
                ad.loadedAt = System.currentTimeMillis();
                loadAd(ad);
            }
        }

        return false;
    }


    private void rotate(FacebookNativeAd ad) {
        // 每隔30分钟更新广告
        long now = System.currentTimeMillis();
        // Error and timestamp are reset before the reload so the loop below skips this ad.
        ad.hasError = false;
        ad.loadedAt = now;

        loadAd(ad);
        ads.remove(ad);
        ads.add(ad);

        for (FacebookNativeAd item : ads) {
            // 1000*60*30 is 1,800,000 ms. An ad requested 31 minutes ago is reloaded, while the ad
            // just rotated has loadedAt equal to now and is skipped.
            if (item.hasError || (now - item.loadedAt) > 1000*60*30) {
                item.hasError = false;
                item.loadedAt = now;
                loadAd(item);
            }
        }
    }


    private void loadAd(FacebookNativeAd ad) {
        // A new NativeAd replaces the held one, so isLoaded is false until this request loads.
        NativeAd nativeAd = new NativeAd(context, ad.placementId);
        nativeAd.setAdListener(ad);
        // MediaCacheFlag.ALL asks the SDK to cache all media before reporting the ad as loaded.
        nativeAd.loadAd(NativeAdBase.MediaCacheFlag.ALL);

        ad.nativeAd = nativeAd;
    }


    @Override
    public void bind(View v) {
        // The panel is made visible even when no ad is loaded and nothing is bound.
        View content = v.findViewById(AdResId.native_ad_panel_facebook);
        content.setVisibility(View.VISIBLE);
        for (FacebookNativeAd ad : ads) {
            if (ad.isLoaded()) {
                ad.bindView(content);
                rotate(ad);

                break;
            }
        }
    }


    /**
     * Returns the first ad with this placement id, or null if none matches.
     */
    public FacebookNativeAd findAd(String placementId) {
        for (FacebookNativeAd ad : ads) {
            if (ad.placementId.equals(placementId)) {
                return ad;
            }
        }
        return null;
    }


    public class FacebookNativeAd implements NativeAdListener {

        public String placementId = null;
        private NativeAd nativeAd = null;
        public long loadedAt = 0;
        public boolean hasError  = false;
        public FacebookNativeAdListener listener = null;
        /**
         * Sent as "pos" in every logged event; it stays -1000 unless a caller sets it.
         */
        public int position = -1000;

        /**
         * Recreated on each bind by bindView.
         */
        AdChoicesView adChoicesView;
        LinearLayout  adChoicesContainer;


        @Override
        public void onError(Ad ad, AdError error) {
            // Dropping the ad makes isLoaded false, and hasError lets isReady and rotate request
            // it again.
            hasError  = true;
            nativeAd = null;
            AdEventHub.getInstance().logEventWithParams("fb_native_ad_onError", error.getErrorMessage(), buildParams());

            if (listener != null) {
                listener.onFailed();
            }
        }


        @Override
        public void onAdLoaded(Ad ad) {
            AdEventHub.getInstance().logEventWithParams("fb_native_ad_onAdLoaded", placementId, buildParams());

            // Clears any earlier view registration on the held ad before the listener is told.
            if (nativeAd != null) {
                nativeAd.unregisterView();
            }

            if (listener != null) {
                listener.onLoaded();
            }
        }


        @Override
        public void onAdClicked(Ad ad) {
            AdEventHub.getInstance().logEventWithParams("fb_native_ad_onAdClicked", placementId, buildParams());
            AdEventHub.getInstance().logEventWithParams("facebook_ad_click", placementId, buildParams());
            // Each click is logged under two event names, plus the cpc value for the place.
            AdEventHub.getInstance().logValue(cpc, place);
        }


        @Override
        public void onLoggingImpression(Ad ad) {
            AdEventHub.getInstance().logEventWithParams("fb_native_ad_onLoggingImpression", placementId, buildParams());
        }


        @Override
        public void onMediaDownloaded(Ad ad) {

        }


        protected HashMap<String, Object> buildParams() {
            HashMap<String, Object> params = new HashMap<>();
            params.put("key",    placementId);
            params.put("place",  place);
            params.put("pos",    position);
            return params;
        }


        public boolean isLoaded() {
            return nativeAd != null && nativeAd.isAdLoaded();
        }


        public void bindView(View nativeAdContainer) {
            // No-op when the ad is not loaded or the container is null.
            if (!isLoaded() || nativeAdContainer == null) {
                return;
            }

            // Drops any earlier registration before this container is registered below.
            nativeAd.unregisterView();

            AdIconView       iconView       = (AdIconView)      nativeAdContainer.findViewById(AdResId.native_ad_icon);
            TextView         titleView      = (TextView)        nativeAdContainer.findViewById(AdResId.native_ad_title);
            TextView         sponsorLabel   = (TextView)        nativeAdContainer.findViewById(AdResId.sponsored_label);
            TextView         socialContext  = (TextView)        nativeAdContainer.findViewById(AdResId.native_ad_social_context);
            TextView         bodyView       = (TextView)        nativeAdContainer.findViewById(AdResId.native_ad_body);
            TextView         callToAction   = (TextView)        nativeAdContainer.findViewById(AdResId.native_ad_call_to_action);
            // The media view is used without a null check, so the layout must contain it; its
            // listener only writes log lines.
            MediaView        mediaView      = (MediaView)       nativeAdContainer.findViewById(AdResId.native_ad_media);

            mediaView.setListener(new MediaViewListener() {
                @Override
                public void onVolumeChange(MediaView mediaView, float volume) {
                    Log.i(FacebookNativeAdapter.class.toString(), "MediaViewEvent: Volume " + volume);
                }

                @Override
                public void onPause(MediaView mediaView) {
                    Log.i(FacebookNativeAdapter.class.toString(), "MediaViewEvent: Paused");
                }

                @Override
                public void onPlay(MediaView mediaView) {
                    Log.i(FacebookNativeAdapter.class.toString(), "MediaViewEvent: Play");
                }

                @Override
                public void onFullscreenBackground(MediaView mediaView) {
                    Log.i(FacebookNativeAdapter.class.toString(), "MediaViewEvent: FullscreenBackground");
                }

                @Override
                public void onFullscreenForeground(MediaView mediaView) {
                    Log.i(FacebookNativeAdapter.class.toString(), "MediaViewEvent: FullscreenForeground");
                }

                @Override
                public void onExitFullscreen(MediaView mediaView) {
                    Log.i(FacebookNativeAdapter.class.toString(), "MediaViewEvent: ExitFullscreen");
                }

                @Override
                public void onEnterFullscreen(MediaView mediaView) {
                    Log.i(FacebookNativeAdapter.class.toString(), "MediaViewEvent: EnterFullscreen");
                }

                @Override
                public void onComplete(MediaView mediaView) {
                    Log.i(FacebookNativeAdapter.class.toString(), "MediaViewEvent: Completed");
                }
            });

            // Each text view is optional and skipped when absent; the title shows the advertiser
            // name.
            if (titleView     != null) titleView.setText(nativeAd.getAdvertiserName());
            if (socialContext != null) socialContext.setText(nativeAd.getAdSocialContext());
            if (bodyView      != null) bodyView.setText(nativeAd.getAdBodyText());
            if (callToAction  != null) callToAction.setText(nativeAd.getAdCallToAction());
            if (sponsorLabel  != null) sponsorLabel.setText(nativeAd.getSponsoredTranslation());

            adChoicesContainer = (LinearLayout)nativeAdContainer.findViewById(AdResId.ad_choices_container);
            if (adChoicesContainer != null) {
                // A new view each bind, for the ad now bound.
                adChoicesContainer.removeAllViews();
                adChoicesView = new AdChoicesView(context, nativeAd, true);
                adChoicesContainer.addView(adChoicesView, 0);
            }

            // Only the icon and call-to-action are registered as clickable; the whole container is
            // passed as the ad view.
            List<View> clickableViews = new ArrayList<>();
            if (iconView  != null) clickableViews.add(iconView);
            if (callToAction != null) clickableViews.add(callToAction);
            nativeAd.registerViewForInteraction(nativeAdContainer, mediaView, iconView, clickableViews);
        }
    }


}
