/*
 * Adds an optional maximum video count to the min/max capacity limits of SizeLimits. Its Builder
 * lets the parent builder read the JSON, then reads maxVideo itself. build is overridden to return
 * buildVideoCapacity, so a caller holding a SizeLimits.Builder still gets the video variant.
 */
package com.privito.sdk.banner;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

public class VideoCapacityConfig extends SizeLimits {
    // FIELDS --------------------------------------------------------------------------------------

    @Nullable
    public final Integer maxVideo;


    // INIT ----------------------------------------------------------------------------------------

    public VideoCapacityConfig(@Nullable Integer minCapacity, @Nullable Integer maxCapacity,
                               @Nullable Integer maxVideo) {
        super(minCapacity, maxCapacity);

        this.maxVideo = maxVideo;
    }


    // BUILDER -------------------------------------------------------------------------------------

    public static class Builder extends SizeLimits.Builder{

        // FIELDS ----------------------------------------------------------------------------------

        @Nullable
        private Integer maxVideo;

        // PUBLIC METHODS --------------------------------------------------------------------------

        @Override
        @NonNull
        public SizeLimits build() {
            return buildVideoCapacity();
        }

        public Builder(@NonNull JSONObject capacityConfig) {
            super(capacityConfig);

            // -1 marks an absent key, so an explicit maxVideo of -1 counts as missing.
            if (capacityConfig.optInt("maxVideo", -1) != -1) {
                this.maxVideo = capacityConfig.optInt("maxVideo");
            }
        }

        @NonNull
        public VideoCapacityConfig buildVideoCapacity() {
            // The parent build runs first and its result is discarded; minValue and maxValue are
            // then read from the builder's fields.
            super.build();

            // Zero or negative maxVideo becomes null, so 0 is stored the same as an absent value.
            if (maxVideo == null || maxVideo < 1) {
                maxVideo = null;
            }

            return new VideoCapacityConfig(minValue, maxValue, maxVideo);
        }
    }
}
