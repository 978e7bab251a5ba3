/*
 * Runs signal uploads one at a time through a single Loader. If the loader is idle, a signal
 * starts its own UploadLoadable; otherwise it waits in pending. Each finished run, whether it
 * completes, is canceled or fails, pulls the next waiting signal. flush runs the shared JobList on
 * the same loader. Builder connects the loader, JobList and per-signal factory to one HttpClient,
 * encoder factory and SignalsStorage, and takes unset values from InsightsConfig.
 */
package com.privito.sdk.insights;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.network.Loader;
import com.privito.sdk.network.http.HttpClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

/*package*/ class SignalDispatcher {

    /**
     * FIFO of signals that arrived while the loader was busy; guarded by this object's lock.
     */
    @NonNull
    private final Deque<Signal> pending;
    @NonNull
    private final Loader loader;
    /**
     * One instance, reused by every flush.
     */
    @NonNull
    private final JobList periodicLoadable;
    @NonNull
    private final SignalDispatcher.LoadableFactory loadableFactory;

    private SignalDispatcher(@NonNull Loader loader,
                             @NonNull JobList periodicLoadable,
                             @NonNull SignalDispatcher.LoadableFactory lifecycleLoadableFactory) {
        pending = new ArrayDeque<>();
        this.loader = loader;
        this.periodicLoadable = periodicLoadable;
        loadableFactory = lifecycleLoadableFactory;
    }

    /*package*/ void flush(@Nullable final Insights.Callback callback) {
        // A flush runs the JobList. Whatever the outcome, it either reports to the callback or
        // starts draining queued signals, never both. A flush while a run is going is left to that
        // run, whose ScheduleJob arms the next one, so the callback is told at once.
        if (loader.isLoading()) {
            // The callback is told at once, before the running load finishes.
            if (callback != null) {
                callback.onDone();
            }
            return;
        }
        // All three outcomes behave the same, so a failed or canceled run still drains the queue
        // or notifies.
        loader.startLoading(periodicLoadable, new Loader.Callback() {

            @Override
            public void onLoadCompleted(@NonNull Loader.Loadable loadable) {
                if (callback != null) {
                    callback.onDone();
                } else {
                    sendNext();
                }
            }

            @Override
            public void onLoadCanceled(@NonNull Loader.Loadable loadable) {
                if (callback != null) {
                    callback.onDone();
                } else {
                    sendNext();
                }
            }

            @Override
            public void onLoadError(@NonNull Loader.Loadable loadable, @NonNull IOException e) {
                if (callback != null) {
                    callback.onDone();
                } else {
                    sendNext();
                }
            }
        });
    }

    /*package*/ void send(@NonNull final Signal signal) {
        // A signal that comes while a run is going waits for sendNext().
        if (loader.isLoading()) {
            // Shares the monitor with sendNext so adds and polls do not interleave.
            synchronized (this) {
                pending.addLast(signal);
            }
            return;
        }
        // Each signal gets a new UploadLoadable; the queue moves on whatever the outcome, so one
        // failed upload does not hold back later signals.
        loader.startLoading(loadableFactory.create(signal), new Loader.Callback() {
            @Override
            public void onLoadCompleted(@NonNull Loader.Loadable loadable) {
                sendNext();
            }

            @Override
            public void onLoadCanceled(@NonNull Loader.Loadable loadable) {
                sendNext();
            }

            @Override
            public void onLoadError(@NonNull Loader.Loadable loadable, @NonNull IOException e) {
                sendNext();
            }

        });
    }

    /**
     * Takes one signal per finished run. If the loader is busy again, send puts it back at the
     * tail; example: pending [a, b] gives a started, b waiting. The lock is reentrant, so send's
     * synchronized block does not block here.
     */
    private synchronized void sendNext() {
        if (!pending.isEmpty()) {
            send(pending.pollFirst());
        }
    }

    /**
     * Keeps the shared dependencies, so each UploadLoadable uses the same client, storage and
     * handler as the JobList.
     */
    private static final class LoadableFactory {
        @NonNull
        private final Context context;
        @NonNull
        private final String endpoint;
        @NonNull
        private final HttpClient httpClient;
        @NonNull
        private final EncoderFactory encoderFactory;
        @NonNull
        private final SignalsStorage signalsStorage;
        @NonNull
        private final Handler handler;

        private LoadableFactory(@NonNull Context context,
                                @NonNull String endpoint,
                                @NonNull HttpClient httpClient,
                                @NonNull EncoderFactory encoderFactory,
                                @NonNull SignalsStorage signalsStorage,
                                @NonNull Handler handler) {
            this.context = context;
            this.endpoint = endpoint;
            this.httpClient = httpClient;
            this.encoderFactory = encoderFactory;
            this.signalsStorage = signalsStorage;
            this.handler = handler;
        }

        @NonNull
        UploadLoadable create(@NonNull Signal signal) {
            return new UploadLoadable(context, signal, endpoint, httpClient, encoderFactory, signalsStorage, handler);
        }
    }

    /*package*/ static class Builder {
        @Nullable
        private InsightsConfig config;
        @Nullable
        private String threadName;
        @Nullable
        private String endpoint;
        @Nullable
        private Integer timeout;
        @Nullable
        private File cacheFile;
        @Nullable
        private Loader loader;
        @Nullable
        private Handler handler;
        @Nullable
        private JobList periodicLoadable;
        @Nullable
        private SignalDispatcher.LoadableFactory loadableFactory;

        @NonNull
        /*package*/ SignalDispatcher.Builder setConfig(@Nullable InsightsConfig config) {
            this.config = config;
            return this;
        }

        @NonNull
        SignalDispatcher build(@NonNull Context context) {
            // A null config means default settings.
            if (config == null) {
                config = new InsightsConfig.Builder().build();
            }
            if (threadName == null) {
                threadName = config.threadName;
            }
            if (endpoint == null) {
                endpoint = config.endpoint;
            }
            if (cacheFile == null) {
                cacheFile = config.cacheFile;
            }
            if (timeout == null) {
                timeout = config.connectionTimeout;
            }

            // Created on each build and shared by the JobList and the factory below, so both read
            // and write the same storage.
            final EncoderFactory encoderFactory = new RsaEncryptorFactory();
            final SignalsStorage signalsStorage = new SignalsStorage(context, cacheFile);
            final HttpClient httpClient = new HttpClient(timeout);
            if (handler == null) {
                // Work posted to this handler runs on the main thread.
                handler = new Handler(Looper.getMainLooper());
            }
            if (loader == null) {
                loader = new Loader(threadName);
            }
            if (periodicLoadable == null) {
                periodicLoadable = new JobList(context, endpoint, httpClient, encoderFactory, signalsStorage, handler);
            }
            if (loadableFactory == null) {
                loadableFactory = new SignalDispatcher.LoadableFactory(context, endpoint, httpClient, encoderFactory,
                        signalsStorage, handler);
            }
            return new SignalDispatcher(loader, periodicLoadable, loadableFactory);
        }
    }
}
