package com.privito.sdk.utils;

import android.support.annotation.Nullable;

/**
 * The max-age of a Cache-Control header, as an absolute expiry time.
 */
public final class CacheControl {

    @Nullable
    private final Long maxAge;

    private CacheControl(@Nullable Long maxAge) {
        this.maxAge = maxAge;
    }

    /**
     * @return the wall-clock time in ms when the response expires (now + max-age), or null when
     * the header has no max-age
     */
    @Nullable
    public Long getMaxAge() {
        return maxAge;
    }

    public static class Builder {
        @Nullable
        private final String header;

        public Builder(@Nullable String cacheControlHeader) {
            this.header = cacheControlHeader;
        }

        public CacheControl build() {
            Long expiry = null;
            if (header != null) {
                // Directives are split on commas. If max-age appears twice, the later one wins.
                for (String directive : header.split(",")) {
                    String[] parts = directive.trim().split("=", 2);
                    if (parts.length == 2 && "max-age".equalsIgnoreCase(parts[0].trim())) {
                        try {
                            // max-age is in seconds. For example, max-age=60 read at t ms gives t
                            // + 60000. Quotes are stripped, so max-age="60" works too. A
                            // non-numeric value is ignored.
                            expiry = System.currentTimeMillis()
                                    + Long.parseLong(parts[1].trim().replace("\"", "")) * 1000L;
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            }
            return new CacheControl(expiry);
        }
    }
}
