/*
 * Turns a batch of LogEvents into one JSON array and posts it through HttpClient to the configured
 * endpoint as an application/json body, on the calling thread. Events that fail to serialize are
 * left out, and network errors are swallowed, so each batch is attempted only once.
 */
package com.privito.sdk.logger;

import android.support.annotation.NonNull;

import com.privito.sdk.network.http.ByteArrayContent;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.network.http.HttpMethod;
import com.privito.sdk.network.http.HttpRequest;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class LogEventSender {
    @NonNull
    private final HttpClient httpClient;
    @NonNull
    private final String endpoint;

    LogEventSender(
            @NonNull HttpClient httpClient,
            @NonNull String endpoint
    ) {
        this.httpClient = httpClient;
        this.endpoint = endpoint;
    }

    @NonNull
    private static JSONArray toJsonArray(@NonNull List<LogEvent> events) {
        JSONArray array = new JSONArray();
        JSONObject eventJson;
        for (LogEvent logEvent : events) {
            eventJson = logEvent.toJson();
            // Events whose toJson returned null are skipped, so the array can be shorter than the
            // batch.
            if (eventJson != null) {
                array.put(eventJson);
            }
        }
        return array;
    }

    /**
     * It's blocking operation.
     */
    void send(@NonNull List<LogEvent> events) {
        // FlushTask drains even when nothing is queued; this check stops such empty drains from
        // making a request.
        if (events.isEmpty()) {
            return;
        }
        try {
            // An IOException is swallowed and the drained events are not re-queued, so the caller
            // sees a failed post the same way as a successful one.
            httpClient.execute(
                    new HttpRequest.Builder()
                            .setMethod(HttpMethod.POST)
                            .setUrl(endpoint)
                            .setBody(
                                    new ByteArrayContent(
                                            toJsonArray(events).toString(), "application/json"
                                    )
                            )
                            .build()
            );
        } catch (IOException ignore) {
        }
    }
}
