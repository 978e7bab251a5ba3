/*
 * One-shot timeout: schedule posts this runnable on the given Handler, and when it runs it reports
 * onTimeout once until the next schedule call resets fired; cancel removes a pending post.
 */
package com.privito.sdk.banner;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

class DelayedTask implements Runnable {

    @NonNull
    private final Handler         handler;
    @NonNull
    private final Callback        listener;
    @VisibleForTesting
    boolean       fired;

    DelayedTask(@NonNull Handler handler, @NonNull Callback listener) {
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Removing other pending copies first means a task scheduled twice still reports only
        // once.
        handler.removeCallbacks(this);
        if (!fired) {
            fired = true;
            listener.onTimeout();
        }
    }

    void schedule(long delayMillis) {
        // A zero or negative delay posts nothing and leaves fired unchanged, so no timeout is
        // reported.
        if (delayMillis > 0) {
            fired = false;
            handler.postDelayed(this, delayMillis);
        }
    }

    void cancel() {
        handler.removeCallbacks(this);
    }

    interface Callback {
        void onTimeout();
    }

}
