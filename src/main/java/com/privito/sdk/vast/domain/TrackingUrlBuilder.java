/*
 * Expands the macros of a tracking URL. The optional error code, content playhead and asset URI
 * are substituted when set, and every build() call inserts a fresh cache-busting number. The
 * setters return this for chaining and may be called in any order before build().
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.vast.util.VASTLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TrackingUrlBuilder {

    @NonNull
    private final String url;

    @Nullable
    private Integer errorCode;

    @Nullable
    private Integer contentPlayhead;

    @Nullable
    private String assetUri;

    private TrackingUrlBuilder(@NonNull String url) {
        this.url = url;
    }

    @NonNull
    public static TrackingUrlBuilder create(@NonNull String url) {
        return new TrackingUrlBuilder(url);
    }


    @NonNull
    private static String formatTime(int timeMillis) {
        // Formats milliseconds as HH:MM:SS.mmm; for example 3723456 becomes 01:02:03.456.
        return String.format(Locale.US, "%02d:%02d:%02d.%03d",
                TimeUnit.MILLISECONDS.toHours(timeMillis),
                TimeUnit.MILLISECONDS.toMinutes(timeMillis) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(timeMillis) % TimeUnit.MINUTES.toSeconds(1),
                (timeMillis % 1000));
    }

    @NonNull
    private static String randomCacheBuster() {
        // Zero-pads a random whole number to at least eight digits; for example 1234 gives
        // 00001234.
        return String.format(Locale.US, "%08d", Math.round(Math.random() * 100000000));
    }

    @NonNull
    public TrackingUrlBuilder setErrorCode(@Nullable Integer errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    @NonNull
    public String build() {
        // A macro whose value is unset stays in the URL unchanged; each replaceAll replaces every
        // occurrence.
        String result = url;
        if (errorCode != null) result = result.replaceAll("\\[ERRORCODE\\]", String.valueOf(errorCode));
        if (contentPlayhead != null) {
            final String timeString = formatTime(contentPlayhead);
            result = result.replaceAll("\\[CONTENTPLAYHEAD\\]", timeString);
        }
        if (assetUri != null) {
            try {
                // The asset URI is form-encoded before insertion; if UTF-8 encoding fails, the
                // error is logged and the macro is left in place.
                final String encodedVideoUri = URLEncoder.encode(assetUri, "UTF-8");
                result = result.replaceAll("\\[ASSETURI\\]", encodedVideoUri);
            }
            catch (UnsupportedEncodingException e) {
                VASTLog.e("Failed to encode url", e);
            }
        }
        // The cache buster is always replaced, with one random value shared by all its occurrences
        // in this call.
        return result.replaceAll("\\[CACHEBUSTING\\]", randomCacheBuster());
    }

    @NonNull
    public TrackingUrlBuilder setContentPlayhead(@Nullable Integer contentPlayhead) {
        this.contentPlayhead = contentPlayhead;
        return this;
    }

    @NonNull
    public TrackingUrlBuilder setAssetUri(@Nullable String assetUri) {
        this.assetUri = assetUri;
        return this;
    }
}
