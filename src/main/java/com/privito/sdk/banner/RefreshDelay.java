/*
 * Records whether banner refreshing is held back, either until a deadline fixed when the object is
 * built or indefinitely in forever mode; isActive reports whether the hold still applies.
 */
package com.privito.sdk.banner;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

public final class RefreshDelay {
    private final long expiresAtMillis;
    private final long delayMillis;
    private final boolean foreverMode;

    private RefreshDelay(final long delayMillis, final boolean foreverMode) {
        this.delayMillis = delayMillis;
        this.foreverMode = foreverMode;
        // The deadline is fixed at construction. For example, a 2-minute delay gives now + 120000;
        // a zero delay gives 0, which is never active unless forever mode is on.
        this.expiresAtMillis = (delayMillis != 0) ? System.currentTimeMillis() + delayMillis : 0;
    }



    boolean isActive() {
        return foreverMode || expiresAtMillis > System.currentTimeMillis();
    }



    /**
     * Create instances of {@link RefreshDelay} objects. All default flags are turned off,
     * meaning no restrictions will imply on using banner.
     */
    public static class Builder {
        @Nullable
        private Long delayMillis;
        @Nullable
        private Boolean foreverMode;

        public Builder() {
        }

        /**
         * JSON without "minutes", or with -1, means forever mode. For example, "minutes": 3 gives
         * 180000 ms and turns forever mode off, while "minutes": 0 gives a delay that is inactive
         * at once.
         */
        public Builder(@NonNull JSONObject json) {
            foreverMode = true;
            if (json.optInt("minutes", -1) != -1) {
                delayMillis = json.optInt("minutes") * 60L * 1000L;
                foreverMode = false;
            }
        }

        @NonNull
        public Builder setDelayMillis(@Nullable Long delayMillis) {
            this.delayMillis = delayMillis;
            return this;
        }

        @NonNull
        public Builder setForeverMode(@Nullable Boolean foreverMode) {
            this.foreverMode = foreverMode;
            return this;
        }



        @NonNull
        public RefreshDelay build() {
            // Unset values default to no delay and no forever mode, so a bare builder builds a
            // delay that is never active.
            if (delayMillis == null) delayMillis = 0L;
            if (foreverMode == null) foreverMode = false;
            return new RefreshDelay(delayMillis, foreverMode);
        }
    }

}
