/*
 * Immutable description of one HTTP request, built through Builder. It has a required URL, a
 * method that defaults to GET, headers and an optional body. The constructor keeps a read-only
 * copy of the headers, and toBuilder gives a mutable copy, so a changed request can be derived
 * without touching the original.
 */
package com.privito.sdk.network.http;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class HttpRequest {

    @NonNull
    private final String url;
    @NonNull
    private final HttpMethod method;
    @NonNull
    private final Map<String, String> headers;
    @Nullable
    private final HttpContent body;

    private HttpRequest(
            @NonNull final String url,
            @NonNull final HttpMethod method,
            @NonNull final Map<String, String> headers,
            @Nullable final HttpContent body
    ) {
        this.url = url;
        this.method = method;
        // Copying before wrapping keeps later changes to the builder's map out of this request.
        this.headers = Collections.unmodifiableMap(new HashMap<>(headers));
        this.body = body;
    }

    @NonNull
    public String getUrl() {
        return url;
    }

    @NonNull
    public HttpMethod getMethod() {
        return method;
    }

    @NonNull
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Nullable
    public HttpContent getBody() {
        return body;
    }

    @NonNull
    public Builder toBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        @Nullable
        private String url;
        @Nullable
        private HttpMethod method;
        @Nullable
        private Map<String, String> headers;
        @Nullable
        private HttpContent body;

        public Builder() {
        }

        /**
         * The headers are copied into a new map, but the body object is shared with the original
         * request.
         */
        public Builder(@NonNull final HttpRequest origin) {
            this.url = origin.url;
            this.method = origin.method;
            this.headers = new HashMap<>(origin.headers);
            this.body = origin.body;
        }

        @NonNull
        public Builder setUrl(@Nullable final String url) {
            this.url = url;
            return this;
        }

        @NonNull
        public Builder setMethod(@Nullable final HttpMethod method) {
            this.method = method;
            return this;
        }

        @NonNull
        public Builder setBody(@Nullable final HttpContent body) {
            this.body = body;
            return this;
        }

        @NonNull
        public Builder addHeader(@NonNull final String key, @Nullable final String value) {
            // The map is created on first use; adding a key that is already present replaces its
            // earlier value.
            if (headers == null) {
                headers = new HashMap<>();
            }
            headers.put(key, value);
            return this;
        }

        @NonNull
        public HttpRequest build() {
            // A null or empty URL is rejected with IllegalArgumentException; its format is checked
            // only when HttpClient opens the connection.
            if (TextUtils.isEmpty(url)) {
                throw new IllegalArgumentException("url");
            }
            // Defaults are written back into the builder, so a later build on the same builder
            // reuses them.
            if (method == null) {
                method = HttpMethod.GET;
            }
            if (headers == null) {
                headers = new HashMap<>();
            }
            return new HttpRequest(url, method, headers, body);
        }

    }

}
