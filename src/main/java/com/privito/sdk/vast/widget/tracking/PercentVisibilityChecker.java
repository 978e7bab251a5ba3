/*
 * Decides whether a view shows at least a minimum percentage of its area on screen by comparing
 * its global visible rectangle with its full size.
 */
package com.privito.sdk.vast.widget.tracking;

import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.view.View;

public class PercentVisibilityChecker implements VastVisibilityChecker {
	private static final Rect visibleRect = new Rect();

	private final int minPercent;

	PercentVisibilityChecker(int minPercent) {
		this.minPercent = minPercent;
	}

	@Override
	public boolean isVisible(@Nullable final View view) {
		if (view != null && view.getVisibility() == View.VISIBLE && view.getParent() != null) {
			final long area = (long)view.getHeight() * view.getWidth();
			if (area > 0 && view.getGlobalVisibleRect(visibleRect)) {
				// Cross-multiplied longs avoid division: a 100x100 view with 50x100 visible at 50%
				// gives 500000 >= 500000, so true.
				if (100L * visibleRect.height() * visibleRect.width() >= area * minPercent) {
					return true;
				}
			}
		}
		return false;
	}
}
