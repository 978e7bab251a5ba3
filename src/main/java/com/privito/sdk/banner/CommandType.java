/*
 * Kinds of mediation command; fromValue matches names case-insensitively and returns null, not
 * UNKNOWN, for null or unmatched input.
 */
package com.privito.sdk.banner;

import android.support.annotation.Nullable;

public enum CommandType {
    GET_CLIENT_AD, GET_SERVER_AD, SHOW_AD, UNKNOWN;

    @Nullable
    public static CommandType fromValue(@Nullable final String str) {
        for (CommandType type : values()) {
            if (type.name().equalsIgnoreCase(str)) {
                return type;
            }
        }
        return null;
    }
}
