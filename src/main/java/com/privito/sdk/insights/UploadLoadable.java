/*
 * The per-signal run, with six jobs in fixed order: visitor id, config fetch, sample append,
 * visitor rotation, signals upload and scheduling, all executed by TaskLoadable.load. The list is
 * built once per signal and cannot be modified.
 */
package com.privito.sdk.insights;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.privito.sdk.network.http.HttpClient;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/*package*/ class UploadLoadable extends TaskLoadable {
    @NonNull
    private final List<Runnable> tasks;

    /*package*/ UploadLoadable(@NonNull Context context,
                               @NonNull Signal signal,
                               @NonNull String endpoint,
                               @NonNull HttpClient httpClient,
                               @NonNull EncoderFactory encoderFactory,
                               @NonNull SignalsStorage signalsStorage,
                               @NonNull Handler handler) {
        // List order is execution order: SignalSampleTask runs after ConfigJob and before
        // SignalsJob, and ScheduleJob is last. A cancel stops the run before the next job.
        tasks = Collections.unmodifiableList(Arrays.asList(new Runnable[]{
                new VisitorIdJob(context),
                new ConfigJob(context, endpoint, httpClient),
                new SignalSampleTask(context, encoderFactory, signalsStorage, signal),
                new VisitorRotationJob(context),
                new SignalsJob(context, httpClient, signalsStorage),
                new ScheduleJob(context, handler)}));
    }

    @Override
    @NonNull
    /*package*/ List<Runnable> getTasks() {
        return tasks;
    }
}
