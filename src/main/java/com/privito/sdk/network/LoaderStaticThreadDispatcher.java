/*
 * Starts loads keyed by a string and drops any request whose key is empty or already in flight.
 * The key map is static, so this check covers every dispatcher instance. Each accepted request
 * gets its own Loader running on this instance's cached thread pool, so loads with different keys
 * can run in parallel. TaggedCallback removes the key before forwarding the outcome, which lets
 * the same key be enqueued again, even from inside the caller's callback.
 */
package com.privito.sdk.network;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

@Keep
public class LoaderStaticThreadDispatcher {

    //region Fields
    @NonNull
    private final static Map<String, Loader> REQUESTS = new ConcurrentHashMap<>();

    @NonNull
    private final ExecutorService executorService;
    //endregion

    public LoaderStaticThreadDispatcher(@NonNull final String threadName) {
        // The cached pool reuses idle threads and makes new ones on demand, one per concurrent
        // load.
        executorService = Executors.newCachedThreadPool(new CountingThreadFactory(threadName));
    }

    //region API

    public void enqueue(@NonNull final String key,
                        @NonNull final Loader.Loadable loadable,
                        @NonNull final Loader.Callback callback) {
        // An empty key, or a key already in flight, drops the request with no callback. The lock
        // is the shared map's, as the map is shared by all instances.
        synchronized (REQUESTS) {
            if (!TextUtils.isEmpty(key) && !REQUESTS.containsKey(key)) {
                // A Loader runs only one load at a time, so a fresh one per key is what allows
                // keys to load in parallel.
                final Loader loader = new Loader(executorService);
                REQUESTS.put(key, loader);
                // Callbacks are delivered on the Looper of the thread calling enqueue.
                loader.load(loadable, new TaggedCallback(key, callback));
            }
        }
    }

    //endregion

    //region Internal

    private static class TaggedCallback implements Loader.Callback {

        @NonNull
        private final String key;
        @NonNull
        private final Loader.Callback callback;

        private TaggedCallback(@NonNull final String key, @NonNull final Loader.Callback callback) {
            this.key = key;
            this.callback = callback;
        }

        @Override
        public void onLoadCompleted(@NonNull final Loader.Loadable loadable) {
            // The key is removed before the caller is told, so a callback that re-enqueues the
            // same key is accepted; the concurrent map allows this removal outside the lock.
            REQUESTS.remove(key);
            callback.onLoadCompleted(loadable);
        }

        @Override
        public void onLoadCanceled(@NonNull final Loader.Loadable loadable) {
            REQUESTS.remove(key);
            callback.onLoadCanceled(loadable);
        }

        @Override
        public void onLoadError(@NonNull final Loader.Loadable loadable, @NonNull final IOException error) {
            REQUESTS.remove(key);
            callback.onLoadError(loadable, error);
        }
    }

    private static class CountingThreadFactory implements ThreadFactory {

        /**
         * The counter is per factory, so two dispatchers given the same name produce the same
         * thread names.
         */
        @NonNull
        private final AtomicInteger counter = new AtomicInteger(0);
        @NonNull
        private final String threadName;

        private CountingThreadFactory(@NonNull final String threadName) {
            this.threadName = threadName;
        }

        @Override
        public Thread newThread(@NonNull final Runnable runnable) {
            // With threadName "img", the threads are named img_0, img_1 and so on.
            return new Thread(runnable, threadName + '_' + counter.getAndIncrement());
        }
    }

    //endregion
}
