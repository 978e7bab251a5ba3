/*
 * Exposes the interstitial-specific calls by passing each one straight to the wrapped ad, while
 * the base wrapper also gets the source that pools wrappers, so the pool hands out wrappers rather
 * than the implementation.
 */
package com.privito.sdk.interstitial;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.banner.AdWrapper;
import com.privito.sdk.listeners.InterstitialAdCallback;

class InterstitialAdWrapper extends AdWrapper<InterstitialAd> implements InterstitialAd {

    InterstitialAdWrapper(@NonNull InterstitialAd ad, @NonNull InterstitialAdSource adSource) {
        super(ad, adSource);
    }

    @Override
    public void showAd() {
        ad.showAd();
    }

    @Override
    public void reloadAndShowAd() {
        ad.reloadAndShowAd();
    }

    @Override
    public void reloadAndShowAdWithDelay() {
        ad.reloadAndShowAdWithDelay();
    }

    @Nullable
    @Override
    public InterstitialAdCallback getCallback() {
        return ad.getCallback();
    }

    @Override
    public void setCallback(@Nullable InterstitialAdCallback callback) {
        ad.setCallback(callback);
    }

}
