/*
 * Returns, as an unmodifiable set, the given ads that are not a value anywhere in placedPositions.
 */
package com.privito.sdk.nativead.recyclerview;

import android.support.annotation.NonNull;
import android.support.v4.util.SparseArrayCompat;

import com.privito.sdk.nativead.NativeAdImpl;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

final class UnplacedAds {
    @NonNull
    static Set<NativeAdImpl> getUnplacedAds(@NonNull Set<NativeAdImpl> nativeAds, @NonNull SparseArrayCompat<NativeAdImpl> placedPositions) {
        final Set<NativeAdImpl> ads = new HashSet<>();
        for (NativeAdImpl nativeAd : nativeAds) {
            // SparseArrayCompat.indexOfValue is a linear search that compares with ==, so only the
            // same instance counts as placed.
            if (placedPositions.indexOfValue(nativeAd) == -1) {
                ads.add(nativeAd);
            }
        }
        return Collections.unmodifiableSet(ads);
    }
}
