/*
 * Caches native ads by ad unit id on top of AdCache, narrowing its generic put, remove and discard
 * to native types. Puts and removals are synchronized on this storage, and an evicted ad is
 * destroyed.
 */
package com.privito.sdk.nativead;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.banner.Ad;
import com.privito.sdk.banner.AdCache;
import com.privito.sdk.nativead.pool.NativeAdFilter;

class NativeAdStorage extends AdCache {

    @Override
    @Nullable
    protected Ad putAd(@NonNull Ad ad) {
        // Only NativeAdWrapper entries are accepted. Any other Ad type throws ClassCastException
        // here.
        return putNativeAd((NativeAdWrapper) ad);
    }

    @Override
    @Nullable
    protected Ad removeAd(@NonNull String adUnitId) {
        // Removes the entry for the unit from the cache and returns it.
        return removeNativeAd(adUnitId);
    }

    @Override
    protected void discardAd(@NonNull Ad ad) {
        // Discarding an ad destroys it, which releases its adapter and views.
        destroyAd((NativeAd) ad);
    }

    @Nullable
    protected synchronized NativeAd putNativeAd(@NonNull NativeAdWrapper nativeAdWrapper) {
        return (NativeAd) super.putAd(nativeAdWrapper);
    }

    protected void destroyAd(@NonNull NativeAd nativeAd) {
        nativeAd.destroy();
    }

    @Nullable
    protected synchronized NativeAd removeNativeAd(@NonNull String adUnitId) {
        return (NativeAd) super.removeAd(adUnitId);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    NativeAd findNativeAd(@NonNull String adUnitId, @NonNull NativeAdFilter filter) {
        // Returns the cached ad for the unit only when getValidAd accepts it under the filter, and
        // null otherwise.
        return (NativeAd) getValidAd(adUnitId, filter);
    }

}
