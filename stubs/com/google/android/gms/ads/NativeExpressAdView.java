// Stand-in for the Google Mobile Ads SDK: a native express ad view.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A load fills the view with a placeholder ad of the set size, naming the unit id. The impression
 * is reported once the loaded ad is attached to a window.
 */
public class NativeExpressAdView extends FrameLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final VideoController videoController = new VideoController();
    private String adUnitId = null;
    private AdSize adSize = null;
    private VideoOptions videoOptions = null;
    private AdListener listener = null;
    private boolean loading = false;
    private boolean loaded = false;
    private boolean impressionReported = false;

    public NativeExpressAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setVideoOptions(VideoOptions videoOptions) {
        this.videoOptions = videoOptions;
    }

    public VideoController getVideoController() {
        return videoController;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike the SDK, which throws IllegalStateException when the ad size or unit id is unset,
     * this stub fails a missing or empty unit id with code 1. It lays out a missing size as
     * match-parent by wrap-content. The request and the video options are ignored.
     */
    public void loadAd(AdRequest request) {
        loading = true;
        final String unitId = adUnitId;
        handler.post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (unitId == null || unitId.isEmpty()) {
                    listener.onAdFailedToLoad(1);
                    return;
                }
                showPlaceholder(unitId);
                loaded = true;
                impressionReported = false;
                listener.onAdLoaded();
                if (isAttachedToWindow()) {
                    reportImpression();
                }
            }
        });
    }

    /** Whether a load is still under way. */
    public boolean isLoading() {
        return loading;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loaded) {
            reportImpression();
        }
    }

    private void showPlaceholder(String unitId) {
        float density = getResources().getDisplayMetrics().density;
        TextView text = new TextView(getContext());
        text.setText("Ad " + unitId);
        text.setBackground(new ColorDrawable(Color.LTGRAY));
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (adSize != null) {
            width = (int) (adSize.width * density);
            height = (int) (adSize.height * density);
        }
        removeAllViews();
        addView(text, new FrameLayout.LayoutParams(width, height));
    }

    private void reportImpression() {
        if (!impressionReported) {
            impressionReported = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdImpression();
                }
            });
        }
    }
}
