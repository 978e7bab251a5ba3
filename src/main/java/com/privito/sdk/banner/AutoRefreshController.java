/*
 * Schedules a one-shot banner refresh on a Handler while auto refresh is enabled, the host has
 * started and it is not paused. onStart, onResume, onPause and setEnabled each change a flag and
 * then call updateSchedule. updateSchedule posts a RefreshRunnable only when the combined state
 * turns from stopped to running, and removes it when the state turns back. When the runnable fires
 * it calls the listener captured at posting time and clears running. The next refresh is therefore
 * posted only when a later updateSchedule call finds the state running again.
 */
package com.privito.sdk.banner;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.privito.sdk.logger.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

class AutoRefreshController {

    interface RefreshListener {

        void onRefresh();
    }


    // FIELDS --------------------------------------------------------------------------------------

    @NonNull
    private final Handler handler;
    @Nullable
    private volatile RefreshListener listener;
    @Nullable
    private volatile Runnable refreshTask;

    /**
     * -1 means unset; getEffectiveInterval then substitutes 30000 ms, as it does for 0 or any
     * negative value.
     */
    private int refreshIntervalMillis = -1;

    private boolean started;
    private boolean paused;

    /**
     * Starts true, so a fresh controller begins refreshing as soon as onStart is called.
     */
    private AtomicBoolean enabled = new AtomicBoolean(true);
    /**
     * Tracks whether a refresh is posted; updateSchedule acts only when the computed state differs
     * from it, so repeated calls with an unchanged state neither repost nor restart the delay.
     */
    private AtomicBoolean running = new AtomicBoolean(false);


    // INIT ----------------------------------------------------------------------------------------

    AutoRefreshController() {
        // The no-argument Handler binds to the Looper of the constructing thread, so refresh
        // callbacks run on that thread.
        this.handler = new Handler();
    }


    // PUBLIC METHODS ------------------------------------------------------------------------------

    synchronized void setListener(@Nullable RefreshListener listener) {
        this.listener = listener;
    }

    private int getEffectiveInterval() {
        if (refreshIntervalMillis > 0) {
            return refreshIntervalMillis;
        }
        return 30000;
    }

    void setRefreshInterval(int refreshIntervalMillis) {
        this.refreshIntervalMillis = refreshIntervalMillis;
    }

    void setEnabled(boolean enable) {
        enabled.set(enable);
        updateSchedule();
    }

    boolean isEnabled() {
        return enabled.get();
    }

    @UiThread
    void onStart() {
        started = true;
        updateSchedule();
    }

    @UiThread
    void onResume() {
        paused = false;
        updateSchedule();
    }

    @UiThread
    void onPause() {
        paused = true;
        updateSchedule();
    }

    void updateSchedule() {
        synchronized (this) {
            // The state flags are read under the lock, so a change made on another thread is
            // applied in order.
            boolean newRunning = enabled.get() &&
                             started &&
                             !paused &&
                             getEffectiveInterval() > 0;
            if (newRunning != running.get()) {
                running.set(newRunning);

                if (newRunning) {
                    // Removing the earlier task before posting keeps at most one refresh pending;
                    // the listener is captured now, so a later setListener only affects the next
                    // posting.
                    handler.removeCallbacks(refreshTask);
                    refreshTask = new RefreshRunnable(listener);
                    handler.postDelayed(refreshTask, getEffectiveInterval());
                    Logger.debug("Auto refresh for banner is enabled: " + getEffectiveInterval() + "ms");
                } else {
                    handler.removeCallbacks(refreshTask);
                    Logger.warn("Auto refresh for banner is disabled");
                }
            }
        }
    }


    // INNER CLASSES -------------------------------------------------------------------------------

    private final class RefreshRunnable implements Runnable {

        @Nullable
        private final RefreshListener listener;

        private RefreshRunnable(@Nullable RefreshListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            // If running was switched off before this ran, the callback is skipped; otherwise
            // running is cleared afterwards and nothing is reposted here.
            handler.removeCallbacks(this);
            if (running.get()) {
                if (listener != null) {
                    listener.onRefresh();
                }
                running.set(false);
            }
        }
    }

}
