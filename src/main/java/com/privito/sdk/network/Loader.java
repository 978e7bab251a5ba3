package com.privito.sdk.network;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.privito.sdk.logger.Logger;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs one Loadable at a time on an executor and posts its outcome to a Looper. loading and task
 * are cleared on that looper thread when the result message is handled, not when load() returns.
 */
public class Loader {
    //region Callbacks

    @Keep
    public interface Loadable {

        /**
         * Cancels the load.
         * <p>
         * Loadable implementations should ensure that a currently in progress {@link #load()} call
         * will exit reasonably quickly after this method is called. However, the call to
         * {@link #load()} is not required to exit immediately, and the {@link Callback} for the
         * canceled Loadable may be called first.
         */
        void cancelLoad();

        /**
         * Whether the load has been canceled.
         *
         * @return Whether the load has been canceled.
         */
        boolean isLoadCanceled();

        /**
         * Performs the load, returning on completion or cancellation.
         * <p>
         * <p>Note: If this method throws an {@link InterruptedException} then it must clear any
         * interrupted state before returning.
         *
         * @throws IOException          If the input cannot be loaded.
         * @throws InterruptedException If the thread is interrupted during the operation. It must
         *                              clear any interrupted state before returning, else
         *                              subsequent loading operations on the same {@link Loadable}
         *                              may fail.
         */
        @WorkerThread
        void load() throws IOException, InterruptedException;
    }

    @Keep
    public interface Callback {

        /**
         * Invoked when a load has been completed.
         *
         * @param loadable The loadable whose load has been completed.
         */
        void onLoadCompleted(@NonNull Loadable loadable);

        /**
         * Invoked when a load has been canceled.
         *
         * @param loadable The loadable whose load has been canceled.
         */
        void onLoadCanceled(@NonNull Loadable loadable);

        /**
         * Invoked when a load has encountered an error.
         *
         * @param loadable The loadable whose load has encountered an error.
         * @param error    The load error.
         */
        void onLoadError(@NonNull Loadable loadable, @NonNull IOException error);

    }

    private interface LoadReleaseListener {
        void onRelease();
    }
    //endregion

    @NonNull
    private final ExecutorService executor;

    /**
     * True from loadOn until the result message is handled. A finished load whose message is still
     * queued counts as loading.
     */
    private boolean loading;
    @Nullable
    private LoadTask task;

    public Loader(@NonNull final String executorThreadName) {
        // A single-thread executor, so at most one worker thread exists for this Loader.
        this(Executors.newSingleThreadExecutor(new LoaderThreadFactory(executorThreadName)));
    }

    public Loader(@NonNull final ExecutorService executorService) {
        executor = executorService;
    }

    /**
     * Start loading a {@link Loader.Loadable}, delivering callbacks on the calling thread's looper.
     *
     * @param loadable The {@link Loadable} to load.
     * @param callback A callback to invoke for state change events.
     */
    public void load(@NonNull final Loadable loadable,
                     @NonNull final Callback callback) {
        final Looper myLooper = Looper.myLooper();
        // Callbacks need a looper, so calling this from a thread without one fails at once.
        if (myLooper == null) {
            throw new IllegalStateException();
        }
        loadOn(myLooper, loadable, callback);
    }

    /**
     * Same as {@link #load(Loadable, Callback)}.
     */
    public void startLoading(@NonNull final Loadable loadable,
                             @NonNull final Callback callback) {
        load(loadable, callback);
    }

    /**
     * Start loading a {@link Loader.Loadable}.
     *
     * @param loadable The {@link Loadable} to load.
     * @param callback A callback to invoke for state change events.
     */
    public void loadOn(@NonNull final Looper looper,
                       @NonNull final Loadable loadable,
                       @NonNull final Callback callback) {
        // A call while a load is in progress is dropped: the loadable never runs and its callback
        // is never invoked. Callers that need queuing must check isLoading first.
        if (!loading) {
            loading = true;
            task = new LoadTask(looper, loadable, callback, new LoadReleaseListener() {
                @Override
                public void onRelease() {
                    loading = false;
                    task = null;
                }
            });
            executor.submit(task);
        }
    }

    /**
     * Whether the loader is currently loading.
     *
     * @return Whether the loader is currently loading.
     */
    public boolean isLoading() {
        return loading;
    }

    /**
     * If the loader is currently loading, cancels the load. Else does nothing.
     */
    public void cancel() {
        if (loading && task != null) {
            // Only flags and interrupts the load. The callback still arrives through
            // handleMessage, as onLoadCanceled.
            task.quit();
        }
    }

