/*
 * Keeps one ViewImpressionTracker per view, replacing the existing one when the same view is added
 * again and destroying all of them on clear.
 */
package com.privito.sdk.mediation;

import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.util.Printer;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class ViewImpressionTrackerManager {

    @VisibleForTesting
    @NonNull
    final Map<View, ViewImpressionTracker> trackers;

    public ViewImpressionTrackerManager() {
        trackers = new HashMap<>();
    }

    public boolean add(@NonNull View view, @NonNull ViewImpressionTracker.Listener listener,
                       @NonNull ImpressionOptions impressionOptions, @NonNull VisibilityChecker visibilityChecker) {
        ViewImpressionTracker tracker = trackers.get(view);
        if (tracker != null) {
            // The old tracker is destroyed first, so its pending checks and pre-draw listener stop
            // before a new one starts timing from zero.
            tracker.destroy();
        }
        tracker = ViewImpressionTracker.from(view, listener, impressionOptions, visibilityChecker);
        if (tracker != null) {
            trackers.put(view, tracker);
            return true;
        }
        // Returns false when no tracker could be built because the view has no root or its
        // observer is dead.
        return false;
    }

    public void clear() {
        for (ViewImpressionTracker tracker : trackers.values()) {
            tracker.destroy();
        }
        // Emptied only after each tracker is destroyed, so no dropped tracker is left running.
        trackers.clear();
    }

    public void dump(@NonNull Printer pw, @NonNull String prefix) {
        for (ViewImpressionTracker tracker : trackers.values()) {
            tracker.dump(pw, prefix + "  ");
        }
    }
}
