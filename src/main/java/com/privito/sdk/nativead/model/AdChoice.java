package com.privito.sdk.nativead.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * The AdChoice icon of a native ad and the URL it opens.
 */
public interface AdChoice {

    /**
     * Non-null by contract, unlike the caption below.
     */
    @NonNull
    Image getIcon();

    @Nullable
    String getIconCaption();

    @NonNull
    String getClickUrl();
}
