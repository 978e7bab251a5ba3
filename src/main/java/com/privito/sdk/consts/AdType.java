package com.privito.sdk.consts;

import android.support.annotation.Nullable;

/**
 * Ad formats; the name is what the ad server gets as adPlace.type.
 */
public enum AdType {
    BANNER,
    INTERSTITIAL,
    NATIVE,
    VIDEO;

    /**
     * How long a loaded ad, and the media cached for it, stays usable: 30 minutes.
     */
    private static final long TTL_MILLIS = 30 * 60 * 1000L;

    /**
     * Every format shares the same TTL: 30 × 60 × 1000 = 1800000 ms.
     */
    public long ttlMillis() {
        return TTL_MILLIS;
    }

    @Nullable
    public static AdType parse(@Nullable String name) {
        if (name == null) {
            return null;
        }
        try {
            // valueOf is case-sensitive, so "banner" gives null, as does any unknown name.
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
