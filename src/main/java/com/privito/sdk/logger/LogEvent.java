/*
 * Builds one log record from a level name, a message and a metadata map that starts with the
 * creation time in epoch milliseconds. RemoteLogger layers on injected device metadata, key/value
 * extras and a stack trace in that order, so later puts overwrite earlier keys. toJson then wraps
 * it all in an object marked with the ANDROID service for upload.
 */
package com.privito.sdk.logger;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class LogEvent {
    @NonNull
    @VisibleForTesting
    final String level;
    @NonNull
    @VisibleForTesting
    final String message;
    /**
     * Mixed-type map: putNumber keeps Number values as numbers, while putValue stores their text,
     * which decides how each value appears in the JSON output.
     */
    @NonNull
    @VisibleForTesting
    final Map<String, Object> meta;

    LogEvent(
            @NonNull String level,
            @NonNull String message
    ) {
        this.level = level;
        this.message = message;
        this.meta = new HashMap<String, Object>();
        // Recorded at construction, so the timestamp marks when the call was logged, not when its
        // batch is sent.
        putNumber("timestamp", System.currentTimeMillis());
    }

    void putValue(
            @NonNull String key,
            @Nullable Object value
    ) {
        // Null values are skipped rather than stored, so a null never erases an existing key;
        // non-null values are kept as their toString text.
        if (value != null) {
            meta.put(key, value.toString());
        }
    }

    void putMeta(@NonNull Map<String, Object> meta) {
        this.meta.putAll(meta);
    }

    void putNumber(
            @NonNull String key,
            @NonNull Number value
    ) {
        meta.put(key, value);
    }

    void putThrowable(@Nullable Throwable throwable) {
        if (throwable != null) {
            putValue("stacktrace", Log.getStackTraceString(throwable));
        }
    }

    void putExtras(@Nullable String... extra) {
        if (extra != null) {
            // Extras are read as key/value pairs, and with an odd count the last item is stored
            // under "extra". For example ("a", "1", "b") gives a=1 and extra=b. A repeated key
            // keeps its last value.
            for (int i = 0, len = extra.length; i < len; i += 2) {
                if (i + 1 < len) {
                    putValue(extra[i], extra[i + 1]);
                } else {
                    putValue("extra", extra[i]);
                }
            }
        }
    }

    @Nullable
    JSONObject toJson() {
        JSONObject event = new JSONObject();
        try {
            event.put("level", level);
            event.put("message", message);
            event.put("service", "ANDROID");
            // The meta map becomes a nested JSON object; its string and number values map
            // directly.
            JSONObject jsonMeta = new JSONObject(meta);
            event.put("meta", jsonMeta);
        } catch (JSONException ignore) {
            // On any JSON error the whole event becomes null, and LogEventSender leaves it out of
            // the batch.
            event = null;
        }
        return event;
    }
}
