package com.privito.sdk.mediation;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.logger.Logger;

/**
 * Logger for Mediation Adapter's wrapper
 */
public interface MediationLogger {

    /**
     * Logger
     */
    @NonNull
    MediationLogger LOGGER = new MediationLogger() {
        // Default implementation that forwards every call unchanged to the SDK-wide Logger, so
        // adapters share its output and its debug-mode switch.
        @Override
        public void error(@Nullable final String message, @NonNull final Exception exception) {
            // The message may be null; the exception is passed through so its stack trace is
            // logged with the message.
            Logger.error(message, exception);
        }

        @Override
        public void error(@Nullable final String message) {
            Logger.error(message);
        }

        @Override
        public void warn(@Nullable final String message) {
            Logger.warn(message);
        }

        @Override
        public void debug(@Nullable final String message) {
            Logger.debug(message);
        }

        @Override
        public void debug(@Nullable final String message, @NonNull final Exception exception) {
            Logger.debug(message, exception);
        }

        @Override
        public void info(@Nullable final String message) {
            Logger.info(message);
        }

        @Override
        public boolean isDebugMode() {
            // Reports the SDK Logger's flag, so adapters can skip building costly debug text when
            // it is off.
            return Logger.isDebugMode();
        }
    };

    /**
     * Sends info message
     *
     * @param message log message
     */
    void info(@Nullable String message);

    /**
     * Sends error message with provided exception
     *
     * @param message   log message
     * @param exception exception
     */
    void error(@Nullable String message, @NonNull Exception exception);

    /**
     * Sends error message only
     *
     * @param message log message
     */
    void error(@Nullable String message);

    /**
     * Sends warning message
     *
     * @param message log message
     */
    void warn(@Nullable String message);

    /**
     * Sends debug message
     *
     * @param message log message
     */
    void debug(@Nullable String message);

    /**
     * Sends debug message with provided exception
     *
     * @param message   log message
     * @param exception exception
     */
    void debug(@Nullable String message, @NonNull Exception exception);

    /**
     * Indicates of developer mode enabled
     *
     * @return {@code true} if developer mode enabled, {@code false} otherwise
     */
    boolean isDebugMode();
}
