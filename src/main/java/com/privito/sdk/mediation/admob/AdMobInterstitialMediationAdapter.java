/*
 * Loads and shows a full-screen interstitial through the ads library's InterstitialAd, acting as
 * its listener. The request is built once in the constructor; loadAd sends it and reports
 * onStartLoad, and showAd displays the ad. Library events are mapped to listener calls: loaded to
 * onBannerLoaded, opened to onBannerShow, closed to onBannerClose, and left application to a
 * single onBannerClicked. invalidateAd sets isDestroyed and drops the InterstitialAd, after which
 * loads, shows and callbacks report nothing.
 */
package com.privito.sdk.mediation.admob;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;

import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.InterstitialMediationAdapter;
import com.privito.sdk.mediation.InterstitialMediationListener;
import com.privito.sdk.mediation.MediationLogger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

class AdMobInterstitialMediationAdapter extends AdListener implements InterstitialMediationAdapter {
    @NonNull
    private final InterstitialMediationListener mediationListener;
    @NonNull
    private final AdRequest adRequest;
    @Nullable
    private InterstitialAd interstitialAd;
    /**
     * Set on the first leave-application event, so at most one click is reported for each adapter.
     */
    private boolean clickedRecorded;
    private boolean isDestroyed;

    AdMobInterstitialMediationAdapter(@NonNull final Args args, @NonNull final Activity activity, @NonNull final InterstitialMediationListener mediationListener, @NonNull final MediationLogger mediationLogger) {
        this.mediationListener = mediationListener;
        // Built once here and reused by every loadAd call.
        this.adRequest = args.buildAdRequest(mediationLogger);
        this.interstitialAd = new InterstitialAd(activity);
        this.interstitialAd.setAdUnitId(args.adUnitId);
        this.interstitialAd.setAdListener(this);
    }

    @VisibleForTesting
    AdMobInterstitialMediationAdapter(@NonNull final AdRequest adRequest, @NonNull final InterstitialMediationListener mediationListener, @NonNull final InterstitialAd interstitialAd) {
        this.mediationListener = mediationListener;
        this.adRequest = adRequest;
        this.interstitialAd = interstitialAd;
    }

    /**
     * Interstitials need no pause or resume handling, so this method and the next one are empty.
     */
    @UiThread
    @Override
    public void onActivityPaused() {
    }

    @UiThread
    @Override
    public void onActivityResumed() {
    }

    @UiThread
    @Override
    public void onActivityDestroyed() {
        invalidateAd();
    }

    @UiThread
    @RequiresPermission(android.Manifest.permission.INTERNET)
    @Override
    public void loadAd() {
        if (!isDestroyed) {
            if (interstitialAd != null) {
                interstitialAd.loadAd(adRequest);
            }
            // Reported whenever the adapter is not destroyed, even if no InterstitialAd is left to
            // load.
            mediationListener.onStartLoad();
        }
    }

    @Override
    public void interruptLoadAd() {
        if (!isDestroyed) {
            invalidateAd();
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @UiThread
    @Override
    public void showAd() {
        // Does nothing once invalidateAd has cleared the ad.
        if (interstitialAd != null) {
            interstitialAd.show();
        }
    }

    @Override
    public void invalidateAd() {
        isDestroyed = true;
        if (interstitialAd != null) {
            // Detaching the listener keeps later library events from reaching this adapter.
            interstitialAd.setAdListener(null);
            interstitialAd = null;
        }
    }

    @Override
    public void onAdLoaded() {
        if (!isDestroyed) {
            mediationListener.onBannerLoaded();
        }
    }

    @Override
    public void onAdFailedToLoad(final int errorCode) {
        if (!isDestroyed) {
            // The error code is not inspected; any failure becomes AdapterStatus.ERROR, after
            // teardown.
            invalidateAd();
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    public void onAdOpened() {
        if (!isDestroyed) {
            mediationListener.onBannerShow();
        }
    }

    @Override
    public void onAdClosed() {
        if (!isDestroyed) {
            mediationListener.onBannerClose();
        }
    }

    @Override
    public void onAdLeftApplication() {
        if (!isDestroyed && !clickedRecorded) {
            mediationListener.onBannerClicked();
            clickedRecorded = true;
        }
    }

}
