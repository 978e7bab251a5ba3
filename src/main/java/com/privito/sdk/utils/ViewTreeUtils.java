package com.privito.sdk.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

public final class ViewTreeUtils {

    private ViewTreeUtils() {
    }

    /**
     * The content view of the window holding the view, else the top of its hierarchy.
     */
    @Nullable
    public static View findRootView(@NonNull View view) {
        final View root = view.getRootView();
        if (root == null) {
            return null;
        }
        // For a detached view, the root is its top ancestor. The search then covers only that
        // subtree.
        final View content = root.findViewById(android.R.id.content);
        return content != null ? content : root;
    }
}
