/*
 * Contract for deciding whether a view counts as visible.
 */
package com.privito.sdk.vast.widget.tracking;

import android.support.annotation.Nullable;
import android.view.View;

public interface VastVisibilityChecker {
	boolean isVisible(@Nullable View view);
}
