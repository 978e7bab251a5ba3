/*
 * Callbacks for a native ad's lifecycle, from load success or failure with its ResponseStatus
 * through click, open and close, plus a completion signal.
 */
package com.privito.sdk.listeners;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.nativead.NativeAd;

@Keep
public interface NativeAdCallback {
    void onAdLoaded(@NonNull NativeAd nativeAd);

    void onAdFailed(@NonNull NativeAd nativeAd, @NonNull ResponseStatus responseStatus);

    void onAdClicked(@NonNull NativeAd nativeAd);

    void onAdOpened(@NonNull NativeAd nativeAd);

    void onAdClosed(@NonNull NativeAd nativeAd);

    void onAdCompleted(@NonNull NativeAd nativeAd);
}
