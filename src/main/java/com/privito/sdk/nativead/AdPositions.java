/*
 * Holds an immutable snapshot of which native ads sit at which adjusted list positions, plus the
 * original item count and the filter of allowed ad slots. Changes go through toBuilder: the
 * builder works on a copy and build copies it again, so a built snapshot never changes. pause and
 * resume pass lifecycle calls on to each distinct placed ad. Ads are destroyed only by
 * Builder.removeAd with release set.
 */
package com.privito.sdk.nativead;

import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.SparseArrayCompat;
import android.util.Printer;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Immutable snapshot of the ads placed in a list. Positions are adjusted ones, that is list
 * positions counting the placed ads; the original count is the wrapped adapter's.
 */
class AdPositions {

    /**
     * The wrapped adapter's item count; the ads are added on top of it.
     */
    private final int originalCount;
    @Nullable
    private final PositionFilter positionFilter;
    /**
     * Keyed by adjusted position; SparseArrayCompat keeps the keys in ascending order, which
     * getOriginalPosition relies on.
     */
    @NonNull
    private final SparseArrayCompat<TimedNativeAd> placedAds;

    private AdPositions(int originalCount,
                        @Nullable PositionFilter positionFilter,
                        @NonNull SparseArrayCompat<TimedNativeAd> placedAds) {
        this.originalCount = originalCount;
        this.positionFilter = positionFilter;
        this.placedAds = placedAds;
    }

    @NonNull
    Builder toBuilder() {
        return new Builder(this);
    }

    /**
     * The list count: the original items plus the placed ads.
     */
    int getAdjustedCount() {
        return originalCount + placedAds.size();
    }

    /**
     * Maps an adjusted position back to the original index, e.g. with ads at 2 and 5, 6 gives 4.
     */
    int getOriginalPosition(int adjustedPosition) {
        int adsBefore = 0;
        // The loop stops at the first ad at or after the position, since the keys are sorted; an
        // ad exactly at the position is not counted.
        for (int i = 0; i < placedAds.size() && placedAds.keyAt(i) < adjustedPosition; i++) {
            adsBefore++;
        }
        return adjustedPosition - adsBefore;
    }

    boolean isAdPosition(int position) {
        // A position without an ad, or outside the list, gives false.
        return placedAds.get(position) != null;
    }

    @Nullable
    NativeAdImpl getAdAt(int position) {
        TimedNativeAd timedNativeAd = placedAds.get(position);
        return timedNativeAd != null ? timedNativeAd.nativeAd : null;
    }

    /**
     * The next filter slot strictly after the position and inside the list, or -1.
     */
    int nextAdPosition(int position) {
        // Without a filter no slot is ever offered. For example, with the filter allowing 3 and 7
        // and an adjusted count of 10, position 3 gives 7 and position 7 gives -1.
        if (positionFilter != null) {
            for (int i = position + 1; i < getAdjustedCount(); i++) {
                if (positionFilter.isAdPosition(i)) {
                    return i;
                }
            }
        }
        return -1;
    }

    boolean isFreeAdPosition(int position) {
        // A slot is free only if the filter allows it, it lies inside the current count, and no ad
        // is already placed there.
        return positionFilter != null && positionFilter.isAdPosition(position)
                && position < getAdjustedCount() && !isAdPosition(position);
    }

    @NonNull
    SparseArrayCompat<TimedNativeAd> getPlacedAds() {
        // Returns a copy, so callers cannot change this snapshot.
        return placedAds.clone();
    }

    void pause() {
        // An ad placed in several slots is paused once, because uniqueAds drops repeats.
        for (NativeAdImpl nativeAd : uniqueAds()) {
            nativeAd.onActivityPaused();
        }
    }

    /**
     * Called on resume: the placed ads are resumed and stay in place.
     */
    void resume() {
        for (NativeAdImpl nativeAd : uniqueAds()) {
            nativeAd.onActivityResumed();
        }
    }

    /**
     * Drops every placement; the ad source owns and destroys the ads.
     */
    void clearAll(@NonNull StreamAdPlacement.PlacementListener listener) {
        placedAds.clear();
    }

    void dump(@NonNull Printer pw, @NonNull String prefix) {
        pw.println(prefix + "AdPositions (count:" + originalCount + ", placed:" + placedAds.size() + ") {"
                + Integer.toHexString(System.identityHashCode(this)) + "}");
        for (int i = 0; i < placedAds.size(); i++) {
            pw.println(prefix + "  " + placedAds.keyAt(i));
            // Each placed ad dumps itself, indented under its position.
            placedAds.valueAt(i).nativeAd.dump(pw, prefix + "    ");
        }
    }

    @NonNull
    private Set<NativeAdImpl> uniqueAds() {
        // LinkedHashSet keeps the ads in slot order while dropping an ad that fills more than one
        // slot.
        Set<NativeAdImpl> ads = new LinkedHashSet<>();
        for (int i = 0; i < placedAds.size(); i++) {
            ads.add(placedAds.valueAt(i).nativeAd);
        }
        return ads;
    }

    static class Builder {
        private int originalCount;
        @Nullable
        private PositionFilter positionFilter;
        @NonNull
        private final SparseArrayCompat<TimedNativeAd> placedAds;

        Builder() {
            placedAds = new SparseArrayCompat<>();
        }

        /**
         * Clones the origin's placements, so edits to the builder never reach the snapshot it came
         * from.
         */
        private Builder(@NonNull AdPositions origin) {
            originalCount = origin.originalCount;
            positionFilter = origin.positionFilter;
            placedAds = origin.placedAds.clone();
        }

        @NonNull
        Builder setOriginalCount(int originalCount) {
            this.originalCount = originalCount;
            return this;
        }

        @NonNull
        Builder setPositionFilter(@Nullable PositionFilter positionFilter) {
            this.positionFilter = positionFilter;
            return this;
        }

        @NonNull
        Builder setAd(int position, @NonNull NativeAdImpl nativeAd) {
            // Putting an ad where one already is replaces it; the time stamp is the uptime clock
            // at placement.
            placedAds.put(position, new TimedNativeAd(nativeAd, SystemClock.uptimeMillis()));
            return this;
        }

        /**
         * Drops every slot holding the ad, and destroys it when asked to.
         */
        @NonNull
        Builder removeAd(@NonNull NativeAdImpl nativeAd, boolean release) {
            // Runs from the end, so removeAt does not shift entries that are still to be checked.
            for (int i = placedAds.size() - 1; i >= 0; i--) {
                // Compares by identity, so every slot holding this same ad object is cleared.
                if (placedAds.valueAt(i).nativeAd == nativeAd) {
                    placedAds.removeAt(i);
                }
            }
            if (release) {
                nativeAd.destroy();
            }
            return this;
        }

        @NonNull
        AdPositions build() {
            // The copy lets the builder keep being used without changing snapshots it has already
            // built.
            return new AdPositions(originalCount, positionFilter, placedAds.clone());
        }
    }

    static class TimedNativeAd {
        @NonNull
        final NativeAdImpl nativeAd;
        final long time;

        TimedNativeAd(@NonNull NativeAdImpl nativeAd, long time) {
            this.nativeAd = nativeAd;
            this.time = time;
        }

        /**
         * Two entries are equal when they hold the same ad object, whatever their placement times.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof TimedNativeAd && nativeAd == ((TimedNativeAd) o).nativeAd;
        }

        @Override
        public int hashCode() {
            return nativeAd.hashCode();
        }
    }
}
