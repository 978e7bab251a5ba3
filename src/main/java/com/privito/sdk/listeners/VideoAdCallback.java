/*
 * Callbacks for a video ad: load success or failure with a ResponseStatus, click, open, close and
 * a completion signal, each given the VideoAd involved.
 */
package com.privito.sdk.listeners;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.video.VideoAd;

@Keep
public interface VideoAdCallback {
    void onAdLoaded(@NonNull VideoAd videoAd);

    void onAdFailed(@NonNull VideoAd videoAd, @NonNull ResponseStatus responseStatus);

    void onAdClicked(@NonNull VideoAd videoAd);

    void onAdOpened(@NonNull VideoAd videoAd);

    void onAdClosed(@NonNull VideoAd videoAd);

    void onAdCompleted(@NonNull VideoAd videoAd);
}
