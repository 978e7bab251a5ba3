package com.privito.sdk.nativead.model;

import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

/**
 * An image asset of a native ad; width and height are -1 when unknown.
 */
public interface Image {

    @Nullable
    String getUrl();

    @Nullable
    Drawable getDrawable();

    /**
     * The width is -1 when unknown, so check it before computing aspect ratios.
     */
    int getWidth();

    int getHeight();
}
