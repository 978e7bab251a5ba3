/*
 * Runs due periodic metrics, adds their values as signals to a signals file and saves the updated
 * configuration. run loads the configuration and stops if it has no encryption key or is disabled.
 * Otherwise it opens storage with that key, and then saves the metrics with their due times reset,
 * plus the sample size recorded through the key's record builder. collectMetrics goes through the
 * metrics in order, collects only enabled ones whose interval has elapsed and keeps every other
 * metric unchanged. It closes the file before it returns.
 */
package com.privito.sdk.insights;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.privito.sdk.logger.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class PeriodicMetricsJob implements Runnable {
    @NonNull
    private final Context context;
    @NonNull
    private final EncoderFactory encoderFactory;
    @NonNull
    private final SignalsStorage signalsStorage;

    PeriodicMetricsJob(@NonNull Context context, @NonNull EncoderFactory encoderFactory,
                       @NonNull SignalsStorage signalsStorage) {
        this.context = context;
        this.encoderFactory = encoderFactory;
        this.signalsStorage = signalsStorage;
    }

    @Override
    public void run() {
        final Configuration configuration = ConfigurationStore.load(context);
        // open needs the key, and a disabled configuration collects nothing, so both cases end
        // before any storage access.
        if (configuration.encryptionKey == null || !configuration.isEnabled()) return;
        final SignalsFile signalSample = signalsStorage.open(configuration.encryptionKey);
        // A null file means storage could not be opened; nothing is collected or saved then.
        if (signalSample == null) return;
        ConfigurationStore.save(
                context,
                configuration.toBuilder()
                        .updateEncryptionKey(new Insights.Configurator<SignalRecord.Builder>() {
                            @Override
                            public SignalRecord.Builder apply(@NonNull SignalRecord.Builder builder) {
                                return builder.setSignalSampleBytes(signalSample.getSize());
                            }
                        })
                        .setMetrics(collectMetrics(configuration.metrics, signalSample))
                        .build()
        );
    }

    @NonNull
    @VisibleForTesting
    List<Metric> collectMetrics(@NonNull List<Metric> metrics, @NonNull SignalsFile signalSample) {
        final List<Signal> signals = new ArrayList<>();
        final List<Metric> newMetrics = new ArrayList<>();
        for (final Metric metric : metrics) {
            // Skipped metrics are carried over unchanged so the saved list keeps every metric in
            // order, e.g. a metric due at 5000 checked at 4000 stays as it is.
            if (!metric.isEnabled() || metric.interval == null || !metric.interval.isElapsed()) {
                newMetrics.add(metric);
                continue;
            }
            Logger.logPrivate("Insights | PeriodicMetricsJob | Metric key: " + metric.key +
                    " | Collection started");
            final MetricResult result = metric.collect(context);
            // Each value becomes its own signal with the same key and a fresh timestamp, so a list
            // result of three longs yields three signals.
            if (!result.values.isEmpty()) {
                for (final Object value : result.values) {
                    final Signal signal = new Signal.SignalBuilder()
                                                   .setKey(metric.key)
                                                   .setValue(value)
                                                   .setDatetime(new Date())
                                                   .build();
                    // build returns null for an empty key or null value, and such values are
                    // dropped.
                    if (signal != null) {
                        Logger.logPrivate("Insights | PeriodicMetricsJob | Metric key: " +
                                metric.key + " | Result signal: " + signal);
                        signals.add(signal);
                    }
                }
            }
            // interval is non-null here because of the check above; clearing the due time makes
            // build set it to now plus the period, e.g. period 60000 at time 10000 gives a next
            // due time of 70000.
            final Metric.MetricBuilder builder = metric.toBuilder()
                                                         .setIntervalBuilder(metric.interval.toBuilder()
                                                                                     .setElapsedMillis(null));
            // NO_PERMISSIONS makes isEnabled false, so later runs skip this metric.
            if (result.noPermissions) {
                Logger.logPrivate("Insights | PeriodicMetricsJob | Metric key: " + metric.key +
                        " | Result: NO_PERMISSIONS");
                builder.setState(Metric.MetricState.NO_PERMISSIONS);
            }
            Logger.logPrivate("Insights | PeriodicMetricsJob | Metric key: " + metric.key +
                    " | Collection finished");
            final Metric newMetric = builder.build();
            // Falls back to the original metric if the rebuilt one is invalid, so no metric is
            // lost.
            newMetrics.add(newMetric != null ? newMetric : metric);
        }
        // Signals are appended in one batch after every metric has run, and the file is closed
        // here, so callers must not use signalSample for further reads or writes.
        signalSample.appendSignals(signals, encoderFactory);
        signalSample.close();
        return newMetrics;
    }
}
