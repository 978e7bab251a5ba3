/*
 * Describes a callback request that does its own network work through an HttpClient, and hands
 * itself to CallbackService to be run there. Both execute(Context) and send start that service
 * with an intent built from the context and this action.
 */
package com.privito.sdk.network;

import android.content.Context;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.privito.sdk.CallbackService;
import com.privito.sdk.network.http.HttpClient;

import java.io.IOException;

public abstract class CallbackAction implements Parcelable {

    public int retryCount;

    /**
     * Does the actual request with the given client; an IOException goes back to the caller.
     */
    public abstract void execute(@NonNull Context context, @NonNull HttpClient httpClient) throws IOException;

    public void startService(@NonNull final Context context) {
        context.startService(CallbackService.buildIntent(context, this));
    }

    /**
     * Sends the action through CallbackService.
     */
    public void execute(@NonNull final Context context) {
        startService(context);
    }

    public void send(@NonNull final Context context) {
        startService(context);
    }

}
