package com.privito.sdk.mediation;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

/**
 * When a native ad counts as seen: the share of it on screen, and for how long. Built from the
 * handshake's IMPRESSION_CHECKING settings; an empty object gives the defaults.
 */
public class ImpressionOptions extends VisibilityOptions {
    final long minVisibleDurationMillis;

    ImpressionOptions(int minViewablePercent, long minVisibleDurationMillis) {
        super(minViewablePercent);
        this.minVisibleDurationMillis = minVisibleDurationMillis;
    }

    public static class Builder {
        /**
         * Defaults: half the ad on screen for one second.
         */
        private int minViewablePercent = 50;
        private long minVisibleDurationMillis = 1000L;

        /**
         * A null json, missing keys or values that aren't numbers all keep the defaults.
         */
        public Builder(@Nullable JSONObject json) {
            if (json != null) {
                minViewablePercent = json.optInt("minViewablePercent", minViewablePercent);
                // The key has no unit suffix, but the value is taken as milliseconds.
                minVisibleDurationMillis = json.optLong("minVisibleDuration", minVisibleDurationMillis);
            }
        }

        @NonNull
        public ImpressionOptions build() {
            return new ImpressionOptions(minViewablePercent, minVisibleDurationMillis);
        }
    }
}
