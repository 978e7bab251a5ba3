/*
 * Decides when a loaded interstitial is shown from three flags and a server delay. Callers set
 * showRequested and delayed before loading; showIfReady, called after a load, either notifies the
 * listener at once or posts a runnable after the delay in seconds. That runnable notifies only if
 * the banner is still ready when it runs, and cancelDelayedShow drops a pending run. All posting
 * goes through one handler, by default on the main looper.
 */
package com.privito.sdk.interstitial;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;

class ShowController {

    @NonNull
    private final Handler handler;

    @NonNull
    private final DelayedShowRunnable runnable;

    private volatile boolean bannerReady;
    private volatile boolean showRequested;
    private volatile boolean delayed;
    private volatile int delayIntervalSec;

    @Nullable
    private ShowListener listener;

    @UiThread
    ShowController() {
        this(new Handler(Looper.getMainLooper()));
    }

    @VisibleForTesting
    ShowController(@NonNull Handler handler) {
        this.handler = handler;
        this.runnable = new DelayedShowRunnable();
    }

    @UiThread
    synchronized void setShowRequested(boolean showRequested) {
        this.showRequested = showRequested;
    }

    @UiThread
    synchronized void setDelayed(boolean delayed) {
        this.delayed = delayed;
    }

    @UiThread
    synchronized void setDelayIntervalSec(int delayIntervalSec) {
        // Negative server values become 0, so -3 posts with no delay.
        this.delayIntervalSec = Math.max(0, delayIntervalSec);
    }

    @UiThread
    synchronized void setBannerReady(boolean bannerReady) {
        this.bannerReady = bannerReady;
    }

    @UiThread
    void setListener(@Nullable ShowListener listener) {
        this.listener = listener;
    }

    synchronized void showIfReady() {
        // bannerReady is not checked here because the only shown caller marks it ready just
        // before.
        if(showRequested) {
            if(delayed) {
                // Seconds become milliseconds in long arithmetic, so 30 becomes 30000 ms without
                // int overflow.
                handler.postDelayed(runnable, delayIntervalSec * 1000L);
            } else {
                notifyShow();
            }
        }
    }

    @UiThread
    void cancelDelayedShow() {
        handler.removeCallbacks(runnable);
    }

    private void notifyShow() {
        if (listener != null) {
            listener.onShowTriggered();
        }
    }

    private class DelayedShowRunnable implements Runnable {
        @Override
        public void run() {
            if (bannerReady) {
                notifyShow();
                // Removes other queued copies of this runnable, so several loads that each posted
                // it lead to one show.
                handler.removeCallbacks(this);
            }
        }
    }

    interface ShowListener {
        void onShowTriggered();
    }

}
