package com.privito.sdk.banner;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;

import com.privito.sdk.listeners.BannerAdCallback;
import com.privito.sdk.mediation.BannerSize;

/**
 * A banner shown in the container it was loaded for, refreshed automatically while enabled.
 */
public interface BannerAd extends Ad, LifecycleCallback {

    boolean isAutoRefreshEnabled();

    /**
     * BannerAdPool.load never changes this, so the setting survives reuse of the banner.
     */
    void setAutoRefreshEnabled(boolean enabled);

    @Nullable
    BannerAdCallback getCallback();

    /**
     * BannerAdPool.load replaces the callback on every call, null included.
     */
    void setCallback(@Nullable BannerAdCallback callback);

    @NonNull
    ViewGroup getContainerView();

    @NonNull
    BannerSize getBannerSize();
}
