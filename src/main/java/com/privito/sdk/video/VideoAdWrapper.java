/*
 * Forwards every VideoAd call to the wrapped ad. Only onActivityDestroyed adds behaviour: it drops
 * the cache entry for the ad's unit id after the wrapped ad has handled destruction.
 */
package com.privito.sdk.video;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.privito.sdk.listeners.VideoAdCallback;

class VideoAdWrapper implements VideoAd {
    @NonNull
    @VisibleForTesting
    protected final VideoAdCache adSource;

    @NonNull
    private final VideoAd wrappedAd;

    VideoAdWrapper(@NonNull VideoAd wrappedAd, @NonNull VideoAdCache adSource) {
        this.wrappedAd = wrappedAd;
        this.adSource = adSource;
    }

    @Override
    public void onActivityResumed() {
        wrappedAd.onActivityResumed();
    }

    @Override
    public void onActivityPaused() {
        wrappedAd.onActivityPaused();
    }

    @Override
    public void onActivityDestroyed() {
        wrappedAd.onActivityDestroyed();
        // Removal goes by ad unit id, so whatever entry the cache holds for that id is removed,
        // after the wrapped ad has handled destruction.
        adSource.removeByAdUnitId(wrappedAd.getAdUnitId());
    }

    @NonNull
    @Override
    public String getAdUnitId() {
        return wrappedAd.getAdUnitId();
    }

    @NonNull
    @Override
    public Context getContext() {
        return wrappedAd.getContext();
    }

    @Override
    public void reloadAd() {
        wrappedAd.reloadAd();
    }

    @Override
    public void reloadAndShowAd() {
        wrappedAd.reloadAndShowAd();
    }

    @Override
    public void showAd() {
        wrappedAd.showAd();
    }

    @Override
    public boolean isReady() {
        return wrappedAd.isReady();
    }

    @Override
    public void setCallback(@Nullable VideoAdCallback callback) {
        wrappedAd.setCallback(callback);
    }

    @Override
    public boolean isCloseButtonEnabled() {
        return wrappedAd.isCloseButtonEnabled();
    }
}
