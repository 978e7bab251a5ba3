/*
 * Holds the ad refresh timing and native-video flag read from a JSON object; the builder fills
 * what the JSON gives and build() puts defaults in the gaps.
 */
package com.privito.sdk.network.response;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

public class AdRefreshSettings {
    public final int refreshInterval;
    public final int delayInterval;
    public final boolean nativeVideoAllowed;

    public AdRefreshSettings(int refreshInterval, int delayInterval, boolean nativeVideoAllowed) {
        this.refreshInterval = refreshInterval;
        this.delayInterval = delayInterval;
        this.nativeVideoAllowed = nativeVideoAllowed;
    }

    public static class AdRefreshSettingsBuilder {
        private
        @Nullable
        Integer refreshInterval;
        private
        @Nullable
        Integer delayInterval;
        private
        @Nullable
        Boolean nativeVideoAllowed;

        public AdRefreshSettingsBuilder() {
        }

        public AdRefreshSettingsBuilder(@NonNull JSONObject json) {
            // A missing or non-numeric key reads as -1 and leaves the field null, so a value that
            // is really -1 also counts as absent.
            if (json.optInt("refreshInterval", -1) != -1) {
                this.refreshInterval = json.optInt("refreshInterval");
            }
            if (json.optInt("delayInterval", -1) != -1) {
                this.delayInterval = json.optInt("delayInterval");
            }
            // optBoolean gives false for a missing key, so after this constructor the flag is
            // never null; the null check in build() matters only for the empty constructor.
            this.nativeVideoAllowed = json.optBoolean("nativeVideoAllowed");
        }

        /**
         * Defaults when unset: refresh -1, delay 0, native video false.
         */
        public AdRefreshSettings build() {
            if (this.refreshInterval == null) {
                this.refreshInterval = -1;
            }
            if (this.delayInterval == null) {
                this.delayInterval = 0;
            }
            if (this.nativeVideoAllowed == null) {
                this.nativeVideoAllowed = Boolean.FALSE;
            }

            return new AdRefreshSettings(this.refreshInterval, this.delayInterval, this.nativeVideoAllowed);
        }
    }
}
