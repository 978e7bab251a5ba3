package com.privito.sdk.nativead;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.support.v4.util.SparseArrayCompat;
import android.util.Printer;

import com.privito.sdk.banner.FrequencyConfig;
import com.privito.sdk.listeners.NativeAdCallback;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Instance of StreamAdPlacement builds set of positions,
 * where each position which defined as ad position, can occupy an ad
 * taken from the ad source.
 */
class StreamAdPlacement implements StreamAdSource.AvailabilityListener {

    /**
     * Computed once per process from the runtime's memory limit.
     */
    private static final int maxAds = computeMaxAds(Runtime.getRuntime().maxMemory());

    @NonNull
    private final PlacementListener placementListener;
    @NonNull
    private final StreamAdSource adSource;
    @NonNull
    private final Handler handler;
    @NonNull
    private final Runnable updateRunnable;
    @NonNull
    @VisibleForTesting
    final VisibleRange visibleRange;
    @Nullable
    private final NativeAdCallback callback;
    @NonNull
    public final String placementId;

    @VisibleForTesting
    @NonNull
    AdPositions adPositions;
    @Nullable
    private PlacementChangeListener changeListener;

    private boolean updateScheduled;
    private boolean updatePending;

    @UiThread
    StreamAdPlacement(@NonNull StreamAdSource adSource, @Nullable NativeAdCallback callback, boolean isDynamic) {
        this.callback = callback;
        // A random id keeps placements apart in dumps.
        placementId = UUID.randomUUID().toString();
        adSource.setDynamicTemplate(isDynamic);
        this.adSource = adSource;
        handler = new Handler();
        updateRunnable = new Runnable() {
            @Override
            public void run() {
                runUpdate();
            }
        };
        placementListener = new PlacementListener() {
        };
        // Starts with empty positions, so nothing is placed until a count, filter or range is set.
        adPositions = new AdPositions.Builder().build(); // initial instance
        visibleRange = new VisibleRange();
    }

    @VisibleForTesting
    static int computeMaxAds(long processMaxMemory) {
        final long maxMemoryOfPool = 6291456; // 6MB
        // One ad for every 6MB of heap, kept between 5 and 50; for example, 256MB gives 42 and
        // 16MB gives 5.
        int maxNumberOfAd = Math.round(processMaxMemory / maxMemoryOfPool);
        if (maxNumberOfAd < 5) {
            maxNumberOfAd = 5;
        } else if (maxNumberOfAd > 50) {
            maxNumberOfAd = 50;
        }
        return maxNumberOfAd;
    }

    /**
     * Resolves list of ads to be removed, complied with limitation of maxAds.
     *
     * @param timedNativeAds placed ads to look through
     * @param comparator     order in which ads are picked for removal
     * @param limitation     number of ads allowed to stay, negative for no limit
     */
    @NonNull
    @VisibleForTesting
    static Collection<NativeAdImpl> trimAds(@NonNull List<AdPositions.TimedNativeAd> timedNativeAds,
                                            @NonNull Comparator<AdPositions.TimedNativeAd> comparator,
                                            int limitation) {
        final Set<NativeAdImpl> result = new LinkedHashSet<>();
        // Nothing is removed when the limit is negative or not yet exceeded. Otherwise the
        // earliest entries in comparator order are removed until only the limit is left; the set
        // folds together duplicate ads.
        if (limitation < 0 || timedNativeAds.size() <= limitation) return result;

        List<AdPositions.TimedNativeAd> entries = new LinkedList<>(timedNativeAds);
        Collections.sort(entries, comparator);
        do {
            result.add(entries.remove(0).nativeAd);
        } while (entries.size() > limitation);

        return result;
    }

    @NonNull
    @VisibleForTesting
    static List<AdPositions.TimedNativeAd> removeSkipped(@NonNull Collection<AdPositions.TimedNativeAd> timedNativeAds,
                                                         @NonNull Collection<NativeAdImpl> skippedNativeAds) {
        final List<AdPositions.TimedNativeAd> result = new LinkedList<>();
        for (final AdPositions.TimedNativeAd entry : timedNativeAds)
            if (!skippedNativeAds.contains(entry.nativeAd))
                result.add(entry);
        return result;
    }

