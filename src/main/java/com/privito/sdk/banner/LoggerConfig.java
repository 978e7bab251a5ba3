/*
 * Parses remote logging settings from JSON into an immutable config holding an endpoint, a log
 * level, a batch size and a send interval. The Builder records only the fields that are present.
 * build returns null unless both an endpoint and a level were given. Otherwise it fills defaults
 * for a batch size or interval that is missing or out of range.
 */
package com.privito.sdk.banner;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.privito.sdk.logger.LogLevel;

import org.json.JSONObject;

public class LoggerConfig {


    // BUILDER -------------------------------------------------------------------------------------

    public static class Builder {

        // FIELDS ----------------------------------------------------------------------------------

        @Nullable
        private final String endpoint;
        @Nullable
        private LogLevel level;
        @Nullable
        private Integer batchSize;
        @Nullable
        private Long sendIntervalMillis;


        // PUBLIC METHODS --------------------------------------------------------------------------

        public Builder(@NonNull JSONObject loggerConfig) {
            // The null fallback leaves endpoint null when the key is absent, which build later
            // rejects.
            this.endpoint = loggerConfig.optString("endpoint", null);
            if (loggerConfig.optString("level", null) != null) {
                this.level = LogLevel.fromString(loggerConfig.optString("level"));
            }
            // -1 is the absent marker, so an explicit batchSize of -1 counts as missing; other
            // values, including 0, are stored and checked in build.
            if (loggerConfig.optInt("batchSize", -1) != -1) {
                this.batchSize = loggerConfig.optInt("batchSize");
            }
            if (loggerConfig.optInt("sendInterval", -1) != -1) {
                // The JSON value is in seconds: sendInterval 15 becomes 15000 ms, and 1000L keeps
                // the product in long arithmetic.
                this.sendIntervalMillis = loggerConfig.optInt("sendInterval") * 1000L;
            }
        }

        @Nullable
        public LoggerConfig build() {
            LoggerConfig config = null;
            // A missing or empty endpoint, or a null level, makes build return null rather than a
            // partial config.
            if (!TextUtils.isEmpty(endpoint) && level != null) {
                // A missing, zero or negative batch size defaults to 100 (a queue can't hold 0).
                if (batchSize == null || batchSize < 1) {
                    batchSize = 100;
                }
                // A negative interval falls back to 10000 ms, while 0 is kept as given.
                if (sendIntervalMillis == null || sendIntervalMillis < 0) {
                    sendIntervalMillis = 10000L;
                }
                config = new LoggerConfig(endpoint, level, batchSize, sendIntervalMillis);
            }
            return config;
        }
    }


    // FIELDS --------------------------------------------------------------------------------------

    @NonNull
    public final String endpoint;
    @NonNull
    public final LogLevel level;
    public final int batchSize;
    public final long sendIntervalMillis;


    // INIT ----------------------------------------------------------------------------------------

    private LoggerConfig(@NonNull String endpoint, @NonNull LogLevel level, int sendBatchSize,
                         long sendIntervalMillis) {
        this.endpoint = endpoint;
        this.level = level;
        this.batchSize = sendBatchSize;
        this.sendIntervalMillis = sendIntervalMillis;
    }
}
