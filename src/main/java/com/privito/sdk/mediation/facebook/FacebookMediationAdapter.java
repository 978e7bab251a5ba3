/*
 * Provides the state and listener handling shared by the Facebook adapters. isDestroyed is a
 * one-way latch set by invalidateAd; once it is set, the load, interrupt, error, loaded and click
 * paths here send nothing more to the listener. The banner and interstitial subclasses override
 * these methods to check that a callback's Ad is their own, and they then call up here.
 */
package com.privito.sdk.mediation.facebook;

import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.mediation.MediationListener;
import com.privito.sdk.mediation.MediationLogger;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;

abstract class FacebookMediationAdapter<Listener extends MediationListener> implements MediationAdapter, AdListener {

    boolean isDestroyed;

    @NonNull
    final Listener mediationListener;

    @NonNull
    final MediationLogger mediationLogger;

    FacebookMediationAdapter(@NonNull Args args,
                             @NonNull Listener adListener,
                             @NonNull MediationLogger logger) {
        this.mediationListener = adListener;
        this.mediationLogger = logger;
        // The test device IDs are registered through static AdSettings calls, not stored on this
        // adapter.
        AdSettings.setMediationService("Privito");
        for (String id : args.testDeviceIds) {
            AdSettings.addTestDevice(id);
        }
    }

    @VisibleForTesting
    FacebookMediationAdapter(@NonNull Listener adListener,
                             @NonNull MediationLogger logger) {
        this.mediationListener = adListener;
        this.mediationLogger = logger;
    }

    @Override
    public void onActivityResumed() {
        // NO OP
    }

    @Override
    public void onActivityPaused() {
        // NO OP
    }

    @Override
    @CallSuper
    public void onActivityDestroyed() {
        // Destroying the activity invalidates the ad, including the subclass teardown reached
        // through the overridden invalidateAd.
        invalidateAd();
    }

    @Override
    @CallSuper
    public void loadAd() {
        if (!isDestroyed) {
            mediationListener.onStartLoad();
        }
    }

    @Override
    @CallSuper
    public void interruptLoadAd() {
        if (!isDestroyed) {
            // Invalidating first sets isDestroyed, so a Facebook callback that still arrives
            // cannot report again after this ERROR.
            invalidateAd();
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    @CallSuper
    public void invalidateAd() {
        isDestroyed = true;
    }

    @Override
    @CallSuper
    public void onError(Ad ad, AdError adError) {
        if (!isDestroyed) {
            invalidateAd();
            // Only a no-fill error maps to EMPTY, and every other code reports ERROR; either way
            // the adapter is invalidated before the listener hears of it.
            switch (adError.getErrorCode()) {
                case AdError.NO_FILL_ERROR_CODE:
                    mediationListener.onFailedToLoad(AdapterStatus.EMPTY);
                    break;
                default:
                    mediationListener.onFailedToLoad(AdapterStatus.ERROR);
                    break;
            }
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        if (!isDestroyed) {
            mediationListener.onBannerLoaded();
        }
    }

    @Override
    @CallSuper
    public void onAdClicked(Ad ad) {
        if (!isDestroyed) {
            mediationListener.onBannerClicked();
        }
    }
}
