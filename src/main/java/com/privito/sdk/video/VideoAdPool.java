/*
 * Static entry point for video ads. Both load methods get an ad from one shared VideoAdCache and
 * then start a load, with or without showing it once loaded. New ads are VideoAdImpl instances
 * wrapped in a VideoAdWrapper, which removes its cache entry when its activity is destroyed.
 */
package com.privito.sdk.video;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextUtils;

import com.privito.sdk.listeners.VideoAdCallback;

public class VideoAdPool {
    @NonNull
    private static final VideoAdCache adCache = new VideoAdCache();

    @NonNull
    @UiThread
    public static VideoAd load(@NonNull Activity activity, @NonNull String adUnitId,
                               boolean closeButtonEnabled, @Nullable VideoAdCallback callback) {
        VideoAd ad = obtainAd(activity, adUnitId, closeButtonEnabled, callback);
        ad.reloadAd();
        return ad;
    }

    @NonNull
    @UiThread
    public static VideoAd loadAndShow(@NonNull Activity activity, @NonNull String adUnitId,
                                      boolean closeButtonEnabled, @Nullable VideoAdCallback callback) {
        VideoAd ad = obtainAd(activity, adUnitId, closeButtonEnabled, callback);
        ad.reloadAndShowAd();
        return ad;
    }

    // Reuses a cached ad for the same activity and close button setting, otherwise creates and caches a new one
    @NonNull
    private static VideoAd obtainAd(@NonNull Activity activity, @NonNull String adUnitId,
                                    boolean closeButtonEnabled, @Nullable VideoAdCallback callback) {
        // A null or empty id is rejected before any cache lookup or ad creation.
        if (TextUtils.isEmpty(adUnitId)) {
            throw new IllegalArgumentException("adUnitId is missing");
        }
        VideoAd ad = (VideoAd) adCache.getValidAd(adUnitId, new VideoAdMatcher(activity, closeButtonEnabled));
        if (ad == null) {
            // The wrapper is given the cache so it can remove its own entry on activity
            // destruction.
            VideoAdWrapper wrapper = new VideoAdWrapper(new VideoAdImpl(activity, adUnitId, closeButtonEnabled, callback), adCache);
            adCache.putWrapper(wrapper);
            ad = wrapper;
        }
        // Applied to reused ads too, replacing their earlier callback; passing null clears it.
        ad.setCallback(callback);
        return ad;
    }

    private VideoAdPool() {
    }

}
