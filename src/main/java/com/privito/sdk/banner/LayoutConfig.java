/*
 * Holds a cached layout description for native ads: up to three JSON layouts (landscape, portrait,
 * default) plus their source URL, ETag and absolute expiry time. createView chooses the layout for
 * the device's current orientation and renders it with LayoutRenderer. The Builder fills a config
 * from stored JSON, from a layout array or from an existing config. toJson writes the same keys
 * the JSON constructor reads, so a config can be saved and restored.
 */
package com.privito.sdk.banner;

import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.privito.sdk.layout.LayoutRenderer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LayoutConfig implements ViewTemplate {
    @Nullable
    private final String eTag;
    @Nullable
    @VisibleForTesting
    final JSONObject landscape;
    @Nullable
    @VisibleForTesting
    final JSONObject portrait;
    @Nullable
    @VisibleForTesting
    final JSONObject defaultLayout;
    @NonNull
    private final String url;
    @Nullable
    private final Long expiration;

    private LayoutConfig(@NonNull final String url,
                         @Nullable final String eTag,
                         @Nullable final Long expiration,
                         @Nullable final JSONObject landscape,
                         @Nullable final JSONObject portrait,
                         @Nullable final JSONObject defaultLayout) {
        this.url = url;
        this.eTag = eTag;
        this.expiration = expiration;
        this.landscape = landscape;
        this.portrait = portrait;
        this.defaultLayout = defaultLayout;
    }

    @Nullable
    @VisibleForTesting
    JSONObject forOrientation(final int orientation) {
        // Falls back to the default layout when the matching orientation has no layout, or when
        // the orientation is neither landscape nor portrait. For example, landscape with only
        // portrait and default layouts set gives the default.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && landscape != null) {
            return landscape;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT && portrait != null) {
            return portrait;
        } else {
            return defaultLayout;
        }
    }

    @Nullable
    public View createView(@NonNull final Context context,
                           @Nullable final ViewGroup parent,
                           @NonNull final Class<?> nativeAdType) {
        final int orientation = context.getResources().getConfiguration().orientation;
        final JSONObject json = forOrientation(orientation);
        // Returns null instead of rendering when no layout fits the orientation.
        return json == null ? null : LayoutRenderer.render(context, json, parent, nativeAdType);
    }



    public boolean isUsable() {
        // Needs at least one layout and an expiry that has not passed; a config with no expiry
        // never expires.
        return hasLayout() && !isExpired();
    }

    public boolean hasLayout() {
        return landscape != null || portrait != null || defaultLayout != null;
    }

    private boolean isExpired() {
        // Expiry is an absolute wall-clock time in milliseconds and counts as reached at exactly
        // that instant.
        return expiration != null && System.currentTimeMillis() >= expiration;
    }

    @NonNull
    public String getUrl() {
        return url;
    }

    @Nullable
    public String getETag() {
        return eTag;
    }



    @NonNull
    public JSONObject toJson() throws JSONException {
        return fillJson(new JSONObject());
    }

    @NonNull
    private JSONObject fillJson(@NonNull final JSONObject json) throws JSONException {
        json.put("url", url);
        // A null value removes the key in org.json, so absent fields are left out of the output
        // and read back as null.
        json.put("etag", eTag);
        json.put("expiration", expiration);
        json.put("landscape", landscape);
        json.put("portrait", portrait);
        json.put("default", defaultLayout);
        return json;
    }

    @NonNull
    public Builder toBuilder() {
        return new Builder(this);
    }


    public static class Builder {
        @Nullable
        private String url;
        @Nullable
        private String eTag;
        @Nullable
        private Long expiration;
        @Nullable
        private JSONObject landscape;
        @Nullable
        private JSONObject portrait;
        @Nullable
        private JSONObject defaultLayout;

        public Builder() {
        }

        public Builder(@NonNull final JSONObject json) {
            // optString with a null fallback yields null for a missing URL or ETag, and build then
            // rejects a missing URL.
            this.url = json.optString("url", null);
            this.eTag = json.optString("etag", null);
            // -1 marks a missing expiry, so a stored expiry of exactly -1 is read back as no
            // expiry.
            if (json.optLong("expiration", -1) != -1) {
                this.expiration = json.optLong("expiration");
            }
            this.landscape = json.optJSONObject("landscape");
            this.portrait = json.optJSONObject("portrait");
            this.defaultLayout = json.optJSONObject("default");
        }

        /**
         * Layout objects are shared with the original config, not copied.
         */
        private Builder(@NonNull final LayoutConfig original) {
            this.url = original.url;
            this.eTag = original.eTag;
            this.expiration = original.expiration;
            this.landscape = original.landscape;
            this.portrait = original.portrait;
            this.defaultLayout = original.defaultLayout;
        }

        @NonNull
        public Builder setUrl(@Nullable final String url) {
            this.url = url;
            return this;
        }

        @NonNull
        public Builder setETag(@Nullable final String eTag) {
            this.eTag = eTag;
            return this;
        }

        @NonNull
        public Builder setExpiration(@Nullable final Long expiration) {
            this.expiration = expiration;
            return this;
        }

        @NonNull
        public Builder addLayouts(@NonNull final JSONArray json) {
            // Entries that are not objects, or have no meta object, or have an orientation other
            // than LANDSCAPE, PORTRAIT or DEFAULT (ignoring case), are skipped. A later entry with
            // the same orientation overwrites an earlier one, and layouts already in the builder
            // stay unless replaced.
            for (int i = 0; i < json.length(); i++) {
                final JSONObject layout = json.optJSONObject(i);
                if (layout != null) {
                    final JSONObject meta = layout.optJSONObject("meta");
                    if (meta == null) continue;

                    final String orientation = meta.optString("orientation");
                    if ("LANDSCAPE".equalsIgnoreCase(orientation)) {
                        this.landscape = layout;
                    } else if ("PORTRAIT".equalsIgnoreCase(orientation)) {
                        this.portrait = layout;
                    } else if ("DEFAULT".equalsIgnoreCase(orientation)) {
                        this.defaultLayout = layout;
                    }
                }
            }
            return this;
        }

        @Nullable
        public LayoutConfig build() {
            // A null or empty URL gives no config at all rather than an invalid one.
            return TextUtils.isEmpty(url)
                    ? null
                    : new LayoutConfig(url, eTag, expiration, landscape, portrait, defaultLayout);
        }
    }
}
