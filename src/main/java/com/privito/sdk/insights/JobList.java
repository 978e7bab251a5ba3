/*
 * Groups the six insights jobs into one fixed, ordered list that TaskLoadable reads through
 * getTasks. The order is visitor id, config, periodic metrics, visitor rotation, signals, then
 * schedule, and it follows the parameter order of the test constructor.
 */
package com.privito.sdk.insights;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.privito.sdk.network.http.HttpClient;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class JobList extends TaskLoadable {
    @NonNull
    private final List<Runnable> jobs;

    JobList(@NonNull Context context, @NonNull String endpoint, @NonNull HttpClient httpClient,
            @NonNull EncoderFactory encoderFactory, @NonNull SignalsStorage signalsStorage,
            @NonNull Handler handler) {
        // Builds every job from shared dependencies: one SignalsStorage serves both the metrics
        // job and the signals job, and one HttpClient serves the config and signals jobs.
        this(
                new VisitorIdJob(context),
                new ConfigJob(context, endpoint, httpClient),
                new PeriodicMetricsJob(context, encoderFactory, signalsStorage),
                new VisitorRotationJob(context),
                new SignalsJob(context, httpClient, signalsStorage),
                new ScheduleJob(context, handler)
        );
    }

    @VisibleForTesting
    JobList(@NonNull VisitorIdJob visitorIdJob, @NonNull ConfigJob configJob,
            @NonNull PeriodicMetricsJob periodicMetricsJob,
            @NonNull VisitorRotationJob rotationJob, @NonNull SignalsJob signalsJob,
            @NonNull ScheduleJob scheduleJob) {
        // Wrapped as unmodifiable, so a caller of getTasks cannot add, drop or reorder jobs.
        jobs = Collections.unmodifiableList(Arrays.asList(new Runnable[]{
                visitorIdJob, configJob, periodicMetricsJob, rotationJob, signalsJob, scheduleJob
        }));
    }

    @NonNull
    @Override
    List<Runnable> getTasks() {
        return jobs;
    }
}
