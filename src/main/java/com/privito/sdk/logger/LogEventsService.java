/*
 * Buffers log events and uploads them in the background. submit adds an event to the bounded queue
 * and, if no flush is scheduled or the last one has finished, schedules a FlushTask to run after
 * sendIntervalMillis on the executor. That task posts batches through LogEventSender until less
 * than a full batch remains. The builder can rebuild a service from an existing one, keeping its
 * queue, executor and pending flush so that buffered events carry over.
 */
package com.privito.sdk.logger;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.privito.sdk.network.http.HttpClient;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class LogEventsService {
    @NonNull
    private final LogEventSender sender;
    @NonNull
    private final LogEventQueue queue;
    @NonNull
    private final ScheduledExecutorService executor;
    private final long sendIntervalMillis;
    /**
     * Carried over on rebuild, so a flush already scheduled by the previous service prevents a new
     * schedule until it is done.
     */
    @Nullable
    private ScheduledFuture pendingFlush;

    @VisibleForTesting
    LogEventsService(
            @NonNull LogEventSender sender,
            @NonNull LogEventQueue queue,
            @NonNull ScheduledExecutorService executor,
            @Nullable ScheduledFuture pendingFlush,
            long sendIntervalMillis
    ) {
        this.queue = queue;
        this.sender = sender;
        this.executor = executor;
        this.pendingFlush = pendingFlush;
        this.sendIntervalMillis = sendIntervalMillis;
    }

    /**
     * Synchronized so that checking pendingFlush and scheduling its replacement happen as one
     * step; without it, two threads could both see a finished flush and schedule two.
     */
    synchronized void submit(
            @NonNull LogEvent event
    ) {
        // The offer result is ignored: when the queue is full the event is dropped, but a flush is
        // still scheduled if none is pending.
        queue.offer(event);
        if (pendingFlush == null || pendingFlush.isDone()) {
            pendingFlush = executor.schedule(new FlushTask(), sendIntervalMillis, TimeUnit.MILLISECONDS);
        }
    }

    @NonNull
    LogEventsServiceBuilder toBuilder() {
        return new LogEventsServiceBuilder(this);
    }

    static class LogEventsServiceBuilder {
        @Nullable
        private String endpoint;
        @Nullable
        private LogEventQueue.LogEventQueueBuilder queueBuilder;
        @Nullable
        private Integer sendBatchSize;
        @Nullable
        private Long sendIntervalMillis;
        @Nullable
        private ScheduledExecutorService executor;
        @Nullable
        private ScheduledFuture pendingFlush;

        LogEventsServiceBuilder() {
        }

        LogEventsServiceBuilder(
                @NonNull LogEventsService original
        ) {
            // Only the queue state, executor and pending flush carry over; the endpoint, batch
            // size and interval must be set again or build throws.
            this.queueBuilder = original.queue.toBuilder();
            this.executor = original.executor;
            this.pendingFlush = original.pendingFlush;
        }

        @NonNull
        LogEventsServiceBuilder setEndpoint(
                @Nullable String endpoint
        ) {
            this.endpoint = endpoint;
            return this;
        }

        @NonNull
        LogEventsServiceBuilder setSendBatchSize(
                @Nullable Integer sendBatchSize
        ) {
            this.sendBatchSize = sendBatchSize;
            return this;
        }

        @NonNull
        LogEventsServiceBuilder setSendIntervalMillis(
                @Nullable Long sendIntervalMillis
        ) {
            this.sendIntervalMillis = sendIntervalMillis;
            return this;
        }

        @NonNull
        LogEventsService build() {
            // All three settings are required, and an empty or null endpoint counts as missing.
            if (TextUtils.isEmpty(endpoint) || sendBatchSize == null || sendIntervalMillis == null) {
                throw new IllegalArgumentException("endpoint, batchSize and sendInterval should be set!");
            }
            // Each build creates its own HttpClient, so the sender is not shared with the previous
            // service.
            LogEventSender sender = new LogEventSender(new HttpClient(), endpoint);
            queueBuilder = queueBuilder == null ? new LogEventQueue.LogEventQueueBuilder() : queueBuilder;
            queueBuilder = queueBuilder.setSendBatchSize(sendBatchSize);
            // A rebuilt service keeps the original executor, so its flushes stay on that one
            // thread and no extra thread is started; only a fresh builder creates a new
            // single-thread scheduler.
            executor = executor == null ? Executors.newSingleThreadScheduledExecutor() : executor;
            return new LogEventsService(
                    sender,
                    queueBuilder.build(),
                    executor,
                    pendingFlush,
                    sendIntervalMillis
            );
        }
    }

    /**
     * An inner class, so each task drains the queue and uses the sender of the service that
     * scheduled it.
     */
    class FlushTask implements Runnable {

        @Override
        public void run() {
            // Always sends at least once, even a partial batch. With a batch size of 10 and 25
            // events queued, it sends 10, then 10, and stops with 5 left, which stay queued.
            do {
                sender.send(queue.drainBatch());
            } while (queue.isBatchReady());
        }
    }
}
