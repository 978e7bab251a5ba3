/*
 * Wraps a MediationCall as a Loader.Loadable so it can run from a worker thread and its
 * MediationCallResponse can be read afterwards. The response and the cancel flag are volatile, so
 * writes from the loading thread and cancel requests from another thread are visible to readers.
 */
package com.privito.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.privito.sdk.network.response.MediationCallResponse;

import java.io.IOException;

public class MediationLoader implements Loader.Loadable {

    @NonNull
    private final Context context;
    @NonNull
    private final MediationCall call;
    @Nullable
    private volatile MediationCallResponse response;
    private volatile boolean canceled;

    public MediationLoader(@NonNull Context context, @NonNull MediationCall mediationCall) {
        this.context = context;
        this.call = mediationCall;
    }

    @Nullable
    public MediationCallResponse getResponse() {
        // Null until a load has returned; if execute throws, the field is not assigned.
        return response;
    }

    @Override
    public void cancelLoad() {
        // Only sets the flag; load never reads it, so a call already running is not interrupted.
        canceled = true;
    }

    @Override
    public boolean isLoadCanceled() {
        return canceled;
    }

    @WorkerThread
    @Override
    public void load() throws IOException, InterruptedException {
        this.response = (MediationCallResponse) call.execute(context);
    }
}
