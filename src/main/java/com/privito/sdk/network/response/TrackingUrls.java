/*
 * Collects click and impression tracking URL lists from an optional JSON object. The builder
 * parses the "click" and "impression" arrays into UrlList holders, dropping null and empty
 * entries, and build() fills in empty lists for anything missing. The resulting TrackingUrls
 * exposes both lists as unmodifiable views.
 */
package com.privito.sdk.network.response;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackingUrls {
    @NonNull
    public final List<String> clickUrls;
    @NonNull
    public final List<String> impressionUrls;

    private TrackingUrls(@NonNull List<String> clickUrls, @NonNull List<String> impressionUrls) {
        // The wrapped lists cannot be changed through these fields.
        this.clickUrls = Collections.unmodifiableList(clickUrls);
        this.impressionUrls = Collections.unmodifiableList(impressionUrls);
    }

    public static class TrackingUrlsBuilder {
        @Nullable
        private UrlList clicks;
        @Nullable
        private UrlList impressions;

        /**
         * A null JSON object is accepted and yields two empty lists.
         */
        public TrackingUrlsBuilder(@Nullable JSONObject json) {
            parse(json);
        }

        private void parse(@Nullable JSONObject json) {
            if (json != null) {
                // optJSONArray gives null when the key is missing or not an array, so such keys
                // are skipped.
                if (json.optJSONArray("click") != null) {
                    this.clicks = new UrlList(json.optJSONArray("click"));
                }
                if (json.optJSONArray("impression") != null) {
                    this.impressions = new UrlList(json.optJSONArray("impression"));
                }
            }
        }

        @NonNull
        public TrackingUrls build() {
            // Missing lists become empty holders, so build() never passes null.
            if (this.clicks == null) {
                this.clicks = new UrlList();
            }
            if (this.impressions == null) {
                this.impressions = new UrlList();
            }
            return new TrackingUrls(this.clicks.getUrls(), this.impressions.getUrls());
        }
    }

    private static class UrlList {
        @Nullable
        private List<String> urls;

        UrlList() {
        }

        UrlList(@NonNull JSONArray json) {
            int length = json.length();
            this.urls = new ArrayList<>(length);
            String url;
            for (int i = 0; i < length; i += 1) {
                // JSON nulls and empty strings are skipped, and non-string values are turned to
                // text: ["a", null, "", 5] gives ["a", "5"].
                url = json.isNull(i) ? null : json.optString(i, null);
                if (!TextUtils.isEmpty(url)) {
                    this.urls.add(url);
                }
            }
        }

        @NonNull
        public List<String> getUrls() {
            // A holder from the empty constructor returns an empty list instead of null.
            return this.urls == null ? Collections.<String>emptyList() : this.urls;
        }
    }

}
