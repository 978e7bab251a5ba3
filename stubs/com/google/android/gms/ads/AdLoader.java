// Stand-in for Google Mobile Ads (AdMob), com.google.android.gms.ads.AdLoader: not served here.
// A load answers with a placeholder app-install or content ad, whichever was asked for.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

public final class AdLoader {
    private final AdListener adListener;
    private final NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallListener;
    private final NativeContentAd.OnContentAdLoadedListener contentListener;
    private boolean loading;

    private AdLoader(Builder builder) {
        this.adListener = builder.adListener;
        this.appInstallListener = builder.appInstallListener;
        this.contentListener = builder.contentListener;
    }

    public boolean isLoading() {
        return loading;
    }

    public void loadAd(AdRequest request) {
        loading = true;
        AdRequest.answer(request, new AdRequest.Failure() {
            @Override
            public void onFailed(int errorCode) {
                loading = false;
                if (adListener != null) {
                    adListener.onAdFailedToLoad(errorCode);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                loading = false;
                // With both listeners set, this always delivers an app-install ad, while the real
                // loader delivers whichever format the server returns.
                if (appInstallListener != null) {
                    appInstallListener.onAppInstallAdLoaded(new NativeAppInstallAd(adListener));
                } else if (contentListener != null) {
                    contentListener.onContentAdLoaded(new NativeContentAd(adListener));
                }
            }
        });
    }

    public static final class Builder {
        private AdListener adListener;
        private NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallListener;
        private NativeContentAd.OnContentAdLoadedListener contentListener;

        /**
         * Context and ad unit ID are ignored here; the real builder uses the ad unit ID to request
         * ads.
         */
        public Builder(Context context, String adUnitId) {
        }

        public Builder withAdListener(AdListener adListener) {
            this.adListener = adListener;
            return this;
        }

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            this.appInstallListener = listener;
            return this;
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            this.contentListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
