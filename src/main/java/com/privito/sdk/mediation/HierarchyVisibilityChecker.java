package com.privito.sdk.mediation;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Like StandaloneVisibilityChecker, but every ancestor of the view must be visible too.
 */
public class HierarchyVisibilityChecker extends StandaloneVisibilityChecker {
    @Override
    public boolean isVisible(@Nullable View view, @NonNull VisibilityOptions options) {
        // isShown fails if this view or any ancestor is not VISIBLE; it runs before the standalone
        // test.
        return view != null && view.isShown() && super.isVisible(view, options);
    }
}