    /**
     * Release the loader.
     * <p>
     * This method should be called when the loader is no longer needed.
     * <p>
     * The loader may be stuck waiting for a blocking operation on the loading thread at the point
     * at which release is called. Hence this method <b>may</b> return before the loader has been
     * fully released.
     */
    public void release() {
        if (loading) {
            cancel();
        }
        // shutdown does not interrupt a running task. The cancel above does that.
        executor.shutdown();
    }

    //region Internal

    @Keep
    private static final class LoadTask extends Handler implements Runnable {
        @NonNull
        private static final String TAG = "LoadTask";
        @NonNull
        private final Loadable loadable;
        @NonNull
        private final Loader.Callback callback;
        @Nullable
        private final LoadReleaseListener listener;

        /**
         * Written by the executor thread and read by quit on another thread. If quit runs before
         * this is set, only the cancel flag checked in run stops the load.
         */
        @Nullable
        private volatile Thread executorThread;

        public LoadTask(final Looper looper,
                        @NonNull final Loadable loadable,
                        @NonNull final Loader.Callback callback,
                        @Nullable final LoadReleaseListener listener) {
            super(looper);
            this.loadable = loadable;
            this.callback = callback;
            this.listener = listener;
        }

        public void quit() {
            loadable.cancelLoad();
            if (executorThread != null) {
                executorThread.interrupt();
            }
        }

        @Override
        public void run() {
            try {
                executorThread = Thread.currentThread();
                // A load canceled before the task started is skipped. MSG_FINISH is still sent and
                // is reported as canceled.
                if (!loadable.isLoadCanceled()) {
                    loadable.load();
                }
                sendEmptyMessage(MSG_FINISH);
            } catch (IOException e) {
                obtainMessage(MSG_IO_EXCEPTION, e).sendToTarget();
            } catch (InterruptedException e) {
                // The load was canceled.
                if (!loadable.isLoadCanceled()) {
                    // The exception ends up in the Future from submit. No message is posted, so no
                    // callback fires and loading stays true.
                    throw new IllegalStateException();
                }
                sendEmptyMessage(MSG_FINISH);
            } catch (Exception e) {
                // This should never happen, but handle it anyway.
                Logger.error("[" + TAG + "] Unexpected exception loading stream", e);
                // Wraps runtime exceptions so that callbacks only ever receive an IOException.
                obtainMessage(MSG_IO_EXCEPTION, new UnexpectedLoadException(e)).sendToTarget();
            } catch (Error e) {
                // We don't expect this to ever happen, but re-throw it if it does.
                Logger.error("[" + TAG + "] Unexpected error loading stream", e);
                // The Error is posted so it is rethrown on the looper thread, and it is also
                // rethrown here.
                obtainMessage(MSG_FATAL_ERROR, e).sendToTarget();
                throw e;
            }
        }

        @Override
        public void handleMessage(@NonNull final Message msg) {
            if (msg.what == MSG_FATAL_ERROR) {
                // Throws before onRelease, so the loader stays marked as loading.
                throw (Error) msg.obj;
            }

            // Releases before the callback so that a callback can start the next load right away.
            // The dispatchers depend on this.
            if (listener != null) {
                listener.onRelease();
            }

            // Cancellation wins over the message type. A load that completed or failed after
            // cancelLoad is reported as canceled.
            if (loadable.isLoadCanceled()) {
                callback.onLoadCanceled(loadable);
            } else {
                switch (msg.what) {
                    case MSG_FINISH:
                        callback.onLoadCompleted(loadable);
                        break;
                    case MSG_IO_EXCEPTION:
                        callback.onLoadError(loadable, (IOException) msg.obj);
                        break;
                    default:
                        throw new IllegalStateException("Unknown message [" + msg + "]");
                }
            }
        }

        private static final int MSG_FINISH = 0;
        private static final int MSG_IO_EXCEPTION = 1;
        private static final int MSG_FATAL_ERROR = 2;
    }

    private static class LoaderThreadFactory implements ThreadFactory {
        @NonNull
        private final String threadName;

        public LoaderThreadFactory(@NonNull final String threadName) {
            this.threadName = threadName;
        }

        @NonNull
        @Override
        public Thread newThread(@NonNull Runnable runnable) {
            return new Thread(runnable, threadName);
        }
    }
    //endregion

    /**
     * An unexpected exception was thrown during the load.
     */
    public static final class UnexpectedLoadException extends IOException {

        public UnexpectedLoadException(@NonNull final Exception cause) {
            // For example, a NullPointerException with message "x" gives "Unexpected
            // NullPointerException: x". A null message gives "...: null".
            super("Unexpected " + cause.getClass().getSimpleName() + ": " + cause.getMessage(), cause);
        }

    }
}
