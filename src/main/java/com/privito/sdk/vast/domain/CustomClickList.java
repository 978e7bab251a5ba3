/*
 * Turns a list of CustomClick values into builders and back. The builder copies existing clicks
 * and accepts more through addCustomClick. build() keeps only those builders that produce a click.
 * The outer abstract class holds nothing itself and only groups the builder.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract class CustomClickList {
    static class Builder {
        @Nullable
        private List<CustomClick.Builder> customClicks;

        Builder(@NonNull List<CustomClick> customClicks) {
            this.customClicks = new ArrayList<>(customClicks.size());
            for (CustomClick customClick : customClicks) {
                this.customClicks.add(customClick.toBuilder());
            }
        }

        @NonNull
        Builder addCustomClick(@NonNull CustomClick.Builder customClick) {
            // The lazy creation here guards against a null list, although the only constructor
            // already creates one.
            if (customClicks == null) {
                customClicks = new ArrayList<>();
            }
            customClicks.add(customClick);
            return this;
        }

        @NonNull
        List<CustomClick> build() {
            final List<CustomClick> result;
            // Example: two builders where one has no URL yield a one-element list; no builders at
            // all yield an immutable empty list.
            if (customClicks == null || customClicks.isEmpty()) {
                result = Collections.emptyList();
            } else {
                result = new ArrayList<>(customClicks.size());
                for (CustomClick.Builder builder : customClicks) {
                    final CustomClick customClick = builder.build();
                    if (customClick != null) {
                        result.add(customClick);
                    }
                }
            }
            return result;
        }
    }
}
