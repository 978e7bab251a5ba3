/*
 * Holds the first and last visible positions, where -1 and -1 mean no range is set yet. The
 * two-argument constructor clamps start to at least 0 and end to at least start, so (-3, -1)
 * becomes (0, 0) and (5, 2) becomes (5, 5).
 */
package com.privito.sdk.nativead.recyclerview;

import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.util.Printer;

final class VisibleRange {
    @VisibleForTesting
    int start = -1;
    @VisibleForTesting
    int end = -1;

    /*package*/ VisibleRange() {
    }

    /*package*/ VisibleRange(int start, int end) {
        this.start = Math.max(start, 0);
        this.end = Math.max(end, this.start);
    }

    /*package*/ boolean updateRange(int newStart, int newEnd) {
        return setRange(new VisibleRange(newStart, newEnd));
    }

    private boolean setRange(@NonNull VisibleRange visibleRange) {
        // Reports whether either clamped bound changed, so callers notify only on a real change.
        if (start != visibleRange.start || end != visibleRange.end) {
            start = visibleRange.start;
            end = visibleRange.end;
            return true;
        }
        return false;
    }

    /*package*/ void dump(@NonNull Printer pw, @NonNull String prefix) {
        pw.println(prefix + toString());
    }

    @Override
    public String toString() {
        return "VisibleRange{" +
                "start=" + start +
                ", end=" + end +
                '}';
    }
}
