/*
 * Caches native assets ads by ad unit id on top of AdCache. It narrows put, remove and discard to
 * assets types, synchronizes puts and removals on this storage, and destroys any ad it discards.
 */
package com.privito.sdk.nativead;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.banner.Ad;
import com.privito.sdk.banner.AdCache;
import com.privito.sdk.nativead.pool.NativeAssetsAdFilter;

class NativeAssetsAdStorage extends AdCache {

    @Override
    @Nullable
    public Ad putAd(@NonNull Ad ad) {
        // Only NativeAssetsAdWrapper entries are accepted. Any other Ad type throws
        // ClassCastException here.
        return putNativeAssetsAd((NativeAssetsAdWrapper) ad);
    }

    @Override
    @Nullable
    public Ad removeAd(@NonNull String adUnitId) {
        // Removes and returns the unit's cached ad, or null if none is cached.
        return removeNativeAssetsAd(adUnitId);
    }

    @Override
    protected void discardAd(@NonNull Ad ad) {
        // Discarding an ad destroys it, releasing its adapter.
        destroyAd((NativeAssetsAd) ad);
    }

    protected void destroyAd(@NonNull NativeAssetsAd nativeAd) {
        nativeAd.destroy();
    }

    @Nullable
    public synchronized NativeAssetsAd putNativeAssetsAd(@NonNull NativeAssetsAdWrapper nativeAdWrapper) {
        return (NativeAssetsAd) super.putAd(nativeAdWrapper);
    }

    @Nullable
    public synchronized NativeAssetsAd removeNativeAssetsAd(@NonNull String adUnitId) {
        return (NativeAssetsAd) super.removeAd(adUnitId);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    NativeAssetsAd findNativeAssetsAd(@NonNull String adUnitId, @NonNull NativeAssetsAdFilter filter) {
        // Returns the unit's ad only if getValidAd accepts it under the filter, otherwise null.
        return (NativeAssetsAd) getValidAd(adUnitId, filter);
    }

}
