/*
 * Forwards every NativeAd call and the activity pause and resume callbacks to a wrapped ad, so
 * callers can use the wrapper in place of the ad itself. Only destroy adds work: it also clears
 * the ad unit id's slot in a NativeAdStorage. That is the storage reference's only use.
 */
package com.privito.sdk.nativead;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.banner.ActivityPausedCallback;
import com.privito.sdk.banner.ActivityResumedCallback;
import com.privito.sdk.listeners.NativeAdCallback;

class NativeAdWrapper implements ActivityPausedCallback, ActivityResumedCallback, NativeAd {
    @NonNull
    private final NativeAd ad;
    @NonNull
    private final NativeAdStorage adSource;


    NativeAdWrapper(@NonNull NativeAd ad, @NonNull NativeAdStorage adSource) {
        this.ad = ad;
        this.adSource = adSource;
    }

    @Override
    public void onActivityPaused() {
        ad.onActivityPaused();
    }

    @Override
    public void onActivityResumed() {
        ad.onActivityResumed();
    }

    @Override
    @NonNull
    public String getAdUnitId() {
        return ad.getAdUnitId();
    }

    @Override
    @NonNull
    public Context getContext() {
        return ad.getContext();
    }

    @Override
    public void reloadAd() {
        ad.reloadAd();
    }

    @Override
    public boolean isReady() {
        return ad.isReady();
    }

    @Override
    public void renderAdView(@NonNull NativeAdView nativeAdView) {
        ad.renderAdView(nativeAdView);
    }

    @Nullable
    @Override
    public NativeAdView renderAdView() {
        return ad.renderAdView();
    }

    @Override
    public void setCallback(@Nullable NativeAdCallback callback) {
        ad.setCallback(callback);
    }

    @Nullable
    @Override
    public NativeAdCallback getCallback() {
        return ad.getCallback();
    }

    @Nullable
    @Override
    public NativeAdView getAdView() {
        return ad.getAdView();
    }

    /**
     * After the wrapped ad is destroyed, its entry is removed from the storage. An entry of a newer
     * ad for the same unit id is put back.
     */
    @Override
    public void destroy() {
        ad.destroy();
        // The lookup uses the wrapped ad's unit id, read after destroy. The slot for that id is
        // therefore emptied whether it holds this wrapper or another one.
        NativeAd pooled = adSource.removeNativeAd(ad.getAdUnitId());
        // The cast back to NativeAdWrapper requires the storage to hold only wrappers of this
        // class; any other NativeAd found here throws ClassCastException.
        if (pooled != null && pooled != this) adSource.putNativeAd((NativeAdWrapper) pooled);
    }
}
