/*
 * Bounded buffer of pending log events, handed out in batches of at most sendBatchSize. The
 * builder sizes the queue at batch size times a multiplier, 10 by default. When rebuilt from an
 * existing queue it reuses that queue if the batch size is unchanged, or otherwise copies the
 * pending events into a new queue of the new capacity. Offers and drains synchronize on the
 * instance, while the readiness check reads the size without the lock.
 */
package com.privito.sdk.logger;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

class LogEventQueue {
    @NonNull
    @VisibleForTesting
    final BlockingQueue<LogEvent> events;
    private final int sendBatchSize;

    @VisibleForTesting
    LogEventQueue(
            @NonNull BlockingQueue<LogEvent> pendingEvents,
            int sendBatchSize
    ) {
        this.events = pendingEvents;
        this.sendBatchSize = sendBatchSize;
    }

    @NonNull
    synchronized List<LogEvent> drainBatch() {
        List<LogEvent> pendingEvents = new LinkedList<>();
        // Removes up to one batch in FIFO order; an empty queue yields an empty list, not null.
        events.drainTo(pendingEvents, sendBatchSize);
        return pendingEvents;
    }

    synchronized boolean offer(
            @NonNull LogEvent event
    ) {
        // Never blocks: when the queue is at capacity the event is rejected and false is returned.
        return events.offer(event);
    }

    boolean isBatchReady() {
        // Also true when more than a batch is waiting; LogEventsService's flush loop uses it to
        // decide whether to send again.
        return events.size() >= sendBatchSize;
    }

    @NonNull
    LogEventQueueBuilder toBuilder() {
        return new LogEventQueueBuilder(this);
    }

    static class LogEventQueueBuilder {
        @Nullable
        private BlockingQueue<LogEvent> queue;
        @Nullable
        private Integer sendBatchSize;
        @Nullable
        private Integer queueMultiplier;
        /**
         * Batch size of the queue this builder was created from. It stays 0 for a fresh builder,
         * where it is never read because queue is null.
         */
        private int originalBatchSize;

        LogEventQueueBuilder() {
        }

        LogEventQueueBuilder(
                @NonNull LogEventQueue original
        ) {
            // Captured so createQueue can tell whether the capacity must change.
            this.originalBatchSize = original.sendBatchSize;
            this.queue = original.events;
        }

        @NonNull
        LogEventQueueBuilder setSendBatchSize(
                @NonNull Integer sendBatchSize
        ) {
            this.sendBatchSize = sendBatchSize;
            return this;
        }

        @NonNull
        LogEventQueue build() {
            if (sendBatchSize == null) {
                // The batch size is required and has no default.
                throw new IllegalArgumentException("batchSize should be set!");
            }
            if (queueMultiplier == null) {
                queueMultiplier = 10;
            }
            // Example: a batch size of 20 with the default multiplier gives a capacity of 200
            // events.
            int queueSize = sendBatchSize * queueMultiplier;
            return new LogEventQueue(createQueue(queueSize, sendBatchSize), sendBatchSize);
        }

        private BlockingQueue<LogEvent> createQueue(int size, int newBatchSize) {
            BlockingQueue<LogEvent> result;
            if (queue == null) {
                result = new LinkedBlockingQueue<>(size);
            } else {
                // A changed batch size means a different capacity, so a new queue is built and up
                // to size pending events are moved over in order. For example, going from 20 to 5
                // gives capacity 50, and any events beyond the first 50 stay in the old queue.
                if (originalBatchSize != newBatchSize) {
                    result = new LinkedBlockingQueue<>(size);
                    queue.drainTo(result, size);
                } else {
                    // The same batch size keeps the same queue object, with its pending events and
                    // capacity.
                    result = queue;
                }
            }
            return result;
        }
    }
}
