/*
 * Severity levels from PRIVATE, the lowest, to ERROR; loggers compare ordinals, so the declaration
 * order is the filtering order.
 */
package com.privito.sdk.logger;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

public enum LogLevel {
    PRIVATE, VERBOSE, DEBUG, INFO, WARN, ERROR;

    @Nullable
    public static LogLevel fromString(
            @NonNull String raw
    ) {
        // Matches enum names ignoring case, so "warn" gives WARN; an empty or unknown string
        // returns null.
        if (!TextUtils.isEmpty(raw)) {
            for (LogLevel level : values()) {
                if (level.name().equalsIgnoreCase(raw)) {
                    return level;
                }
            }
        }
        return null;
    }
}
