/*
 * Pool settings with the same JSON shape as CapacityConfig. Its builder returns an AdPoolConfig
 * instead of a plain CapacityConfig.
 */
package com.privito.sdk.banner;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

/**
 * The handshake's AD_POOL settings.
 */
public class AdPoolConfig extends CapacityConfig {

    public AdPoolConfig(@Nullable SizeLimits capacity, long ttlMillis) {
        super(capacity, ttlMillis);
    }

    public static class Builder extends CapacityConfig.Builder {

        public Builder(@NonNull JSONObject json) {
            super(json);
        }

        @NonNull
        @Override
        public AdPoolConfig build() {
            // An unset ttl is passed as 0, which the constructor turns back into a null ttlMillis.
            return new AdPoolConfig(capacity == null ? null : capacity.build(),
                    ttlMillis == null ? 0 : ttlMillis);
        }
    }
}
