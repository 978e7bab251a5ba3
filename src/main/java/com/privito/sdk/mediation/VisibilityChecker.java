/*
 * A pluggable test of whether a possibly null view is visible enough under the given options; the
 * trackers delegate every check to an implementation.
 */
package com.privito.sdk.mediation;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

public interface VisibilityChecker {
    boolean isVisible(@Nullable View view, @NonNull VisibilityOptions options);
}
