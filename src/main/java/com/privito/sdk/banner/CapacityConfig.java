package com.privito.sdk.banner;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

/**
 * Ad pool settings: how many ads it holds and how long each stays usable.
 */
public class CapacityConfig {

    @Nullable
    public final SizeLimits capacity;
    /**
     * TTL of a pooled ad in ms; null when unset (the pool's default applies).
     */
    @Nullable
    public final Long ttlMillis;

    public CapacityConfig(@Nullable SizeLimits capacity, long ttlMillis) {
        this.capacity = capacity;
        // Zero or negative becomes null, so a ttl of 0 always means unset.
        this.ttlMillis = ttlMillis > 0 ? ttlMillis : null;
    }

    public static class Builder {
        @Nullable
        SizeLimits.Builder capacity;
        @Nullable
        Long ttlMillis;

        /**
         * {"capacity": {"min": 1, "max": 3}, "ttl": seconds}; a ttl below 1 is unset.
         */
        public Builder(@NonNull JSONObject json) {
            if (json.optJSONObject("capacity") != null) {
                capacity = new SizeLimits.Builder(json.optJSONObject("capacity"));
            }
            // The ttl is in seconds: "ttl": 30 gives 30 000 ms. A missing key reads as -1, so
            // missing, 0 and negative values all stay unset.
            if (json.optLong("ttl", -1) > 0) {
                ttlMillis = json.optLong("ttl") * 1000L;
            }
        }

        @NonNull
        public CapacityConfig build() {
            return new CapacityConfig(capacity == null ? null : capacity.build(),
                    ttlMillis == null ? 0 : ttlMillis);
        }
    }
}
