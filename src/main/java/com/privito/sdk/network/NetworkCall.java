/*
 * Base for calls that POST a JSON body for one ad unit and parse the reply into a BaseResponse
 * subtype. execute checks preconditions, builds the URL and body, and posts. An HTTP status of 400
 * or more, or an ERROR status in the parsed reply, resets the stored handshake and sets
 * do-not-disturb in AdUnitStorage. EMPTY calls the markDoNotDisturb hook. OK stores the reply's
 * handshake and then calls handleResponse. Subclasses supply buildUrl and parseResponse and may
 * override the hooks. ResponseException and JSONException are rethrown as IOException.
 */
package com.privito.sdk.network;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.network.http.ByteArrayContent;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.network.http.HttpMethod;
import com.privito.sdk.network.http.HttpRequest;
import com.privito.sdk.network.http.HttpResponse;
import com.privito.sdk.network.response.BaseResponse;
import com.privito.sdk.network.response.ResponseException;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

abstract class NetworkCall<T extends BaseResponse> {
    @NonNull
    protected final AdType adType;
    @NonNull
    protected final String adUnitId;
    /**
     * Passed into the request JSON built by AdRequestJson and on to the HandshakeCall.
     */
    final boolean disableClientAdapters;
    @NonNull
    final AdUnitStorage adUnitStorage;

    @NonNull
    private final HttpClient httpClient;

    /**
     * Built on first use by getHandshakeCall and then reused for this call object.
     */
    @Nullable
    private HandshakeCall handshake;

    NetworkCall(@NonNull String adUnitId,
                boolean disableClientAdapters,
                @NonNull final AdType adType,
                @NonNull final AdUnitStorage adUnitStorage,
                @NonNull final HttpClient httpClient) {
        this.adUnitId = adUnitId;
        this.adType = adType;
        this.disableClientAdapters = disableClientAdapters;
        this.httpClient = httpClient;
        this.adUnitStorage = adUnitStorage;
    }

    @CallSuper
    @WorkerThread
    @NonNull
    public T execute(@NonNull final Context context) throws IOException {
        // Runs outside the try, so an IOException from the hook reaches the caller unwrapped.
        checkPreconditions(context);
        try {
            final String url = buildUrl(context);
            // A null or empty URL from the subclass fails before any network traffic.
            if (TextUtils.isEmpty(url)) {
                throw new IOException("Endpoint not found for <" + adUnitId + ">");
            }

            // Built once and used both for the log line and the request body.
            final String data = buildJson(context).toString();

            Logger.debug(String.format("Thread name: %s, REQUEST: url %s [%s]",
                    Thread.currentThread().getName(), url, data));
            HttpResponse httpResponse = httpClient.execute(new HttpRequest.Builder()
                    .setMethod(HttpMethod.POST)
                    .setUrl(url)
                    .setBody(new ByteArrayContent(data, "application/json"))
                    .build());

            int httpStatusCode = httpResponse.getStatusCode();
            // Only 4xx and 5xx count as failures; for example, a 302 goes on to be parsed like a
            // 200.
            if (httpStatusCode >= 400) {
                adUnitStorage.resetHandshake();
                adUnitStorage.setDoNotDisturbByErrorResponse();

                throw new IOException("Server response status is: " + httpStatusCode);
            }
            String response = httpResponse.getContent();

            Logger.debug(String.format("Thread name: %s, RESPONSE: %s",
                    Thread.currentThread().getName(), response));

            // A null body is parsed as the empty string, so the subclass parser decides how to
            // treat it.
            if (response == null) {
                response = "";
            }

            T baseResponse = parseResponse(response);
            switch (baseResponse.getStatus()) {
                case ERROR:
                    adUnitStorage.resetHandshake();
                    adUnitStorage.setDoNotDisturbByErrorResponse();

                    throw new NetworkException(baseResponse.getMessage());
                case EMPTY:
                    // The stored handshake is left as is, and handleResponse is not called.
                    markDoNotDisturb();
                    break;
                case OK:
                    // Stores the new handshake before handleResponse runs, so handleResponse sees it.
                    adUnitStorage.setHandshake(baseResponse.getHandshake());
                    handleResponse(context, baseResponse);
                    break;
                default:
                    // Reached for any status value other than ERROR, EMPTY and OK.
                    throw new IOException("Invalid ResponseStatus: <" + baseResponse.getStatus() + ">");
            }
            return baseResponse;
        } catch (ResponseException | JSONException e) {
            // The original exception is kept as the cause.
            throw new IOException(e);
        }
    }

    protected void handleResponse(@NonNull final Context context, @NonNull final T baseResponse) {
    }

    protected void markDoNotDisturb() {
    }

    protected void checkPreconditions(@NonNull final Context context) throws IOException {
    }

    @CallSuper
    @NonNull
    protected JSONObject buildJson(@NonNull final Context context) throws JSONException {
        // The body starts as {"inventory": ...}. Overrides must call this and add their fields to
        // the returned object.
        return new JSONObject().put("inventory", AdRequestJson.buildRequestJson(context, disableClientAdapters));
    }

    @VisibleForTesting
    @Nullable
    protected abstract String buildUrl(@NonNull Context context);

    @NonNull
    protected abstract T parseResponse(@NonNull String response) throws ResponseException;

    @NonNull
    HandshakeCall getHandshakeCall() {
        // The handshake call shares this call's storage and HTTP client, so its results land in
        // the same AdUnitStorage.
        if (handshake == null) {
            handshake = new HandshakeCall(this.adUnitId, this.disableClientAdapters,
                    this.adType, this.adUnitStorage, this.httpClient);
        }
        return handshake;
    }
}
