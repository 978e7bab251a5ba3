/*
 * Three response outcomes, looked up either by name ignoring case or by ordinal.
 */
package com.privito.sdk.mediation;

import android.support.annotation.Nullable;

public enum ResponseStatus {
    OK,
    EMPTY,
    ERROR;

    @Nullable
    public static ResponseStatus parse(@Nullable String value) {
        for (ResponseStatus v : values()) {
            // A null or unmatched string fails every comparison, so parse("ok") gives OK and
            // parse(null) gives null.
            if (v.name().equalsIgnoreCase(value)) {
                return v;
            }
        }
        return null;
    }

    @Nullable
    public static ResponseStatus parse(int value) {
        for (ResponseStatus v : values()) {
            if (v.ordinal() == value) {
                return v;
            }
        }
        // An out-of-range ordinal such as 3 or -1 throws here, whereas the string lookup returns
        // null.
        throw new IllegalArgumentException("Invalid ResponseStatus: <" + value + ">");
    }
}
