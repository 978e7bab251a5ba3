/*
 * Base Loadable that runs a fixed list of Runnables in order and checks the cancel flag between
 * tasks.
 */
package com.privito.sdk.insights;

import android.support.annotation.NonNull;

import com.privito.sdk.network.Loader;

import java.io.IOException;
import java.util.List;

abstract class TaskLoadable implements Loader.Loadable {

    /**
     * volatile so a cancelLoad from another thread is seen by the running load loop.
     */
    private volatile boolean cancelled;

    @Override
    public void cancelLoad() {
        cancelled = true;
    }

    @Override
    public boolean isLoadCanceled() {
        return cancelled;
    }

    @Override
    public void load() throws IOException, InterruptedException {
        for (Runnable task : getTasks()) {
            // Cancellation takes effect only between tasks; a running task finishes.
            if (cancelled) {
                break;
            }
            task.run();
        }
    }

    @NonNull
    abstract List<Runnable> getTasks();
}
