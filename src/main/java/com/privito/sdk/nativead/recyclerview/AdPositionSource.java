/*
 * Answers whether a position is an ad target and where the next target lies, by asking the
 * positioning filter from the ad unit storage. The filter is requested on each call until storage
 * returns one, then kept.
 */
package com.privito.sdk.nativead.recyclerview;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.nativead.PeriodicPositionFilter;

class AdPositionSource {
    @Nullable
    private PeriodicPositionFilter positioning;
    @NonNull
    private final AdUnitStorage adUnitStorage;

    AdPositionSource(@NonNull AdUnitStorage adUnitStorage) {
        this.adUnitStorage = adUnitStorage;
    }

    boolean isStreamAdPosition(int position) {
        if (positioning == null) {
            positioning = adUnitStorage.getStreamAdPositioning();
        }
        return positioning != null && positioning.isAdPosition(position);
    }

    int getNextAdPosition(int position, int itemCount) {
        if (positioning == null) {
            positioning = adUnitStorage.getStreamAdPositioning();
        }
        // -1 means no positioning is known yet, which ends the placement loop in
        // StreamAdPositions.
        return positioning == null ? -1 : positioning.findNextAdPosition(position, itemCount);
    }
}
