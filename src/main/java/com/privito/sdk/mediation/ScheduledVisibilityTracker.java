/*
 * Tracks visibility by polling instead of draw callbacks. Adding a view starts a single-thread
 * executor that runs a ScheduledNotifier every 100 ms, and the notifier stops polling once no
 * views are left. The running flag and scheduledTask together record whether a poll is active, so
 * repeated startTracking calls don't stack schedules. Polls, and so listener callbacks, run on the
 * executor thread, not the UI thread.
 */
package com.privito.sdk.mediation;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ScheduledVisibilityTracker extends VisibilityTracker {
    @NonNull
    private final ScheduledExecutorService executor;
    @NonNull
    private final AtomicBoolean running;
    @NonNull
    private final Runnable checkTask;
    @Nullable
    private ScheduledFuture<?> scheduledTask;

    public ScheduledVisibilityTracker() {
        // With one thread, polling runs never overlap.
        executor = Executors.newScheduledThreadPool(1);
        running = new AtomicBoolean(false);
        checkTask = new ScheduledNotifier();
    }

    @Override
    public void destroy() {
        stopPolling();
        // Shutdown lets a run already in progress finish but accepts no new tasks.
        executor.shutdown();
        super.destroy();
    }

    @Override
    protected void startTracking(@NonNull View view) {
        startPolling();
    }

    private synchronized void startPolling() {
        // The first run starts immediately, then each later one starts 100 ms after the previous
        // one finishes; the compare-and-set ensures only one caller schedules.
        if (!running.get() && running.compareAndSet(false, true)) {
            scheduledTask = executor.scheduleWithFixedDelay(checkTask, 0L, 100L, TimeUnit.MILLISECONDS);
        }
    }

    private synchronized void stopPolling() {
        if (running.get() && running.compareAndSet(true, false) && scheduledTask != null) {
            // cancel(true) interrupts a run in progress; since the flag is already false, the next
            // startTracking schedules again.
            scheduledTask.cancel(true);
        }
    }

    private class ScheduledNotifier extends VisibilityNotifier {

        @Override
        public void run() {
            super.run();
            // Nothing left to watch, so stop polling until a view is added again.
            if (trackedViews.isEmpty()) {
                stopPolling();
            }
        }
    }
}
