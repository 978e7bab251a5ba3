package com.privito.sdk.insights;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * Looks up the collector of a metric key. Keys are opaque server strings and no collector is
 * known for any of them, so every key gets one that yields an empty result; the metric is still
 * rescheduled.
 */
final class MetricCollectors {

    /**
     * Holds no state, so this one instance serves every key.
     */
    @NonNull
    private static final MetricCollector EMPTY = new MetricCollector() {
        @NonNull
        @Override
        public MetricResult collect(@NonNull Context context, @NonNull String metricKey) {
            return new MetricResult.EmptyResult();
        }
    };

    private MetricCollectors() {
    }

    /**
     * The key is never read; every key gets the same collector, and its result is always empty.
     */
    @NonNull
    static MetricCollector collectorFor(@NonNull String key) {
        return EMPTY;
    }
}
