/*
 * Writes SDK messages to logcat with one method per severity, each checking the inherited
 * threshold before calling the matching android.util.Log method. Debug output longer than one
 * chunk is split into numbered parts, so each logcat call carries at most 4000 characters of the
 * message.
 */
package com.privito.sdk.logger;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

/**
 * Logs to logcat under the tag "Privito_SDK"; extras are ignored.
 */
class AndroidLogger extends LeveledLogger {
    /**
     * Chunk size for split debug messages, in characters.
     */
    private static final int MAX_LOGCAT_LENGTH = 4 * 1000;

    void verbose(
            @NonNull String message,
            @Nullable String... extra
    ) {
        // A message passes when its level's ordinal is at or above the threshold's, so with the
        // default ERROR threshold only error() prints. It also passes whenever the system log
        // property enables the tag at that priority, regardless of the threshold.
        if (LogLevel.VERBOSE.ordinal() >= level.ordinal() || Log.isLoggable("Privito_SDK", Log.VERBOSE)) {
            Log.v("Privito_SDK", message);
        }
    }

    void debug(
            @NonNull String message,
            @Nullable String... extra
    ) {
        if (LogLevel.DEBUG.ordinal() >= level.ordinal() || Log.isLoggable("Privito_SDK", Log.DEBUG)) {
            int msgLen = message.length();
            // Number of full chunks; a message shorter than 4000 characters gives 0 and is logged
            // in a single call.
            int chunkCount = msgLen / MAX_LOGCAT_LENGTH;       // integer division
            if (chunkCount > 0) {
                Log.d("Privito_SDK", "Chunk message follow : " + message.length());
                // Runs chunkCount + 1 times. For a 9000-character message chunkCount is 2 and the
                // parts cover 0–4000, 4000–8000 and 8000–9000, with the last part cut at the
                // message end by the branch below.
                for (int i = 0; i <= chunkCount; i++) {
                    int max = MAX_LOGCAT_LENGTH * (i + 1);
                    // End of this part, clamped to the message length once it reaches or passes
                    // it.
                    if (max >= msgLen) {
                        Log.d("Privito_SDK", "Part_" + i + "_" + chunkCount + ": " +
                                message.substring(MAX_LOGCAT_LENGTH * i, msgLen));
                    } else {
                        Log.d("Privito_SDK", "Part_" + i + "_" + chunkCount + ": " +
                                message.substring(MAX_LOGCAT_LENGTH * i, max));
                    }
                }
            } else {
                Log.d("Privito_SDK", message);
            }
        }
    }

    void info(
            @NonNull String message,
            @Nullable String... extra
    ) {
        if (LogLevel.INFO.ordinal() >= level.ordinal() || Log.isLoggable("Privito_SDK", Log.INFO)) {
            Log.i("Privito_SDK", message);
        }
    }

    void warn(
            @NonNull String message,
            @Nullable String... extra
    ) {
        if (LogLevel.WARN.ordinal() >= level.ordinal() || Log.isLoggable("Privito_SDK", Log.WARN)) {
            Log.w("Privito_SDK", message);
        }
    }

    void error(
            @NonNull String message,
            @Nullable Throwable throwable,
            @Nullable String... extra
    ) {
        // The throwable goes straight to Log.e, which prints its stack trace after the message; a
        // null throwable prints only the message.
        if (LogLevel.ERROR.ordinal() >= level.ordinal() || Log.isLoggable("Privito_SDK", Log.ERROR)) {
            Log.e("Privito_SDK", message, throwable);
        }
    }

}
