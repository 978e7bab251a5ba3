/*
 * Extends the capacity config with a typed VideoCapacityConfig, so callers get the video limits
 * without casting. The parent builder receives the same JSON and supplies ttlMillis, while this
 * Builder parses a nested capacity object itself when one is present. build delegates to
 * buildFrequencyConfig, so code holding a CapacityConfig.Builder still gets a FrequencyConfig.
 */
package com.privito.sdk.banner;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import org.json.JSONObject;

public class FrequencyConfig extends CapacityConfig {
    // FIELDS --------------------------------------------------------------------------------------

    @Nullable
    @VisibleForTesting
    public final VideoCapacityConfig capacity;


    // INIT ----------------------------------------------------------------------------------------

    @VisibleForTesting
    public FrequencyConfig(@Nullable VideoCapacityConfig capacity, long ttlMillis) {
        super(capacity, ttlMillis);
        // The same object passed to super is kept here with its video-specific type.
        this.capacity = capacity;
    }

    // BUILDER -------------------------------------------------------------------------------------

    public static class Builder extends CapacityConfig.Builder {

        // FIELDS ----------------------------------------------------------------------------------

        @Nullable
        VideoCapacityConfig.Builder capacity;


        // PUBLIC METHODS --------------------------------------------------------------------------

        @NonNull
        @Override
        public CapacityConfig build() {
            return buildFrequencyConfig();
        }

        public Builder(@NonNull JSONObject frequencyConfig) {
            super(frequencyConfig);

            // A missing or non-object capacity entry leaves capacity null.
            if (frequencyConfig.optJSONObject("capacity") != null) {
                capacity = new VideoCapacityConfig.Builder(frequencyConfig.optJSONObject("capacity"));
            }
        }

        @NonNull
        public FrequencyConfig buildFrequencyConfig() {
            // A missing capacity gives a null capacity, and a ttlMillis left null by the parent
            // builder becomes 0.
            return new FrequencyConfig(
                    capacity == null ? null : capacity.buildVideoCapacity(),
                    ttlMillis == null ? 0 : ttlMillis);
        }
    }
}