    void setChangeListener(@NonNull PlacementChangeListener listener) {
        this.changeListener = listener;
    }

    void setOriginalCount(int count) {
        adPositions = adPositions.toBuilder().setOriginalCount(count).build();
        scheduleUpdate();
    }

    void setPositionFilter(@Nullable PositionFilter filter) {
        adPositions = adPositions.toBuilder().setPositionFilter(filter).build();
        scheduleUpdate();
    }

    void setPoolSettings(@Nullable FrequencyConfig frequencyConfig) {
        if (frequencyConfig != null) adSource.setSettings(frequencyConfig.ttlMillis, frequencyConfig.capacity);
    }

    void setVisibleRange(int visibleStart, int visibleEnd) {
        visibleRange.setRange(visibleStart, visibleEnd);
        scheduleUpdate();
    }

    void pause() {
        adPositions.pause();
    }

    void resume() {
        adPositions.resume();
        // After that, a new instance is built from this one so later reads see a fresh
        // copy.
        adPositions = adPositions.toBuilder().build();
    }

    void clear() {
        // Clearing the flags and removing the posted runnable stops a queued update from applying
        // positions after the clear.
        updateScheduled = updatePending = false;
        handler.removeCallbacks(updateRunnable);
        adSource.clear();
        adPositions.clearAll(placementListener);
    }

    void load() {
        adSource.loadAd(callback, this);
    }

    int getAdjustedCount() {
        return adPositions.getAdjustedCount();
    }

    int getOriginalPosition(int adjustedPosition) {
        return adPositions.getOriginalPosition(adjustedPosition);
    }

    boolean isAdPosition(int position) {
        return adPositions.isAdPosition(position);
    }

    @Nullable
    NativeAdImpl getAdAt(int adjustedPosition) {
        return adPositions.getAdAt(adjustedPosition);
    }

    private void scheduleUpdate() {
        // Calls are merged: while one update is posted, later requests only mark it pending, and
        // runUpdate posts a single follow-up.
        if (updateScheduled) {
            updatePending = true;
        } else {
            updateScheduled = true;
            handler.post(updateRunnable);
        }
    }

    private void runUpdate() {
        // Skips a run that clear cancelled after it had already been posted.
        if (!updateScheduled) return;

        applyPositions();

        updateScheduled = false;
        if (updatePending) {
            updatePending = false;
            scheduleUpdate();
        }
    }

    /**
     * Fills free ad positions of the visible range with ads from the source,
     * stopping the scan once the source runs out of ads.
     * Then removes ads placed beyond the adjusted count, and invisible ads above the limit of placed ads.
     */
    private void applyPositions() {
        final int start = visibleRange.start;
        int end = visibleRange.end - 1;

        AdPositions newAdPositions = adPositions.toBuilder().build();
        boolean needUpdate = false;
        // Walks only ad positions, starting at the visible start; -1 from nextAdPosition means no
        // more ad positions.
        for (int position = start; position <= end; position = newAdPositions.nextAdPosition(position)) {
            if (position == -1) break;
            if (!newAdPositions.isFreeAdPosition(position)) continue;

            NativeAdImpl nativeAd = adSource.dequeueAd();
            if (nativeAd != null) {
                newAdPositions = newAdPositions.toBuilder().setAd(position, nativeAd).build();
                needUpdate = true;
                // Each placed ad extends the scan by one position while the end stays below the adjusted
                // count minus 2, so more ads can be placed past the visible end.
                if (end < (adPositions.getAdjustedCount() - 1 - 1)) ++end;
            } else {
                // When the source runs out, the ads placed so far in this pass are kept and the
                // rest of the scan waits for a later onAdsAvailable.
                break;
            }
        }

        Collection<NativeAdImpl> skippedNativeAds = findRemovableAds(newAdPositions.getPlacedAds());
        if (!skippedNativeAds.isEmpty()) {
            AdPositions.Builder builder = newAdPositions.toBuilder();
            for (NativeAdImpl nativeAd : skippedNativeAds) {
                // An ad is released only when the source no longer holds it.
                builder.removeAd(nativeAd, !adSource.hasAd(nativeAd));
            }
            newAdPositions = builder.build();
            needUpdate = true;
        }

        if (needUpdate) {
            adPositions = newAdPositions;
            if (changeListener != null) {
                changeListener.onPlacementChanged();
            }
        }
    }

