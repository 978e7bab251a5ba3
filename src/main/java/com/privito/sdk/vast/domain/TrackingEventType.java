/*
 * Maps each VAST tracking event constant to the string it is named by in the ad markup, so
 * fromValue can turn text read from a document back into a constant.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Tracking events.
 */
public enum TrackingEventType {

    CREATIVE_VIEW("creativeView"),
    START("start"),
    FIRST_QUARTILE("firstQuartile"),
    MID_POINT("midpoint"),
    THIRD_QUARTILE("thirdQuartile"),
    COMPLETE("complete"),
    PAUSE("pause"),
    RESUME("resume"),
    CLOSE("close"),
    CLOSE_LINEAR("closeLinear"),
    PROGRESS("progress"),
    SKIP("skip");

    @NonNull
    private final String value;

    TrackingEventType(final @NonNull String value) {
        this.value = value;
    }

    /** Returns value of {@link TrackingEventType} by {@link TrackingEventType#value} */
    @Nullable
    static public TrackingEventType fromValue(final @Nullable String value) {
        // Linear scan that ignores case; unknown text and null both give null, because
        // equalsIgnoreCase returns false for null.
        for (final TrackingEventType event : values()) {
            if (event.value.equalsIgnoreCase(value)) {
                return event;
            }
        }
        return null;
    }
}
