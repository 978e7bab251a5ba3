/*
 * Turns a list of Impression values into builders, accepts more through addImpression, and builds
 * them back into impressions. Builders that return null are dropped.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

abstract class ImpressionList {

    static class Builder {
        @NonNull
        private final List<Impression.Builder> impressions;

        Builder(@NonNull List<Impression> impressions) {
            this.impressions = new ArrayList<>(impressions.size());
            for (Impression it : impressions) {
                this.impressions.add(it.toBuilder());
            }
        }

        @NonNull
        Builder addImpression(@NonNull Impression.Builder impression) {
            impressions.add(impression);
            return this;
        }

        @NonNull
        List<Impression> build() {
            // Always returns a new ArrayList, even when empty, because the builder list is created
            // in the constructor and is never null.
            final List<Impression> result = new ArrayList<>(impressions.size());
            for (Impression.Builder it : impressions) {
                final Impression impression = it.build();
                if (impression != null) {
                    result.add(impression);
                }
            }
            return result;
        }
    }
}
