/*
 * Wraps a Facebook InterstitialAd and forwards its lifecycle to an InterstitialMediationListener.
 * The ad is created at construction with this adapter as its listener. loadAd starts a request,
 * showAd displays the ad only once Facebook reports it loaded, and invalidateAd destroys it and
 * nulls the field. Each callback is matched against the current ad object and, through the base
 * class or isDestroyed, dropped after invalidation.
 */
package com.privito.sdk.mediation.facebook;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.privito.sdk.mediation.InterstitialMediationAdapter;
import com.privito.sdk.mediation.InterstitialMediationListener;
import com.privito.sdk.mediation.MediationLogger;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

class FacebookInterstitialMediationAdapter extends FacebookMediationAdapter<InterstitialMediationListener>
        implements InterstitialMediationAdapter, InterstitialAdListener {

    /**
     * Latches on the first click so onBannerClicked is sent at most once per adapter.
     */
    private boolean isClicked;

    @Nullable
    private InterstitialAd facebookAd;

    FacebookInterstitialMediationAdapter(@NonNull Activity activity,
                                         @NonNull Args args,
                                         @NonNull InterstitialMediationListener adListener,
                                         @NonNull MediationLogger logger) {
        super(args, adListener, logger);
        facebookAd = new InterstitialAd(activity, args.placementId);
        facebookAd.setAdListener(this);
    }

    @VisibleForTesting
    FacebookInterstitialMediationAdapter(@NonNull InterstitialMediationListener adListener,
                                         @NonNull MediationLogger logger,
                                         @NonNull InterstitialAd facebookAd) {
        super(adListener, logger);
        this.facebookAd = facebookAd;
    }

    @Override
    public void loadAd() {
        if (facebookAd != null) {
            super.loadAd();
            facebookAd.loadAd();
        }
    }

    @Override
    public void showAd() {
        if (facebookAd != null && facebookAd.isAdLoaded()) {
            facebookAd.show();
        } else {
            // Calling showAd before a load completes, or after invalidation, only logs an error;
            // the listener gets no event.
            mediationLogger.error("Facebook InterstitialAd does not available for showing");
        }
    }

    @Override
    public void invalidateAd() {
        if (facebookAd != null) {
            // The listener is cleared before destroy so the old ad cannot call back into this
            // adapter.
            facebookAd.setAdListener(null);
            facebookAd.destroy();
            facebookAd = null;
        }
        super.invalidateAd();
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        if (ad == facebookAd) {
            super.onError(ad, adError);
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        if (ad == facebookAd) {
            super.onAdLoaded(ad);
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
        if (ad == facebookAd && !isClicked) {
            isClicked = true;
            super.onAdClicked(ad);
        }
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        // Both this callback and onInterstitialDisplayed go through registerImpression, and each
        // sends onBannerShow.
        registerImpression(ad);
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {
        registerImpression(ad);
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        if (!isDestroyed && ad == facebookAd) {
            // A dismissal while the adapter is live becomes onBannerClose; the ad is not
            // invalidated here.
            mediationListener.onBannerClose();
        }
    }

    private void registerImpression(Ad ad) {
        if (!isDestroyed && ad == facebookAd) {
            mediationListener.onBannerShow();
        }
    }
}
