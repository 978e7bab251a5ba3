/*
 * Produces a MetricResult for a metric key using a Context, on a worker thread.
 */
package com.privito.sdk.insights;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

interface MetricCollector {
    @NonNull
    @WorkerThread
    MetricResult collect(@NonNull Context context, @NonNull String metricKey);
}
