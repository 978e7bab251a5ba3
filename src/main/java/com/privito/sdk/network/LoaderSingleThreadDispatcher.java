/*
 * Runs loads one at a time through a single Loader, which is created on first use, and queues
 * requests that arrive while a load is running. Each dispatched request is wrapped in a callback
 * that first forwards the outcome to the caller's callback and then starts the next queued
 * request. This gives first-in, first-out order. Loader clears its loading flag before it calls
 * back, so the next load is accepted. Loader.load needs a Looper on the calling thread, and queued
 * requests start from inside callbacks on that same looper thread.
 */
package com.privito.sdk.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

public class LoaderSingleThreadDispatcher {

    //region Fields
    @NonNull
    private final String threadName;
    /**
     * Requests are added at the tail and taken from the head.
     */
    @NonNull
    private final Deque<QueuedRequest> queue = new ArrayDeque<>();

    /**
     * Every access goes through getLoader from a synchronized method, so only one Loader is
     * created per dispatcher.
     */
    @Nullable
    private Loader loader;
    //endregion

    public LoaderSingleThreadDispatcher(@NonNull final String threadName) {
        this.threadName = threadName;
    }

    //region API

    public synchronized void enqueue(@NonNull final Loader.Loadable loadable,
                                     @NonNull final Loader.Callback callback) {
        final QueuedRequest queuedRequest = new QueuedRequest(loadable, callback);
        // A request made while a load is running waits in the queue; otherwise it starts at once.
        if (getLoader().isLoading()) {
            queue.add(queuedRequest);
        } else {
            dispatch(queuedRequest);
        }
    }
    //endregion

    public synchronized void release() {
        // The queue is cleared first, so the callback of the cancelled load finds nothing to start
        // next.
        queue.clear();
        getLoader().release();
    }

    public synchronized void cancel() {
        // Clearing before cancelling means the onLoadCanceled wrapper's dispatchNext finds an
        // empty queue and stops the chain.
        queue.clear();
        getLoader().cancel();
    }

    //region Internal

    private synchronized void dispatchNext() {
        if (!queue.isEmpty()) {
            // pollFirst cannot return null here because the queue was checked as non-empty under
            // the same lock.
            dispatch(queue.pollFirst());
        }
    }

    private void dispatch(@NonNull final QueuedRequest request) {
        // Each outcome calls the caller's callback before dispatchNext, so a request enqueued from
        // inside that callback is queued behind those already waiting.
        getLoader().load(request.loadable, new Loader.Callback() {
            @Override
            public void onLoadCompleted(@NonNull final Loader.Loadable loadable) {
                request.callback.onLoadCompleted(loadable);
                dispatchNext();
            }

            @Override
            public void onLoadCanceled(@NonNull final Loader.Loadable loadable) {
                request.callback.onLoadCanceled(loadable);
                dispatchNext();
            }

            @Override
            public void onLoadError(@NonNull final Loader.Loadable loadable, @NonNull final IOException error) {
                request.callback.onLoadError(loadable, error);
                dispatchNext();
            }
        });
    }

    @NonNull
    private Loader getLoader() {
        if (loader == null) {
            loader = new Loader(threadName);
        }
        return loader;
    }

    private static final class QueuedRequest {
        @NonNull
        private final Loader.Loadable loadable;
        @NonNull
        private final Loader.Callback callback;

        private QueuedRequest(@NonNull final Loader.Loadable loadable,
                              @NonNull final Loader.Callback callback) {
            this.loadable = loadable;
            this.callback = callback;
        }
    }
    //endregion
}
