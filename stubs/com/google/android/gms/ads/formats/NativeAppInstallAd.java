// Stand-in for the Google Mobile Ads SDK: a native app-install ad.
package com.google.android.gms.ads.formats;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.VideoController;

import java.util.Collections;
import java.util.List;

/**
 * A placeholder ad: its texts name the unit id, its icon and image are plain colours, and it has
 * no star rating, store, price or video. Its impression goes to the loader's listener once.
 */
public class NativeAppInstallAd extends NativeAd {

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private final AdListener listener;
    private final VideoController videoController = new VideoController();
    private final Image icon = new Image(new ColorDrawable(Color.GRAY));
    private final List<Image> images = Collections.singletonList(new Image(new ColorDrawable(Color.LTGRAY)));
    private boolean impressionReported = false;

    public NativeAppInstallAd(String adUnitId, AdListener listener) {
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    /** Headline. */
    public CharSequence getHeadline() {
        return "Ad " + adUnitId;
    }

    /** Images. */
    public List<Image> getImages() {
        return images;
    }

    /** Body. */
    public CharSequence getBody() {
        return "Placeholder ad for unit " + adUnitId;
    }

    /** Icon. */
    public Image getIcon() {
        return icon;
    }

    /** Call to action. */
    public CharSequence getCallToAction() {
        return "Install";
    }

    /** Star rating. */
    public Double getStarRating() {
        return null;
    }

    /** Store. */
    public CharSequence getStore() {
        return null;
    }

    /** Price. */
    public CharSequence getPrice() {
        return null;
    }

    /** Video controller. */
    public VideoController getVideoController() {
        return videoController;
    }

    @Override
    void reportImpression() {
        if (!impressionReported) {
            impressionReported = true;
            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdImpression();
                    }
                });
            }
        }
    }
}
