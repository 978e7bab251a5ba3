/*
 * Passes each NativeAssetsAd call straight through to a wrapped ad. This covers asset config
 * access and the impression, click and ad-choice view registration. Only destroy adds work: it
 * also clears the ad unit id's slot in a NativeAssetsAdStorage, which is the one use of the stored
 * storage reference.
 */
package com.privito.sdk.nativead;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.privito.sdk.listeners.NativeAssetsAdCallback;

import java.util.Collection;

class NativeAssetsAdWrapper implements NativeAssetsAd {
    @NonNull
    private final NativeAssetsAd ad;
    @NonNull
    private final NativeAssetsAdStorage adSource;


    NativeAssetsAdWrapper(@NonNull NativeAssetsAd ad, @NonNull NativeAssetsAdStorage adSource) {
        this.ad = ad;
        this.adSource = adSource;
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

    @Nullable
    @Override
    public NativeAssetsAdCallback getCallback() {
        return ad.getCallback();
    }

    @Override
    public void setCallback(@Nullable NativeAssetsAdCallback callback) {
        ad.setCallback(callback);
    }

    @NonNull
    @Override
    public NativeAssetsConfig getConfig() {
        return ad.getConfig();
    }

    @Override
    public void registerViewForImpression(@NonNull View contentView) {
        ad.registerViewForImpression(contentView);
    }

    @Override
    public void registerViewsForClick(@NonNull Collection<View> views) {
        ad.registerViewsForClick(views);
    }

    @Override
    public void registerAdChoiceViewForClick(@NonNull View adChoiceView) {
        ad.registerAdChoiceViewForClick(adChoiceView);
    }

    @Override
    public void unregisterViews() {
        ad.unregisterViews();
    }

    /**
     * After the wrapped ad is destroyed, its entry is removed from the storage. An entry of a newer
     * ad for the same unit id is put back.
     */
    @Override
    public void destroy() {
        ad.destroy();
        // Removal is by the wrapped ad's unit id, so the slot is emptied whichever wrapper
        // occupies it. A slot that held this wrapper stays empty afterwards.
        NativeAssetsAd pooled = adSource.removeNativeAssetsAd(ad.getAdUnitId());
        // A different wrapper found in the slot is restored. The cast requires the storage to
        // contain only NativeAssetsAdWrapper instances, or it throws ClassCastException.
        if (pooled != null && pooled != this) adSource.putNativeAssetsAd((NativeAssetsAdWrapper) pooled);
    }
}
