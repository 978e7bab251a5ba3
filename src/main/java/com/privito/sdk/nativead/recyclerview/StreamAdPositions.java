/*
 * Tracks which positions of the combined list (data items plus ads) hold native ads, and turns
 * changes of the visible range into insert and remove operations. getPositionChanges first fills
 * empty target positions inside the range with ads from the StreamAdSource. It then removes ads
 * that have a timestamp but no position, and finally the ads picked by AdFilter.excludePlacedAds
 * and AdTrimmer.trimOldest. placedAds and adTimestamps are shared by all these steps, and
 * setItemCount must be kept current because getTotalCount and toOriginalPosition depend on it.
 */
package com.privito.sdk.nativead.recyclerview;

import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.v4.util.SparseArrayCompat;
import android.util.Printer;

import com.privito.sdk.nativead.NativeAd;
import com.privito.sdk.nativead.NativeAdImpl;
import com.privito.sdk.nativead.StreamAdSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/*package*/ class StreamAdPositions {
    @NonNull
    private final AdPositionSource targetPositions;
    /**
     * Keys are positions in the combined list, not original item positions; each entry adds one to
     * getTotalCount.
     */
    @NonNull
    private final SparseArrayCompat<NativeAdImpl> placedAds;
    @NonNull
    private final StreamAdSource adSource;
    /**
     * Uptime in milliseconds when each ad was placed; an entry can outlive its placedAds entry,
     * which is how getPositionChanges finds ads that are no longer placed.
     */
    @NonNull
    private final HashMap<NativeAdImpl, Long> adTimestamps;
    /**
     * Number of data items only, excluding ads.
     */
    private int itemCount;

    /*package*/ StreamAdPositions(@NonNull StreamAdSource adSource, @NonNull AdPositionSource targetAdsPositions) {
        this(adSource, targetAdsPositions, new SparseArrayCompat<NativeAdImpl>(), new HashMap<NativeAdImpl, Long>());
    }

    @VisibleForTesting
    /*package*/ StreamAdPositions(@NonNull StreamAdSource adSource,
                                  @NonNull AdPositionSource targetAdsPositions,
                                  @NonNull SparseArrayCompat<NativeAdImpl> placedPositions,
                                  @NonNull HashMap<NativeAdImpl, Long> timedAds) {
        this.adSource = adSource;
        this.targetPositions = targetAdsPositions;
        this.placedAds = placedPositions;
        this.adTimestamps = timedAds;
    }

    /*package*/ void pauseAds() {
        for (int i = placedAds.size() - 1; i >= 0; i--) {
            final NativeAd nativeAd = placedAds.valueAt(i);
            if (nativeAd != null) {
                nativeAd.onActivityPaused();
            }
        }
    }

    /*package*/ void resumeAds() {
        for (int i = placedAds.size() - 1; i >= 0; i--) {
            final NativeAd nativeAd = placedAds.valueAt(i);
            if (nativeAd != null) {
                nativeAd.onActivityResumed();
            }
        }
    }

    /*package*/ void destroyAds() {
        for (int i = placedAds.size() - 1; i >= 0; i--) {
            final NativeAd nativeAd = placedAds.valueAt(i);
            if (nativeAd != null) {
                nativeAd.destroy();
            }
        }
        // Both maps are cleared, so getTotalCount falls back to itemCount and no removal
        // operations can follow for these ads.
        placedAds.clear();
        adTimestamps.clear();
    }

    /*package*/ void setItemCount(int count) {
        itemCount = count;
    }

    /*package*/ int getTotalCount() {
        // For example, 10 items with 2 placed ads give 12.
        return itemCount + placedAds.size();
    }

    /*package*/ int toOriginalPosition(int position) {
        // Subtracts the ads at lower positions and clamps to the item range. With ads at 2 and 5,
        // position 6 gives 6 - 2 = 4, and the ad at 5 also maps to 4, the item after it; with
        // itemCount 0 the result is 0.
        return Math.max(0, Math.min(itemCount - 1,
                position - countAdsBefore(position)));
    }

    /*package*/ boolean isAdPosition(int position) {
        return placedAds.indexOfKey(position) >= 0;
    }

    /*package*/ @Nullable
    NativeAdImpl getAdAt(int position) {
        return placedAds.get(position);
    }

    private int toAdjustedPosition(int originalPosition) {
        return countAdsBefore(originalPosition) + originalPosition;
    }

    /**
     * Linear scan of every position below the argument, each checked by a key lookup; zero or
     * negative input gives 0.
     */
    private int countAdsBefore(int position) {
        int count = 0;
        for (int i = 0; i < position; i++) {
            if (isAdPosition(i)) {
                count++;
            }
        }
        return count;
    }

    @NonNull
    /*package*/ List<DiffOperation> getPositionChanges(@NonNull VisibleRange visibleRange) {
        // Insertions are listed before removals, in the order the steps ran, so callers should
        // apply them in list order.
        final List<DiffOperation> operations = new ArrayList<>();
        operations.addAll(placeAdsInRange(visibleRange));
        operations.addAll(removeAds(UnplacedAds.getUnplacedAds(adTimestamps.keySet(), placedAds)));
        operations.addAll(removeAds(AdTrimmer.trimOldest(AdFilter.excludePlacedAds(adTimestamps, placedAds, visibleRange))));
        return operations;
    }

    @NonNull
    @VisibleForTesting
    /*package*/ List<DiffOperation> placeAdsInRange(@NonNull VisibleRange visibleRange) {
        final List<DiffOperation> operations = new ArrayList<>();
        // Starts at the range start, which need not be a target, then jumps from target to target.
        // A default VisibleRange with start -1 places nothing, and a -1 from getNextAdPosition
        // ends the loop.
        for (int i = visibleRange.start, end = visibleRange.end; i <= end && i != -1;
             i = targetPositions.getNextAdPosition(i, getTotalCount())) {
            final boolean present = targetPositions.isStreamAdPosition(i);
            final boolean filled = placedAds.get(i) != null;
            // A position that is no longer a target loses its ad without an operation; the ad's
            // timestamp entry is left in place.
            if (!present && filled) {
                placedAds.remove(i);
            } else if (present && !filled) {
                // dequeueAd can return null when no ad is ready; the position then stays empty and
                // end is not extended.
                final NativeAdImpl nativeAd = adSource.dequeueAd();
                if (nativeAd != null) {
                    placedAds.append(i, nativeAd);
                    adTimestamps.put(nativeAd, SystemClock.uptimeMillis());
                    operations.add(new DiffOperation.InsertOperation(i));
                    // Each insertion pushes the last visible item one position further, so the
                    // range end grows with it. For example, range 0..9 with an ad put at 3 is
                    // scanned up to 10.
                    end++;
                }
            }
        }
        return operations;
    }

    @NonNull
    @VisibleForTesting
    /*package*/ List<DiffOperation> removeAds(@NonNull Set<NativeAdImpl> ads) {
        // In this case adTimestamps is left untouched as well.
        if (placedAds.size() == 0 || ads.isEmpty()) {
            return Collections.emptyList();
        }

        final List<DiffOperation> operations = new ArrayList<>();
        for (NativeAdImpl ad : ads) {
            // Walks backwards so that removing the entry at i shifts only entries already visited.
            for (int i = placedAds.size() - 1; i >= 0; i--) {
                final int position = placedAds.keyAt(i);
                final NativeAdImpl placedAd = placedAds.valueAt(i);
                // Null entries are pruned as they are met.
                if (placedAd == null) {
                    placedAds.remove(position);
                    continue;
                }
                // Matches by instanceId, the ad object's own id, so every position where the same
                // ad is placed is removed.
                if (placedAd.instanceId.equals(ad.instanceId)) {
                    ad.onActivityDestroyed();
                    placedAds.remove(position);
                    // The key is already the adjusted position, so it is the removal index.
                    operations.add(new DiffOperation.RemoveOperation(position));
                }
            }
            // The timestamp is dropped whether or not a placed match was found.
            adTimestamps.remove(ad);
        }
        return operations;
    }

    /*package*/ void dump(@NonNull Printer pw, @NonNull String prefix) {
        // Prints the item count and identity hash, then each non-null placed ad under its
        // position, with the ad's own dump indented further.
        pw.println(prefix + "StreamAdPositions (count:" + itemCount + ") {" + Integer.toHexString(System.identityHashCode(this)) + "}");
        pw.println(prefix + "  placedPositions (count:" + placedAds.size() + "):");
        if (placedAds.size() > 0) {
            for (int i = 0; i < placedAds.size(); i++) {
                final NativeAdImpl nativeAd = placedAds.valueAt(i);
                if (nativeAd != null) {
                    pw.println(prefix + "    " + placedAds.keyAt(i));
                    nativeAd.dump(pw, "    " + prefix);
                }
            }
        }
    }
}
