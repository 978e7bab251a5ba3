/*
 * Base for trackers that watch many views at once and report them in batches. addView stores each
 * view with its checker, options and an insertion counter in a map keyed by view. It calls the
 * subclass's startTracking only for a view not already present, and the subclass decides when a
 * VisibilityNotifier runs. Each notifier run checks every tracked view and hands the visible and
 * invisible lists to the listener.
 */
package com.privito.sdk.mediation;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.util.Printer;
import android.view.View;

import com.privito.sdk.nativead.NativeAdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class VisibilityTracker {
    @NonNull
    final Map<View, TrackedEntry> trackedViews;
    @NonNull
    private final ArrayList<View> staleViews;

    /**
     * Incremented on each addView; it gives each entry its access order and drives eviction.
     */
    private long accessCounter;
    private long destroyCounter;

    @Nullable
    private Listener listener;

    VisibilityTracker() {
        this(new WeakHashMap<View, TrackedEntry>(10));
    }

    @VisibleForTesting
    VisibilityTracker(@NonNull Map<View, TrackedEntry> trackedViews) {
        this.trackedViews = trackedViews;
        this.staleViews = new ArrayList<>(50);
    }

    @NonNull
    public static VisibilityTracker build(@NonNull Context context) {
        // An Activity context gets the pre-draw tracker; any other context gets the polling one.
        return (context instanceof Activity) ? new PreDrawVisibilityTracker() : new ScheduledVisibilityTracker();
    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    public void addView(@NonNull View view, @NonNull VisibilityChecker checker, @NonNull VisibilityOptions options) {
        final TrackedEntry entry = new TrackedEntry(accessCounter, checker, options);
        // Re-adding a view replaces its entry, refreshing its access order, checker and options.
        final boolean exist = (trackedViews.put(view, entry) != null);

        accessCounter++;

        // Every 50 additions, drop views that were not added again within the last 50.
        if (accessCounter % 50 == 0) {
            // Example: on the 100th addView the counter reaches 100, so entries with an order
            // below 50 (views last added in the first 50 calls) are removed.
            evictOlderThan(accessCounter - 50);
        }

        if (!exist) {
            // A re-added view is already being watched, so startTracking isn't called again.
            startTracking(view);
        }
    }

    protected abstract void startTracking(@NonNull View view);

    void removeView(@NonNull View view) {
        trackedViews.remove(view);
    }

    public void clear() {
        trackedViews.clear();
    }

    public void destroy() {
        destroyCounter++;
        // Subclasses that override clear also cancel their pending work through this call.
        clear();
        // With the listener dropped, a notifier run that was already posted reports to no one.
        listener = null;
    }

    private void evictOlderThan(long threshold) {
        for (Map.Entry<View, TrackedEntry> entry : trackedViews.entrySet()) {
            if (entry.getValue().accessOrder < threshold) {
                staleViews.add(entry.getKey());
            }
        }

        for (View staleView : staleViews) {
            removeView(staleView);
        }

        staleViews.clear();
    }

    public void dump(@NonNull Printer pw, @NonNull String prefix) {
        final int hash = System.identityHashCode(this);
        pw.println(prefix + "VisibilityTracker (" + toString() + ") {" + Integer.toHexString(hash) + "}");
        for (Map.Entry<View, TrackedEntry> entry : trackedViews.entrySet()) {
            if (entry.getKey() instanceof NativeAdView) {
                ((NativeAdView) entry.getKey()).dump(pw, prefix + "  ");
            } else {
                pw.println(prefix + "  " + entry.getKey().toString());
            }
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "accessCounter:" + accessCounter + ", destroyCounter:" + destroyCounter;
    }

    @VisibleForTesting
    static class TrackedEntry {
        /**
         * The value of accessCounter when the view was last added.
         */
        private final long accessOrder;
        @NonNull
        private final VisibilityChecker checker;
        @NonNull
        private final VisibilityOptions options;

        private TrackedEntry(long accessOrder, @NonNull VisibilityChecker checker,
                             @NonNull VisibilityOptions options) {
            this.accessOrder = accessOrder;
            this.checker = checker;
            this.options = options;
        }

        boolean isVisible(@Nullable View view) {
            return checker.isVisible(view, options);
        }
    }

    class VisibilityNotifier implements Runnable {
        @NonNull
        private final ArrayList<View> invisibleViews = new ArrayList<>();
        @NonNull
        private final ArrayList<View> visibleViews = new ArrayList<>();

        @Override
        public void run() {
            for (Map.Entry<View, TrackedEntry> entry : trackedViews.entrySet()) {
                final View view = entry.getKey();
                final TrackedEntry trackedEntry = entry.getValue();
                // Each view is tested with the checker and options from its own entry.
                if (trackedEntry.isVisible(view)) {
                    visibleViews.add(view);
                } else {
                    invisibleViews.add(view);
                }
            }

            if (listener != null) {
                listener.onVisibilityChanged(visibleViews, invisibleViews);
            }

            // The lists are reused and cleared after the callback, so a listener that keeps them
            // must copy them.
            visibleViews.clear();
            invisibleViews.clear();
        }
    }

    public interface Listener {
        /**
         * Receives every tracked view on each run, split by the current result, not only the views
         * whose state changed.
         */
        void onVisibilityChanged(@NonNull List<View> visibleViews, @NonNull List<View> invisibleViews);
    }
}
