/*
 * Callback set through which a banner ad reports a completed load, a failed load with its response
 * status, a click, and its content opening or closing.
 */
package com.privito.sdk.listeners;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.privito.sdk.banner.BannerAd;
import com.privito.sdk.mediation.ResponseStatus;

@Keep
public interface BannerAdCallback {
    void onAdLoaded(@NonNull BannerAd bannerAd);

    void onAdFailed(@NonNull BannerAd bannerAd, @NonNull ResponseStatus responseStatus);

    void onAdClicked(@NonNull BannerAd bannerAd);

    void onAdOpened(@NonNull BannerAd bannerAd);

    void onAdClosed(@NonNull BannerAd bannerAd);
}
