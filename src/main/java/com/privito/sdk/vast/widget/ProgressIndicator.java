/*
 * Progress bar that starts hidden and switches between GONE and VISIBLE, so it takes no layout
 * space while hidden.
 */
package com.privito.sdk.vast.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.ProgressBar;

class ProgressIndicator extends ProgressBar {
    public ProgressIndicator(@NonNull Context context) {
        super(context);
        setVisibility(GONE);
    }

    void hide() {
        setVisibility(GONE);
    }

    void show() {
        setVisibility(VISIBLE);
    }
}
