/*
 * Remote sink that filters log calls by its own threshold. It turns each passing call into a
 * LogEvent with injected metadata, extras and any stack trace, and submits it to LogEventsService
 * for batched upload. Its builder creates the service on first use. When made from an existing
 * logger, the builder carries the service state and metadata injector forward, but the level,
 * endpoint, batch size and interval must be supplied on every build.
 */
package com.privito.sdk.logger;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

class RemoteLogger extends LeveledLogger {
    @NonNull
    private final LogEventsService service;
    @Nullable
    private final MetaInjector metaInjector;

    @VisibleForTesting
    RemoteLogger(
            @NonNull LogLevel level,
            @Nullable MetaInjector metaInjector,
            @NonNull LogEventsService service
    ) {
        super(level);
        this.metaInjector = metaInjector;
        this.service = service;
    }

    void log(
            @NonNull LogLevel level,
            @NonNull String message,
            @Nullable Throwable throwable,
            @Nullable String... extra
    ) {
        // Ordinals run from PRIVATE 0 to ERROR 5. With a threshold of WARN (4), WARN and ERROR
        // calls pass, and an INFO (3) call is dropped before any event is built.
        if (level.ordinal() >= this.level.ordinal()) {
            // The enum name, such as "ERROR", becomes the event's level string.
            LogEvent logEvent = new LogEvent(level.toString(), message);
            if (metaInjector != null) {
                // The order sets precedence: metadata first, then extras, then the stack trace. An
                // extra named "uuid" therefore replaces the device value, and a throwable's
                // "stacktrace" replaces an extra with that key.
                metaInjector.inject(logEvent);
            }
            logEvent.putExtras(extra);
            logEvent.putThrowable(throwable);
            // Queueing does not wait for the upload; sending happens later on the service's
            // executor.
            service.submit(logEvent);
        }
    }

    @NonNull
    RemoteLoggerBuilder toBuilder() {
        return new RemoteLoggerBuilder(this);
    }

    public static class RemoteLoggerBuilder {
        @Nullable
        private LogEventsService.LogEventsServiceBuilder serviceBuilder;
        @Nullable
        private String endpoint;
        @Nullable
        private Integer sendBatchSize;
        @Nullable
        private Long sendIntervalMillis;
        @Nullable
        private MetaInjector metaInjector;
        @Nullable
        private LogLevel level;

        public RemoteLoggerBuilder() {
        }

        public RemoteLoggerBuilder(@NonNull RemoteLogger original) {
            // Only the service chain and the injector carry over. The level is not copied, so
            // build returns null unless setLevel is called again.
            this.serviceBuilder = original.service.toBuilder();
            this.metaInjector = original.metaInjector;
        }

        @NonNull
        RemoteLoggerBuilder setMetaInjector(
                @Nullable MetaInjector metaInjector
        ) {
            this.metaInjector = metaInjector;
            return this;
        }

        @NonNull
        RemoteLoggerBuilder setLevel(
                @Nullable LogLevel level
        ) {
            this.level = level;
            return this;
        }

        @NonNull
        RemoteLoggerBuilder setSendBatchSize(
                @Nullable Integer sendBatchSize
        ) {
            this.sendBatchSize = sendBatchSize;
            return this;
        }

        @NonNull
        RemoteLoggerBuilder setEndpoint(
                @Nullable String endpoint
        ) {
            this.endpoint = endpoint;
            return this;
        }

        @NonNull
        RemoteLoggerBuilder setSendIntervalMillis(
                @Nullable Long sendIntervalMillis
        ) {
            this.sendIntervalMillis = sendIntervalMillis;
            return this;
        }

        @Nullable
        public RemoteLogger build() {
            // Without a level, no service is built and null is returned; Logger stores that null,
            // which turns remote logging off.
            if (level == null) {
                return null;
            }
            if (serviceBuilder == null) {
                // A fresh service builder creates a new queue and a new executor.
                serviceBuilder = new LogEventsService.LogEventsServiceBuilder();
            }
            // Throws IllegalArgumentException when the endpoint is empty or the batch size or
            // interval is null.
            LogEventsService service = serviceBuilder
                    .setSendBatchSize(sendBatchSize)
                    .setEndpoint(endpoint)
                    .setSendIntervalMillis(sendIntervalMillis)
                    .build();
            return new RemoteLogger(level, metaInjector, service);
        }
    }
}
