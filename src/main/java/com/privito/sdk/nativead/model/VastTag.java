package com.privito.sdk.nativead.model;

import android.support.annotation.Nullable;

/**
 * The VAST document of a native video ad.
 */
public interface VastTag {

    /**
     * Null when the tag has no XML body, so check before parsing.
     */
    @Nullable
    String getXml();
}
