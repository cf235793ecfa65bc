// Stand-in for the Facebook Audience Network SDK: a rewarded video ad.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A load answers with a placeholder video for the placement id. Showing it logs the impression and
 * closes it at once, unwatched; it must be loaded again before the next show.
 */
public class RewardedVideoAd implements Ad {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private RewardedVideoAdListener listener = null;
    private boolean loaded = false;
    private boolean destroyed = false;

    public RewardedVideoAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    /** Loads the video. */
    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                if (placementId == null || placementId.isEmpty()) {
                    listener.onError(RewardedVideoAd.this, new AdError("No placement id"));
                    return;
                }
                loaded = true;
                listener.onAdLoaded(RewardedVideoAd.this);
            }
        });
    }

    /** Shows the loaded video. */
    public void show() {
        if (!loaded || destroyed) {
            return;
        }
        loaded = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                listener.onLoggingImpression(RewardedVideoAd.this);
                listener.onRewardedVideoClosed();
            }
        });
    }

    /** Destroys the ad: no callback follows. */
    public void destroy() {
        destroyed = true;
        loaded = false;
    }

    /** Whether a video is loaded and not yet shown. */
    public boolean isAdLoaded() {
        return loaded;
    }
}
