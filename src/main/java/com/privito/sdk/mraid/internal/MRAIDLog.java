/*
 * Routes SDK log messages to a pluggable Logger, prefixing each with "[MRAID]" and, in the
 * two-argument forms, a bracketed tag. Until setLogger is called, messages go to a built-in Logger
 * whose methods do nothing. Verbose, debug and info messages pass only when debug mode is on or
 * the platform reports the MRAID tag loggable at that level. Warnings and errors are always
 * forwarded. All state is static and shared by every caller.
 */
package com.privito.sdk.mraid.internal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

public final class MRAIDLog {

    @NonNull
    private static final String TAG = "MRAID";
    /**
     * When true, this makes v, d and i forward their messages and makes getLevel report VERBOSE,
     * whatever the platform's log settings are.
     */
    private static boolean debug = false;


    /**
     * Null until setLogger is called; getLogger falls back to LOGGER while it is null.
     */
    @Nullable
    private static MRAIDLog.Logger logger;
    /**
     * The default Logger discards every message, so nothing is output until a real Logger is
     * installed.
     */
    @NonNull
    private static final MRAIDLog.Logger LOGGER = new MRAIDLog.Logger() {
        @Override
        public void verbose(@NonNull String msg) {
        }

        @Override
        public void debug(@NonNull String msg) {
        }

        @Override
        public void info(@NonNull String msg) {
        }

        @Override
        public void warn(@NonNull String msg) {
        }

        @Override
        public void error(@NonNull String msg) {
        }

        @Override
        public void error(@NonNull String msg, @Nullable Throwable tr) {
        }
    };

    private MRAIDLog() {
    }

    @NonNull
    private static MRAIDLog.Logger getLogger() {
        return logger == null ? LOGGER : logger;
    }

    /**
     * Replaces the shared Logger for all callers; passing null despite the annotation makes
     * getLogger fall back to the discarding default.
     */
    public static void setLogger(@NonNull MRAIDLog.Logger logger) {
        MRAIDLog.logger = logger;
    }

    /**
     * Checks levels from VERBOSE up to ERROR and returns the first one enabled, or -1 if none is.
     * For example, if the tag is loggable at INFO but not DEBUG, it returns Log.INFO (4).
     */
    public static int getLevel() {
        int level = -1;
        if (debug || Log.isLoggable(TAG, Log.VERBOSE)) {
            level = Log.VERBOSE;
        } else if (Log.isLoggable(TAG, Log.DEBUG)) {
            level = Log.DEBUG;
        } else if (Log.isLoggable(TAG, Log.INFO)) {
            level = Log.INFO;
        } else if (Log.isLoggable(TAG, Log.WARN)) {
            level = Log.WARN;
        } else if (Log.isLoggable(TAG, Log.ERROR)) {
            level = Log.ERROR;
        }
        return level;
    }

    public static void v(@NonNull String tag, @NonNull String msg) {
        // The tag is wrapped before the shared prefix is added, so tag "Ad" and msg "shown" are
        // passed on as "[MRAID] [Ad] shown".
        v("[" + tag + "] " + msg);
    }

    public static void v(@NonNull String msg) {
        if (debug || Log.isLoggable(TAG, Log.VERBOSE)) {
            getLogger().verbose("[MRAID] " + msg);
        }
    }

    public static void d(@NonNull String tag, @NonNull String msg) {
        d("[" + tag + "] " + msg);
    }

    public static void d(@NonNull String msg) {
        if (debug || Log.isLoggable(TAG, Log.DEBUG)) {
            getLogger().debug("[MRAID] " + msg);
        }
    }

    public static void i(@NonNull String tag, @NonNull String msg) {
        i("[" + tag + "] " + msg);
    }

    public static void i(@NonNull String msg) {
        if (debug || Log.isLoggable(TAG, Log.INFO)) {
            getLogger().info("[MRAID] " + msg);
        }
    }

    public static void w(@NonNull String tag, @NonNull String msg) {
        w("[" + tag + "] " + msg);
    }

    public static void w(@NonNull String msg) {
        // Unlike v, d and i, warnings skip the level check and always reach the Logger.
        getLogger().warn("[MRAID] " + msg);
    }

    public static void e(@NonNull String tag, @NonNull String msg) {
        e("[" + tag + "] " + msg);
    }

    public static void e(@NonNull String msg) {
        // Errors are always forwarded too, with no debug-mode or isLoggable check.
        getLogger().error("[MRAID] " + msg);
    }

    public static void e(@NonNull String msg, @Nullable Throwable tr) {
        getLogger().error("[MRAID] " + msg, tr);
    }

    public static boolean isDebugMode() {
        return debug;
    }

    public static void setDebugMode(boolean debugMode) {
        debug = debugMode;
    }


    /**
     * Implementations receive messages that already carry the "[MRAID]" prefix, and the throwable
     * passed to error may be null.
     */
    public interface Logger {
        void verbose(@NonNull String msg);

        void debug(@NonNull String msg);

        void info(@NonNull String msg);

        void warn(@NonNull String msg);

        void error(@NonNull String msg);

        void error(@NonNull String msg, @Nullable Throwable tr);
    }
}
