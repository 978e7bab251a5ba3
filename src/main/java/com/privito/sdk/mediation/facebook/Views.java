/*
 * Removes a view from its parent when that parent is a ViewGroup, and leaves any other view as it
 * is.
 */
package com.privito.sdk.mediation.facebook;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

final class Views {
    private Views() {
    }

    static void removeFromParent(@NonNull View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
