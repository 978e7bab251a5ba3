/*
 * Routes log messages through a replaceable Logger, adding a bracketed prefix to each; until
 * setLogger is called, messages go to a logger that drops them. Verbose, debug and info messages
 * are passed on only when debug mode is set or the platform reports the "VAST" tag as loggable at
 * that level, while warnings and errors are always passed on. Each tagged form wraps the tag in
 * brackets and delegates to the untagged form, which adds the "[VAST]" prefix.
 */
package com.privito.sdk.vast.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

public final class VASTLog {

    public interface Logger {
        void debug(final @NonNull String message);

        void info(final @NonNull String message);

        void warn(final @NonNull String message);

        void error(final @NonNull String message);

        void error(final @NonNull String message, final @Nullable Throwable e);

        void verbose(final @NonNull String message);
    }

    /**
     * Returned by getLogger while no logger is set, so the logging methods need no null check.
     */
    @NonNull
    static private final Logger noOpLogger = new Logger() {
        @Override
        public void debug(final @NonNull String message) {

        }

        @Override
        public void info(final @NonNull String message) {

        }

        @Override
        public void warn(@NonNull final String message) {

        }

        @Override
        public void error(final @NonNull String message) {

        }

        @Override
        public void error(final @NonNull String message, final @Nullable Throwable e) {

        }

        @Override
        public void verbose(final @NonNull String message) {

        }
    };

    @Nullable
    static private Logger logger;

    static private boolean debugMode = false; // Set this flag to debug VAST events

    private VASTLog() {

    }

    static public boolean isDebugMode() {
        return debugMode;
    }

    static public void setDebugMode(final boolean debugMode) {
        VASTLog.debugMode = debugMode;
    }

    /**
     * Read on every call, so a logger set later takes effect for all following messages.
     */
    @NonNull
    static private Logger getLogger() {
        return logger != null ? logger : noOpLogger;
    }

    static public void setLogger(final @NonNull Logger logger) {
        VASTLog.logger = logger;
    }

    static public void v(final @NonNull String message) {
        // Either switch enables output: debug mode for all three levels, or the platform's
        // per-level check on the "VAST" tag.
        if (isDebugMode() || Log.isLoggable("VAST", Log.VERBOSE)) {
            getLogger().verbose("[VAST] " + message);
        }
    }

    /**
     * Example: v("Player", "ready") sends "[VAST] [Player] ready" to the logger's verbose method.
     */
    static public void v(final @NonNull String TAG, final @NonNull String message) {
        v("[" + TAG + "] " + message);
    }

    static public void d(final @NonNull String message) {
        if (isDebugMode() || Log.isLoggable("VAST", Log.DEBUG)) {
            getLogger().debug("[VAST] " + message);
        }
    }

    static public void d(final @NonNull String TAG, final @NonNull String message) {
        d("[" + TAG + "] " + message);
    }

    static public void i(final @NonNull String message) {
        if (isDebugMode() || Log.isLoggable("VAST", Log.INFO)) {
            getLogger().info("[VAST] " + message);
        }
    }

    static public void i(final @NonNull String TAG, final @NonNull String message) {
        i("[" + TAG + "] " + message);
    }

    /**
     * Unlike v, d and i, warnings and errors skip the debug-mode and isLoggable check.
     */
    static public void w(final @NonNull String message) {
        getLogger().warn("[VAST] " + message);
    }

    static public void w(final @NonNull String TAG, final @NonNull String message) {
        w("[" + TAG + "] " + message);
    }

    static public void e(final @NonNull String message) {
        getLogger().error("[VAST] " + message);
    }

    static public void e(final @NonNull String TAG, final @NonNull String message) {
        VASTLog.e("[" + TAG + "] " + message);
    }

    static public void e(final @NonNull String TAG, final @NonNull String message, final @Nullable Throwable e) {
        e("[" + TAG + "] " + message, e);
    }

    static public void e(final @NonNull String message, final @Nullable Throwable e) {
        getLogger().error("[VAST] " + message, e);
    }
}
