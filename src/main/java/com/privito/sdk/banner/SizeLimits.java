package com.privito.sdk.banner;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

/**
 * Represents size limits of an element
 */
public class SizeLimits {
    @Nullable
    public final Integer minValue;
    @Nullable
    public final Integer maxValue;

    protected SizeLimits(@Nullable Integer minValue,
                         @Nullable Integer maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public static class Builder {
        @Nullable Integer minValue;
        @Nullable Integer maxValue;

        /**
         * Creates SizeLimits builder from JSON. ["element": {"min": 1, "max":100}]
         * @param json JSON with min/max element values
         */
        public Builder(@NonNull JSONObject json) {
            // -1 marks a missing key, so an explicit -1 is also treated as absent.
            if (json.optInt("min", -1) != -1) {
                minValue = json.optInt("min");
            }
            if (json.optInt("max", -1) != -1) {
                maxValue = json.optInt("max");
            }
        }

        /**
         * Returns built SizeLimits object
         * @return built object
         */
        @NonNull
        public SizeLimits build() {
            // Values below 1 mean no limit, e.g. {"min": 0, "max": 50} gives min null, max 50.
            if (minValue != null && minValue < 1) minValue = null;
            if (maxValue != null && maxValue < 1) maxValue = null;
            return new SizeLimits(
                    minValue,
                    maxValue);
        }
    }
}
