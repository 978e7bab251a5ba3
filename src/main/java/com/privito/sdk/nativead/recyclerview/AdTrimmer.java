/*
 * Chooses which ads to drop when a map of ads to long timestamps holds more entries than a cap
 * derived from the VM's maximum heap. trimOldest copies the entries through sortedByTime into
 * read-only TimedAdEntry snapshots and sorts them ascending by time. It then removes entries from
 * the front until only the cap remains, and returns the removed ads oldest first.
 */
package com.privito.sdk.nativead.recyclerview;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.nativead.NativeAdImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class AdTrimmer {

    @NonNull
    private static final Comparator<Map.Entry<NativeAdImpl, Long>> timeComparator
            = new Comparator<Map.Entry<NativeAdImpl, Long>>() {

        @Override
        public int compare(final Map.Entry<NativeAdImpl, Long> lhsEntry,
                           final Map.Entry<NativeAdImpl, Long> rhsEntry) {
            // This compares unboxed values, so a null time throws NullPointerException. Equal
            // times compare as 0, and because Collections.sort is stable, tied entries keep the
            // map's iteration order.
            return lhsEntry.getValue() < rhsEntry.getValue() ? -1 : lhsEntry.getValue() > rhsEntry.getValue() ? 1 : 0;
        }
    };

    /**
     * The cap is the maximum heap divided by 6291456 bytes, rounded, then clamped to 5..50, and it
     * is computed once at class load. A 134217728-byte heap gives 21.33, which rounds to 21
     * entries. A heap eight times larger gives about 171, which is clamped to 50.
     */
    private static final int maxEntries = (int) Math.min(50L,
            Math.max(5L, Math.round(Runtime.getRuntime().maxMemory() / 6291456d)));

    @NonNull
    static Set<NativeAdImpl> trimOldest(@NonNull final Map<NativeAdImpl, Long> timedAds) {
        final int overflow = timedAds.size() - maxEntries;
        final Set<NativeAdImpl> trimmable;
        if (overflow <= 0) {
            // When there is no overflow, the result is an empty immutable set, so the caller trims
            // nothing.
            trimmable = Collections.emptySet();
        } else {
            final List<Map.Entry<NativeAdImpl, Long>> sorted = sortedByTime(timedAds);
            final Set<NativeAdImpl> ads = new LinkedHashSet<>();
            // Oldest entries are removed first; the loop stops when maxEntries entries remain, so
            // with overflow 3, the three oldest are trimmed.
            do {
                ads.add(sorted.remove(0).getKey());
            } while (sorted.size() > maxEntries);
            // The LinkedHashSet keeps removal order, so iterating the returned set yields the
            // oldest ad first.
            trimmable = Collections.unmodifiableSet(ads);
        }
        return trimmable;
    }

    @NonNull
    static List<Map.Entry<NativeAdImpl, Long>> sortedByTime(@NonNull final Map<NativeAdImpl, Long> ads) {
        final List<Map.Entry<NativeAdImpl, Long>> sorted = new ArrayList<>(ads.size());
        for (Map.Entry<NativeAdImpl, Long> entry : ads.entrySet()) {
            // Each entry's key and value are copied into a TimedAdEntry when the list is built.
            sorted.add(new TimedAdEntry(entry));
        }
        Collections.sort(sorted, timeComparator);
        return sorted;
    }

    /**
     * A read-only snapshot of one map entry. setValue always throws UnsupportedOperationException.
     */
    private static class TimedAdEntry implements Map.Entry<NativeAdImpl, Long> {

        @Nullable
        private final NativeAdImpl ad;
        @Nullable
        private final Long time;

        @Nullable
        @Override
        public NativeAdImpl getKey() {
            return getAd();
        }

        @Nullable
        @Override
        public Long getValue() {
            return getTime();
        }

        @Override
        @Nullable public final Long setValue(@Nullable final Long time) {
            throw new UnsupportedOperationException();
        }

        private TimedAdEntry(@NonNull final Map.Entry<NativeAdImpl, Long> entry) {
            this.ad = entry.getKey();
            this.time = entry.getValue();
        }

        @Nullable
        public final NativeAdImpl getAd() {
            return ad;
        }

        @Nullable
        public final Long getTime() {
            return time;
        }
    }
}
