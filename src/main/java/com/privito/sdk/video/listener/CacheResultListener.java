package com.privito.sdk.video.listener;

import android.support.annotation.NonNull;

import com.privito.sdk.mediation.NativeAdData;

/**
 * Receives the ad data rebuilt after its video was cached, or reset after caching failed.
 */
public interface CacheResultListener {
    void updateAdData(@NonNull NativeAdData.AdData adData);

    void resetAdData(@NonNull NativeAdData.AdData adData);
}
