/*
 * Holds the id, sequence and ad id that creatives share, plus a self-typed builder. The builder's
 * setters return the concrete subclass builder through self(), so chained calls keep the subclass
 * type. build() passes the three stored values to createCreative, which each subclass implements
 * and which may return null.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

abstract class BaseCreative {
    @Nullable final String id;
    @Nullable final Integer sequence;
    @Nullable final String adId;

    protected BaseCreative(@Nullable String id, @Nullable Integer sequence, @Nullable String adId) {
        this.id = id;
        this.sequence = sequence;
        this.adId = adId;
    }

    static abstract class Builder<T extends Builder<T, R>, R extends BaseCreative> {
        @Nullable
        private String id;
        @Nullable
        private Integer sequence;
        @Nullable
        private String adId;

        Builder() {
        }

        /**
         * Copies the three shared values from an existing creative, so a subclass's toBuilder can
         * carry them over unchanged.
         */
        Builder(@NonNull BaseCreative creative) {
            this.id = creative.id;
            this.sequence = creative.sequence;
            this.adId = creative.adId;
        }

        @NonNull
        public T setSequence(@Nullable Integer sequence) {
            this.sequence = sequence;
            return self();
        }

        @NonNull
        public T setId(@Nullable String id) {
            this.id = id;
            return self();
        }

        @NonNull
        abstract T self();

        @NonNull
        public T setAdId(@Nullable String adId) {
            this.adId = adId;
            return self();
        }

        @Nullable
        protected abstract R createCreative(@Nullable String id, @Nullable Integer sequence, @Nullable String adId);

        /**
         * The result may be null because createCreative decides whether the collected data makes a
         * creative.
         */
        @Nullable
        R build() {
            return createCreative(id, sequence, adId);
        }
    }
}
