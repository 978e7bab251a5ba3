/*
 * Holds one collected value with its key and time, and writes it to JSON with a formatted
 * timestamp that includes the zone. SignalBuilder checks the fields and returns null when any is
 * missing, so callers drop invalid signals rather than catch errors.
 */
package com.privito.sdk.insights;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class Signal {
    @NonNull
    final String key;
    @NonNull
    private final Object value;
    @NonNull
    private final Date datetime;
    /**
     * A new formatter per signal; SimpleDateFormat holds mutable state, so one shared across
     * threads would need locking.
     */
    @NonNull
    private final DateFormatter formatter = new DateFormatter();

    @VisibleForTesting
    Signal(@NonNull String key, @NonNull Object value, @NonNull Date datetime) {
        this.key = key;
        this.value = value;
        this.datetime = datetime;
    }

    @NonNull
    JSONObject toJson() throws JSONException {
        return writeJson(new JSONObject());
    }

    @NonNull
    private JSONObject writeJson(@NonNull JSONObject json) throws JSONException {
        json.put("key", key);
        // value is put as the raw object, so Long, Boolean and String keep their JSON types and a
        // JSONObject from JsonResult nests as an object.
        json.put("value", value);
        json.put("datetime", formatter.format(datetime));
        return json;
    }

    @Override
    public String toString() {
        return "Signal{" +
                "key=" + key +
                ", value='" + value + '\'' +
                ", datetime='" + datetime + '\'' +
                '}';
    }

    private static final class DateFormatter {
        @NonNull
        private final DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);

        @NonNull
        private String format(Date datetime) {
            return format.format(datetime);
        }
    }

    /* package */ static class SignalBuilder {
        @Nullable
        private String key;
        @Nullable
        private Object value;
        @Nullable
        private Date datetime;
        @NonNull
        private final DateFormatter formatter = new DateFormatter();

        @NonNull
        /* package */ SignalBuilder setValue(@Nullable Object value) {
            this.value = value;
            return this;
        }

        @NonNull
        /* package */ SignalBuilder setKey(@Nullable String key) {
            this.key = key;
            return this;
        }

        @NonNull
        /* package */ SignalBuilder setDatetime(@Nullable Date datetime) {
            this.datetime = datetime;
            return this;
        }

        @Nullable
        public Signal build() {
            // An empty key, or a null value or datetime, returns null instead of throwing.
            return TextUtils.isEmpty(key) || value == null || datetime == null ? null :
                    new Signal(key, value, datetime);
        }

    }
}
