package com.briviria.admgr.network;

import android.app.Activity;
import android.util.Log;

import com.briviria.admgr.AdCloseListener;
import com.briviria.admgr.InterstitialAd;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

import org.json.JSONObject;

/**
 * Rewarded video from a single placement, loaded again after each close.
 */
public class FacebookVideoAdapter extends AdAdapter implements InterstitialAd {

    private RewardedVideoAd rewardedVideo;
    private AdCloseListener rewardListener = null;


    @Override
    protected void configure(JSONObject json) {

        // On reconfigure, the previous video is destroyed and dropped before a new one is created.
        if (rewardedVideo != null) {
            rewardedVideo.destroy();
            rewardedVideo = null;
        }

        // Each id replaces the one before, so only the last id is used. ids must hold at least one
        // entry here.
        for (String id : ids) {
            rewardedVideo = new RewardedVideoAd(context, id);
        }

        rewardedVideo.setAdListener(new RewardedVideoListener());
        rewardedVideo.loadAd();
    }

    public boolean isReady() {
        return rewardedVideo != null && rewardedVideo.isAdLoaded();
    }


    @Override
    public void show(AdCloseListener listener, Activity activity) {
        // Does nothing unless a video is loaded. The listener is stored only when a video is actually
        // shown.
        if (rewardedVideo != null && rewardedVideo.isAdLoaded()) {
            rewardListener = listener;
            rewardedVideo.show();
        }
    }


    protected class RewardedVideoListener implements RewardedVideoAdListener {

        @Override
        public void onError(Ad ad, AdError adError) {
            // Rewarded video ad failed to load
            Log.e("FB_Video_Loader", "Rewarded video ad failed to load: " + adError.getErrorMessage());
        }

        @Override
        public void onAdLoaded(Ad ad) {
            // Rewarded video ad is loaded and ready to be displayed
            Log.d("FB_Video_Loader", "Rewarded video ad is loaded and ready to be displayed!");
        }

        @Override
        public void onAdClicked(Ad ad) {
            // Rewarded video ad clicked
            Log.d("FB_Video_Loader", "Rewarded video ad clicked!");
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            // Rewarded video ad impression
            Log.d("FB_Video_Loader", "Rewarded video ad impression logged!");
        }

        @Override
        public void onRewardedVideoCompleted() {
            // Rewarded Video View Complete
            Log.d("FB_Video_Loader", "Rewarded Video View Complete");
        }

        @Override
        public void onRewardedVideoClosed() {
            // Rewarded Video View Closed
            Log.d("FB_Video_Loader", "onRewardedVideoClosed");

            // The listener is kept after it fires and is replaced only by the next show.
            if (rewardListener != null) {
                rewardListener.onAdClosed();
            }

            // loadAd() is called again after every close, as configure does once the listener is set.
            rewardedVideo.loadAd();
        }
    }

}
