// Stand-in for the Facebook Audience Network SDK: a native ad.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A load answers with a placeholder ad: its texts name the placement id, its icon and media are
 * plain colours. Registering views shows them, makes the clickable ones report clicks and logs the
 * impression once.
 */
public class NativeAd extends NativeAdBase {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private NativeAdListener listener = null;
    private boolean loaded = false;
    private boolean impressionLogged = false;
    private final List<View> registeredViews = new ArrayList<>();

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(MediaCacheFlag flag) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (placementId == null || placementId.isEmpty()) {
                    listener.onError(NativeAd.this, new AdError("No placement id"));
                    return;
                }
                loaded = true;
                listener.onMediaDownloaded(NativeAd.this);
                listener.onAdLoaded(NativeAd.this);
            }
        });
    }

    /** Whether the ad is loaded. */
    public boolean isAdLoaded() {
        return loaded;
    }

    /** Title. */
    public String getAdvertiserName() {
        return "Ad " + placementId;
    }

    /** Body. */
    public String getAdBodyText() {
        return "Placeholder ad for placement " + placementId;
    }

    /** Call to action. */
    public String getAdCallToAction() {
        return "Learn More";
    }

    /** Social context. */
    public String getAdSocialContext() {
        return placementId;
    }

    /** Sponsored label. */
    public String getSponsoredTranslation() {
        return "Sponsored";
    }

    public void registerViewForInteraction(View container, MediaView mediaView, AdIconView iconView, List<View> clickableViews) {
        unregisterView();
        if (mediaView != null) {
            mediaView.setImageDrawable(new ColorDrawable(Color.LTGRAY));
        }
        if (iconView != null) {
            iconView.setImageDrawable(new ColorDrawable(Color.GRAY));
        }
        for (View view : clickableViews) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAdClicked(NativeAd.this);
                }
            });
            registeredViews.add(view);
        }
        if (!impressionLogged) {
            impressionLogged = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoggingImpression(NativeAd.this);
                }
            });
        }
    }

    /** Unregisters the views of the last registerViewForInteraction. */
    public void unregisterView() {
        for (View view : registeredViews) {
            view.setOnClickListener(null);
        }
        registeredViews.clear();
    }
}
