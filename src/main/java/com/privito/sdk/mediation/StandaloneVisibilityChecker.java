/*
 * Decides whether a view is on screen by comparing the area of its globally visible rectangle with
 * its full area and a minimum percentage from the options.
 */
package com.privito.sdk.mediation;

import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

public class StandaloneVisibilityChecker implements VisibilityChecker {
    /**
     * One Rect shared by every call and instance, overwritten by each getGlobalVisibleRect.
     */
    private static final Rect visibleRect = new Rect();

    @Override
    public boolean isVisible(@Nullable View view, @NonNull VisibilityOptions options) {
        if (view == null
                || view.getVisibility() != View.VISIBLE
                || view.getParent() == null) {
            return false;
        }
        // Computed as a long so large dimensions don't overflow an int; a zero-sized view counts
        // as not visible.
        final long totalViewArea = (long) view.getHeight() * view.getWidth();
        if (totalViewArea <= 0L) {
            return false;
        }
        if (!view.getGlobalVisibleRect(visibleRect)) {
            return false;
        }
        // Compare the visible share of the view, in percent, against the required minimum.
        final long visibleViewArea = visibleRect.height() * 100L * visibleRect.width();
        // Example: a 200×100 view with minViewablePercent 50 needs visible area × 100 ≥ 20000 ×
        // 50, so a visible 200×50 strip (10000) passes and 200×49 fails.
        return (visibleViewArea >= totalViewArea * options.minViewablePercent);
    }
}