    @Override
    public void onAdsAvailable() {
        scheduleUpdate();
    }

    /**
     * Detect set of ads which should be released,
     * i.e. placed out of scroll-able visibleRange, VS maximum limit of placed ads.
     *
     * Also includes ads placed at positions beyond the adjusted count.
     */
    @NonNull
    @VisibleForTesting
    Collection<NativeAdImpl> findRemovableAds(@NonNull SparseArrayCompat<AdPositions.TimedNativeAd> placedPositions) {
        final Set<NativeAdImpl> skippedNativeAds = new LinkedHashSet<>();
        final Set<AdPositions.TimedNativeAd> uniquePlacedAds = new LinkedHashSet<>(placedPositions.size());
        final Set<NativeAdImpl> extraRemovingNativeAds = new LinkedHashSet<>();
        // Walks from the highest position down; the same ad at several positions is collected
        // once.
        for (int i = placedPositions.size() - 1; i >= 0; --i) {
            final int position = placedPositions.keyAt(i);
            final AdPositions.TimedNativeAd timedNativeAd = placedPositions.valueAt(i);
            // Ads beyond the adjusted count are always removed, even when visible.
            if (position > adPositions.getAdjustedCount() - 1) {
                extraRemovingNativeAds.add(timedNativeAd.nativeAd);
            }
            if (visibleRange.start <= position && position < visibleRange.end) {
                skippedNativeAds.add(timedNativeAd.nativeAd);
            }
            uniquePlacedAds.add(timedNativeAd);
        }
        final List<AdPositions.TimedNativeAd> invisiblePlacedAds = removeSkipped(uniquePlacedAds, skippedNativeAds);
        // Visible ads count toward the limit, so fewer invisible ads may stay; a negative result
        // from more than maxAds visible ads means none are trimmed.
        final Collection<NativeAdImpl> removableAds = trimAds(invisiblePlacedAds, new TimedNativeAdComparator(), maxAds - skippedNativeAds.size());
        removableAds.addAll(extraRemovingNativeAds);
        return removableAds;
    }

    void dump(@NonNull Printer pw, @NonNull String prefix) {
        pw.println(prefix + "StreamAdPlacement ("
                + placementId
                + ") {" + Integer.toHexString(System.identityHashCode(this)) + "}");
        visibleRange.dump(pw, prefix + "  ");
        adSource.dump(pw, prefix + "  ");
        adPositions.dump(pw, prefix + "  ");
    }

    interface PlacementListener {
    }

    interface PlacementChangeListener {
        void onPlacementChanged();
    }

    static class VisibleRange {
        private int start, end;

        @VisibleForTesting
        void setRange(int visibleStartPosition, int visibleEndPosition) {
            start = Math.max(visibleStartPosition, 0);
            // The range starts at 0 or later and covers at most 100 positions, which limits the
            // work of each update.
            end = Math.min(visibleEndPosition, start + 100);
        }

        void dump(@NonNull Printer pw, @NonNull String prefix) {
            pw.println(prefix + "VisibleRange (" + "start:" + start + ", end:" + end + ")");
        }
    }

    @VisibleForTesting
    static class TimedNativeAdComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareByTime((AdPositions.TimedNativeAd) lhs, (AdPositions.TimedNativeAd) rhs);
        }

        public int compareByTime(AdPositions.TimedNativeAd lhsTimedNativeAd, AdPositions.TimedNativeAd rhsTimedNativeAd) {
            // Compares by time so the earliest placed ads are removed first.
            return lhsTimedNativeAd.time < rhsTimedNativeAd.time
                    ? -1
                    : lhsTimedNativeAd.time > rhsTimedNativeAd.time
                    ? 1
                    : 0;
        }
    }
}
