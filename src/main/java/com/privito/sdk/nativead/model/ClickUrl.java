package com.privito.sdk.nativead.model;

import android.support.annotation.Nullable;

/**
 * Where a click on a native ad leads: the direct URL, then the fallback.
 */
public interface ClickUrl {

    /**
     * May be null, as may the fallback URL.
     */
    @Nullable
    String getDestinationUrl();

    @Nullable
    String getFallbackUrl();
}
