/*
 * Records an impression for one view once it has stayed visible for a minimum duration. A
 * ViewVisibilityTracker reports visible or invisible after each throttled check. The first visible
 * report starts a clock and a 250 ms polling runnable on the main handler, and an invisible report
 * cancels the poll and clears the clock. When the poll sees enough elapsed uptime, it calls the
 * listener with the view.
 */
package com.privito.sdk.mediation;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;
import android.util.Printer;
import android.view.View;

import com.privito.sdk.nativead.NativeAdView;

public class ViewImpressionTracker implements ViewVisibilityTracker.Listener {
    @NonNull
    private final Runnable impressionCheck;
    @NonNull
    private final ViewVisibilityTracker visibilityTracker;
    @NonNull
    private final Handler handler;

    @Nullable
    private View pollingView;
    /**
     * Uptime at which the current visible stretch began; 0 means no stretch is being timed.
     */
    private long startTimeMillis;

    @Nullable
    public static ViewImpressionTracker from(@NonNull View view, @NonNull Listener listener,
                                             @NonNull ImpressionOptions impressionOptions, @NonNull VisibilityChecker checker) {
        // Null when the view has no root or its observer isn't alive; in that case no impression
        // tracker is made.
        final ViewVisibilityTracker tracker = ViewVisibilityTracker.from(view, impressionOptions, checker);
        // The ImpressionOptions is passed where VisibilityOptions is expected, so its viewable
        // percent also sets the visibility threshold.
        return (tracker == null) ? null
                : new ViewImpressionTracker(listener, impressionOptions, tracker, new Handler(Looper.getMainLooper()));
    }

    private ViewImpressionTracker(@NonNull final Listener listener, @NonNull final ImpressionOptions impressionOptions,
                                  @NonNull final ViewVisibilityTracker visibilityTracker, @NonNull final Handler handler) {
        this.visibilityTracker = visibilityTracker;
        this.handler = handler;
        this.impressionCheck = new Runnable() {
            @Override
            public void run() {
                final View view = visibilityTracker.getView();
                // The tracked view has been garbage-collected, so tracking ends without an
                // impression.
                if (view == null) {
                    destroy();
                } else if (isImpressionTimeReached()) {
                    // Tracking ends before recording, so a later visible event can't start a
                    // fresh timer and repeat this impression.
                    destroy();
                    listener.recordImpression(view);
                } else {
                    // Example: with minVisibleDurationMillis 1000 and visibility starting at
                    // uptime 5000, the checks at about 5250, 5500 and 5750 repost, and the one at
                    // about 6000 records.
                    handler.postDelayed(impressionCheck, 250L);
                }
            }

            private boolean isImpressionTimeReached() {
                return SystemClock.uptimeMillis() - startTimeMillis >= impressionOptions.minVisibleDurationMillis;
            }
        };
        visibilityTracker.setListener(this);
    }

    public void destroy() {
        // Stops pre-draw listening and pending checks for good, then clears the timer state.
        visibilityTracker.destroy();
        resetTracking();
    }

    @Override
    public void onViewVisible(@NonNull View view) {
        // The visibility tracker reports visible after every check, so repeat reports for the same
        // view are ignored to keep the original start time; only a new stretch after a reset
        // restarts the clock.
        if (!view.equals(pollingView)) {
            pollingView = view;
            startTimeMillis = SystemClock.uptimeMillis();
            handler.postDelayed(impressionCheck, 250L);
        }
    }

    @Override
    public void onViewInvisible(@NonNull View view) {
        // Any invisible report discards the elapsed time, so the duration must be met in one
        // continuous stretch.
        resetTracking();
    }

    private void resetTracking() {
        handler.removeCallbacks(impressionCheck);
        pollingView = null;
        startTimeMillis = 0L;
    }

    public void dump(@NonNull Printer pw, @NonNull String prefix) {
        final int hash = System.identityHashCode(this);
        pw.println(prefix + "ViewImpressionTracker(" + toString() + ") {" + Integer.toHexString(hash) + "}");
        pw.println(prefix + "  pollingView:");
        if (pollingView instanceof NativeAdView) {
            ((NativeAdView) pollingView).dump(pw, prefix + "    ");
        } else {
            pw.println(prefix + "    " + pollingView);
        }
        visibilityTracker.dump(pw, prefix + "  ");
    }

    @NonNull
    @Override
    public String toString() {
        // The value is uptime, not wall time, shown as elapsed minutes and seconds since boot.
        return "startTimeMillis:" + (startTimeMillis == 0L ? "empty" : DateUtils.formatElapsedTime(startTimeMillis / 1000));
    }

    public interface Listener {
        void recordImpression(@NonNull View view);
    }
}
