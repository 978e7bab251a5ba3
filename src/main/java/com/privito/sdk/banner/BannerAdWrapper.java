/*
 * Wraps a BannerAd so its banner-specific getters and setters forward to it. Lifecycle forwarding,
 * and removing the cache entry when the activity is destroyed, come from AdWrapper.
 */
package com.privito.sdk.banner;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;

import com.privito.sdk.listeners.BannerAdCallback;
import com.privito.sdk.mediation.BannerSize;

class BannerAdWrapper extends AdWrapper<BannerAd> implements BannerAd {

    /**
     * adSource is the cache whose entry for this ad unit id is removed in onActivityDestroyed.
     */
    BannerAdWrapper(@NonNull BannerAd ad,
                    @NonNull AdCache<BannerAd, ? extends BannerAd> adSource) {
        super(ad, adSource);
    }

    @Override
    public boolean isAutoRefreshEnabled() {
        return ad.isAutoRefreshEnabled();
    }

    @Override
    public void setAutoRefreshEnabled(boolean enabled) {
        ad.setAutoRefreshEnabled(enabled);
    }

    @Nullable
    @Override
    public BannerAdCallback getCallback() {
        return ad.getCallback();
    }

    @Override
    public void setCallback(@Nullable BannerAdCallback callback) {
        // The callback is stored on the wrapped ad, so BannerAdImpl passes itself, not this
        // wrapper, to every callback it makes.
        ad.setCallback(callback);
    }

    @NonNull
    @Override
    public ViewGroup getContainerView() {
        return ad.getContainerView();
    }

    @NonNull
    @Override
    public BannerSize getBannerSize() {
        return ad.getBannerSize();
    }
}
