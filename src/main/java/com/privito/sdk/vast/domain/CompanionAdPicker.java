/*
 * Compares each companion's pixel size with the display size read once at construction and keeps
 * the largest area among those that fit.
 */
package com.privito.sdk.vast.domain;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;

import java.util.Collection;

/**
 * Picks the largest companion that fits the screen, otherwise the first one.
 */
public class CompanionAdPicker implements Companion.Picker {
    private final int screenWidth;
    private final int screenHeight;

    public CompanionAdPicker(@NonNull Context context) {
        // Taken from the current display at construction; the stored size does not follow later
        // changes.
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    @Nullable
    @Override
    public Companion pick(@NonNull Collection<Companion> companions) {
        Companion best = null;
        for (Companion companion : companions) {
            final boolean fits = companion.width <= screenWidth && companion.height <= screenHeight;
            // Both dimensions must fit, and since the test is strictly greater, equal areas keep
            // the earlier companion.
            if (fits && (best == null || companion.width * companion.height > best.width * best.height)) {
                best = companion;
            }
        }
        // Empty input gives null. When none fits, the first one in iteration order is used, for
        // example a lone 728x90 on a 480-pixel-wide screen.
        return best != null || companions.isEmpty() ? best : companions.iterator().next();
    }
}
