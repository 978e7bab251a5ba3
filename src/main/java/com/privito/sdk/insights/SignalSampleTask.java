/*
 * Appends one signal to the encrypted sample file when the stored configuration allows it. It
 * needs an encryption key and an enabled configuration, opens the SignalsStorage file with that
 * key, and appends the signal once per matching metric. It then closes the file and saves the
 * configuration, with the key record's signalSampleBytes set to the file size. UploadLoadable runs
 * it after ConfigJob and before SignalsJob.
 */
package com.privito.sdk.insights;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;

class SignalSampleTask implements Runnable {
    @NonNull
    private final Context context;
    @NonNull
    private final EncoderFactory encoderFactory;
    @NonNull
    private final SignalsStorage signalsStorage;
    @NonNull
    private final Signal signal;

    SignalSampleTask(@NonNull Context context,
                     @NonNull EncoderFactory encoderFactory,
                     @NonNull SignalsStorage signalsStorage,
                     @NonNull Signal signal) {
        this.context = context;
        this.encoderFactory = encoderFactory;
        this.signalsStorage = signalsStorage;
        this.signal = signal;
    }

    @Override
    public void run() {
        Configuration oldConfiguration = ConfigurationStore.load(context);
        // Without a key, or when disabled, the task does nothing; it also does nothing when open
        // returns null.
        if (oldConfiguration.encryptionKey != null && oldConfiguration.isEnabled()) {
            final SignalsFile signalSample = signalsStorage.open(oldConfiguration.encryptionKey);
            if (signalSample != null) {
                // Filter signals
                final List<Signal> signals = filterSignals(oldConfiguration.metrics);
                // An empty filter result is still passed to appendSignals.
                signalSample.appendSignals(signals, encoderFactory);
                signalSample.close();

                // Update configuration
                Configuration newConfiguration = oldConfiguration.toBuilder().updateEncryptionKey(
                        new Insights.Configurator<SignalRecord.Builder>() {
                            @Override
                            public SignalRecord.Builder apply(@NonNull SignalRecord.Builder builder) {
                                // The size is read during build, after close.
                                return builder.setSignalSampleBytes(signalSample.getSize());
                            }
                        }).build();
                // Persisted so later tasks that load the configuration see the new sample size.
                ConfigurationStore.save(context, newConfiguration);
            }
        }
    }

    @VisibleForTesting
    List<Signal> filterSignals(@NonNull List<Metric> metrics) {
        final List<Signal> newSignals = new ArrayList<Signal>();
        for (Metric metric : metrics) {
            if (metric.isEnabled() && metric.key.equalsIgnoreCase(signal.key)) {
                newSignals.add(signal);
            }
        }
        return newSignals;
    }
}
