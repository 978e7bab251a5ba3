/*
 * Callbacks for an asset-based native ad; a successful load also hands over the loaded
 * NativeAssets, and only click and open follow, with no close event.
 */
package com.privito.sdk.listeners;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.nativead.NativeAssetsAd;
import com.privito.sdk.nativead.model.NativeAssets;

@Keep
public interface NativeAssetsAdCallback {
    void onAdLoaded(@NonNull NativeAssetsAd ad, @NonNull NativeAssets nativeAssets);

    void onAdFailed(@NonNull NativeAssetsAd ad, @NonNull ResponseStatus responseStatus);

    void onAdClicked(@NonNull NativeAssetsAd ad);

    void onAdOpened(@NonNull NativeAssetsAd ad);
}
