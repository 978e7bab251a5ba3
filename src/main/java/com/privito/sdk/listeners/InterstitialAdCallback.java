/*
 * Callbacks for an interstitial ad's lifecycle: load success, load failure carrying a
 * ResponseStatus, click, open and close, each receiving the ad instance that raised it.
 */
package com.privito.sdk.listeners;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.privito.sdk.interstitial.InterstitialAd;
import com.privito.sdk.mediation.ResponseStatus;

@Keep
public interface InterstitialAdCallback {
    void onAdLoaded(@NonNull InterstitialAd interstitialAd);

    void onAdFailed(@NonNull InterstitialAd interstitialAd, @NonNull ResponseStatus responseStatus);

    void onAdClicked(@NonNull InterstitialAd interstitialAd);

    void onAdOpened(@NonNull InterstitialAd interstitialAd);

    void onAdClosed(@NonNull InterstitialAd interstitialAd);
}
