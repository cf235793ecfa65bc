// Stand-in for the Google Mobile Ads SDK: loader of native ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;

/**
 * Each load answers with a placeholder app-install ad naming the unit id.
 */
public class AdLoader {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private final NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallListener;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        this.adUnitId = builder.adUnitId;
        this.appInstallListener = builder.appInstallListener;
        this.adListener = builder.adListener;
    }

    /**
     * The request is ignored and nothing is fetched, unlike the SDK, which asks its ad server; a
     * missing or empty unit id fails with code 1, and any other id gets a placeholder.
     */
    public void loadAd(AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId == null || adUnitId.isEmpty()) {
                    if (adListener != null) {
                        adListener.onAdFailedToLoad(1);
                    }
                    return;
                }
                if (appInstallListener != null) {
                    appInstallListener.onAppInstallAdLoaded(new NativeAppInstallAd(adUnitId, adListener));
                }
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public static class Builder {

        private final String adUnitId;
        private NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallListener = null;
        private AdListener adListener = null;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            this.appInstallListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        /** Placeholder ads have nothing the options change. */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        /** Builds the loader. */
        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
