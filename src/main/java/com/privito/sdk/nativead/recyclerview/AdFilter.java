/*
 * Removes from a map of native ads (each ad paired with a long value) every ad that is currently
 * placed at a position inside the visible range, and returns a read-only result. excludePlacedAds
 * first calls collectVisibleAds to gather the ads whose placed position falls within the range. It
 * then passes that set to excludeAds, which copies every remaining entry into a new map.
 */
package com.privito.sdk.nativead.recyclerview;

import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.support.v4.util.SparseArrayCompat;

import com.privito.sdk.nativead.NativeAdImpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class AdFilter {

    @NonNull
    static Map<NativeAdImpl, Long> excludePlacedAds(
            @NonNull final Map<NativeAdImpl, Long> nativeAds,
            @NonNull final SparseArrayCompat<NativeAdImpl> placedPositions,
            @NonNull final VisibleRange visibleRange) {
        // The wrapper keeps callers from changing the filtered map, because excludeAds itself
        // returns a mutable HashMap.
        return Collections.unmodifiableMap(excludeAds(nativeAds, collectVisibleAds(placedPositions, visibleRange)));
    }

    @NonNull
    static HashMap<NativeAdImpl, Long> excludeAds(@NonNull final Map<NativeAdImpl, Long> nativeAds,
                                                  @NonNull Set<NativeAdImpl> skippedAds) {
        final HashMap<NativeAdImpl, Long> ads = new HashMap<>();
        for (Map.Entry<NativeAdImpl, Long> entry : nativeAds.entrySet()) {
            if (!skippedAds.contains(entry.getKey())) {
                ads.put(entry.getKey(), entry.getValue());
            }
        }
        return ads;
    }

    @NonNull
    @VisibleForTesting
    static Set<NativeAdImpl> collectVisibleAds(@NonNull final SparseArrayCompat<NativeAdImpl> placedPositions,
                                               @NonNull final VisibleRange visibleRange) {
        final int start = visibleRange.start;
        final int end = visibleRange.end;
        final Set<NativeAdImpl> ads = new HashSet<>();
        for (int i = placedPositions.size() - 1; i >= 0; i--) {
            final int position = placedPositions.keyAt(i);
            final NativeAdImpl nativeAd = placedPositions.valueAt(i);
            // Both bounds are inclusive: with start 3 and end 7, ads at positions 3 and 7 are
            // collected but an ad at 8 is not. Null slots in the sparse array are skipped.
            if (nativeAd != null && start <= position && position <= end) {
                ads.add(nativeAd);
            }
        }
        return ads;
    }
}
