/*
 * Adapts a GetAdCall to Loader.Loadable so it can run off the main thread and its
 * MediationResponse can be collected afterwards. The response and the cancel flag are volatile, so
 * the value written by the loading thread and a cancel set from another thread are visible across
 * threads.
 */
package com.privito.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.privito.sdk.network.response.MediationResponse;

import java.io.IOException;

public class GetAdLoader implements Loader.Loadable {

    @NonNull
    private final Context context;
    @NonNull
    private final GetAdCall call;
    @Nullable
    private volatile MediationResponse response;
    private volatile boolean canceled;

    public GetAdLoader(@NonNull Context context, @NonNull GetAdCall getAdCall) {
        this.context = context;
        this.call = getAdCall;
    }

    @Nullable
    public MediationResponse getResponse() {
        return response;
    }

    @Override
    public void cancelLoad() {
        // Only records the request. load never reads the flag, so a call already in progress still
        // completes.
        canceled = true;
    }

    @Override
    public boolean isLoadCanceled() {
        return canceled;
    }

    @WorkerThread
    @Override
    public void load() throws IOException, InterruptedException {
        this.response = (MediationResponse) call.execute(context);
    }
}
