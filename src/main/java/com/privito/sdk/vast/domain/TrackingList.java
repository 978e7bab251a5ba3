/*
 * Turns a list of Tracking values into builders, accepts more through addTracking, and builds them
 * back into trackings. Builders that return null are dropped. The outer abstract class holds
 * nothing itself and only groups the builder.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract class TrackingList {
    static class Builder {
        @Nullable
        private List<Tracking.Builder> trackings;

        Builder(@NonNull List<Tracking> trackings) {
            this.trackings = new ArrayList<>(trackings.size());
            for (Tracking tracking : trackings) {
                this.trackings.add(tracking.toBuilder());
            }
        }

        @NonNull
        Builder addTracking(@NonNull Tracking.Builder tracking) {
            if (trackings == null) {
                trackings = new ArrayList<>();
            }
            trackings.add(tracking);
            return this;
        }

        @NonNull
        List<Tracking> build() {
            final List<Tracking> result;
            // Example: two tracking builders where one has no URL yield a one-element list; with
            // no builders, build() returns the immutable empty list.
            if (trackings == null || trackings.isEmpty()) {
                result = Collections.emptyList();
            } else {
                result = new ArrayList<>(trackings.size());
                for (Tracking.Builder builder : trackings) {
                    final Tracking tracking = builder.build();
                    if (tracking != null) {
                        result.add(tracking);
                    }
                }
            }
            return result;
        }
    }
}
