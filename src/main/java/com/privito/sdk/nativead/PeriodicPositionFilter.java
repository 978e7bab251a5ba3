/*
 * Decides which list positions hold ads from a sorted, de-duplicated array of start positions plus
 * an optional period that repeats after the last start. The Builder reads both from a JSON config
 * and fills defaults, and findNextAdPosition scans forward using isAdPosition.
 */
package com.privito.sdk.nativead;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PeriodicPositionFilter implements PositionFilter {

    @NonNull
    @VisibleForTesting
    final int[] startPositions;
    @VisibleForTesting
    final int period;

    /**
     * @param startPositions set of start positions, sorted here
     * @param period         period of repeating after the last start position, no repeating if &lt;= 0
     */
    @VisibleForTesting
    PeriodicPositionFilter(@NonNull Set<Integer> startPositions, int period) {
        final ArrayList<Integer> sorted = new ArrayList<>();
        for (Integer each : startPositions) {
            // Collections.binarySearch returns minus the insertion point minus one when absent, so
            // ~insertPosition is where the value keeps the list sorted; duplicates return a
            // non-negative index and are skipped.
            final int insertPosition = Collections.binarySearch(sorted, each);
            if (insertPosition < 0) {
                sorted.add(~insertPosition, each);
            }
        }
        final int[] items = new int[sorted.size()];
        for (int i = 0; i < sorted.size(); i++) {
            items[i] = sorted.get(i);
        }
        this.startPositions = items;
        this.period = period;
    }

    @Override
    public boolean isAdPosition(int position) {
        if (startPositions.length == 0) return false;
        if (position < startPositions[0]) return false;
        final int index = Arrays.binarySearch(startPositions, position);
        // For starts {2, 5} with period 3: 2 and 5 match here, 4 falls below the last start and is
        // rejected next, 8 gives (8 - 5) % 3 == 0 and is an ad, 7 is not.
        if (index >= 0) return true;
        if (position < startPositions[startPositions.length - 1]) return false;
        if (period <= 0) return false;
        final int offset = startPositions[startPositions.length - 1];
        return (position - offset) % period == 0;
    }

    /**
     * Both bounds are exclusive: for position 3 and stopPosition 9 only 4 to 8 are checked.
     * Returns -1 when nothing matches or stopPosition is not positive.
     */
    public int findNextAdPosition(int position, int stopPosition) {
        if (stopPosition <= 0) return -1;
        if (position > stopPosition) return -1;

        for (int i = position + 1; i < stopPosition; ++i)
            if (isAdPosition(i))
                return i;

        return -1;
    }

    public static class Builder {
        @Nullable
        private Set<Integer> startPositions;
        @Nullable
        private Integer period;

        public Builder(@NonNull JSONObject config) {
            final JSONArray startPositions = config.optJSONArray("startPositions");
            if (startPositions != null && startPositions.length() > 0) {
                this.startPositions = new HashSet<>();
                for (int i = 0; i < startPositions.length(); ++i) {
                    // Non-numeric entries read as -1, so they are dropped together with negative
                    // ones; an array holding only such entries leaves an empty set, which matches
                    // no position.
                    final int startPosition = startPositions.optInt(i, -1);
                    if (startPosition >= 0) {
                        this.startPositions.add(startPosition);
                    }
                }
            }
            // A stored period of -1 is indistinguishable from a missing one and leaves period
            // unset.
            if (config.optInt("period", -1) != -1) {
                this.period = config.optInt("period");
            }
        }

        @Nullable
        public PeriodicPositionFilter build() {
            // With neither key usable there is no filter at all.
            if (startPositions == null && period == null) return null;

            // A config with only period 4 gets start {0}, so ads fall at 0, 4, 8 and so on.
            if (startPositions == null) startPositions = new HashSet<Integer>(Collections.singletonList(0));
            // A negative period becomes 0, which disables repetition after the last start.
            if (period == null || period < 0) period = 0;

            return new PeriodicPositionFilter(startPositions, period);
        }
    }
}
