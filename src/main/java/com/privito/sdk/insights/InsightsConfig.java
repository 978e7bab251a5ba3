/*
 * Immutable dispatcher settings: worker thread name, endpoint, connection timeout and an optional
 * cache file. Builder fills empty or unset values with defaults. Components.configure uses equals
 * to decide whether to rebuild the dispatcher.
 */
package com.privito.sdk.insights;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.File;

public final class InsightsConfig {

    @NonNull
    /*package*/ final String threadName;
    @NonNull
    /*package*/ final String endpoint;
    /*package*/ final int connectionTimeout;
    @Nullable
    /*package*/ final File cacheFile;

    private InsightsConfig(@NonNull String threadName,
                           @NonNull String endpoint,
                           int connectionTimeout,
                           @Nullable File cacheFile) {
        this.threadName = threadName;
        this.endpoint = endpoint;
        this.connectionTimeout = connectionTimeout;
        this.cacheFile = cacheFile;
    }

    /**
     * All four fields must match; cacheFile is compared null-safely, and two null files count as
     * equal.
     */
    @Override
    public boolean equals(@Nullable Object object) {
        boolean result;
        if (this == object) {
            result = true;
        } else if (!(object instanceof InsightsConfig)) {
            result = false;
        } else {
            InsightsConfig config = (InsightsConfig) object;
            result = connectionTimeout == config.connectionTimeout
                    && threadName.equals(config.threadName)
                    && endpoint.equals(config.endpoint)
                    && (cacheFile != null ? cacheFile.equals(config.cacheFile) : config.cacheFile == null);
        }
        return result;
    }

    /**
     * Kept consistent with equals: it combines the same four fields with the 31 multiplier, and a
     * null cacheFile adds 0.
     */
    @Override
    public int hashCode() {
        int result = threadName.hashCode();
        result = 31 * result + endpoint.hashCode();
        result = 31 * result + connectionTimeout;
        result = 31 * result + (cacheFile != null ? cacheFile.hashCode() : 0);
        return result;
    }

    /**
     * Only the endpoint has a setter, so build always uses the default thread name and timeout and
     * a null cache file.
     */
    public static class Builder {
        @Nullable
        private String threadName;
        @Nullable
        private String endpoint;
        @Nullable
        private Integer connectionTimeout;
        @Nullable
        private File cacheFile;

        @NonNull
        public Builder setEndpoint(@Nullable String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        /**
         * TextUtils.isEmpty treats null and "" alike, so an empty endpoint gets the default. The
         * defaults are written back into the builder, so building again gives equal configs.
         */
        @NonNull
        public InsightsConfig build() {
            if (TextUtils.isEmpty(threadName)) {
                threadName = "Sdk_Insights";
            }
            if (TextUtils.isEmpty(endpoint)) {
                endpoint = "https://signals.sdk.example/v1/config";
            }
            if (connectionTimeout == null) {
                connectionTimeout = 60000;
            }
            return new InsightsConfig(threadName, endpoint, connectionTimeout, cacheFile);
        }

    }
}
