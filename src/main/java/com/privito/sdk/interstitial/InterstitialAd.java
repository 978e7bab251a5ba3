package com.privito.sdk.interstitial;

import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.privito.sdk.banner.Ad;
import com.privito.sdk.banner.LifecycleCallback;
import com.privito.sdk.listeners.InterstitialAdCallback;

/**
 * Public face of one interstitial placement; the pool hands out a wrapper around the
 * implementation, so callers never hold the implementation directly.
 */
public interface InterstitialAd extends Ad, LifecycleCallback {

    /**
     * Invoke this method in order to show ad.
     */
    @UiThread
    void showAd();

    /**
     * Invoke to preload and show ad in one step. Convenient version of separate {@link #reloadAd()} and {@link #showAd()} calls.
     *
     * Preloaded ad will be shown immediately
     */
    @UiThread
    void reloadAndShowAd();

    /**
     * Invoke to preload and show ad with delay. Delay interval is taken from server configuration.
     * Delay is lost when the activity is paused ({@code onActivityPaused} is called)
     */
    @UiThread
    void reloadAndShowAdWithDelay();

    /**
     * Returns {@link com.privito.sdk.listeners.InterstitialAdCallback} which is invoked each time interstitial state changes.
     */
    @Nullable
    InterstitialAdCallback getCallback();

    /**
     * Sets {@link com.privito.sdk.listeners.InterstitialAdCallback} to listen for any interstitial state changes
     */
    void setCallback(@Nullable InterstitialAdCallback callback);

}
