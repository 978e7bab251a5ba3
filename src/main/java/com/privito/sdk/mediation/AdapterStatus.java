package com.privito.sdk.mediation;

import android.support.annotation.Nullable;

/**
 * The outcome of a client adapter's load, sent by name as adapterStatus.
 */
public enum AdapterStatus {
    OK,
    EMPTY,
    ERROR;

    /**
     * Matches the name ignoring case; null or an unknown value gives null.
     */
    @Nullable
    public static AdapterStatus parse(@Nullable String value) {
        for (AdapterStatus v : values()) {
            if (v.name().equalsIgnoreCase(value)) {
                return v;
            }
        }
        return null;
    }
}
