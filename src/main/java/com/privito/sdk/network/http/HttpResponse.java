/*
 * Immutable result of one HTTP exchange, assembled by Builder from the connection's status,
 * headers, length, reason phrase, content type and decoded body. Builder.build fills any gaps with
 * defaults: status 0, length -1, no headers, and content that returns null.
 */
package com.privito.sdk.network.http;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class HttpResponse {

    /**
     * Never null after build, because missing content is replaced by NullContent.
     */
    @NonNull
    private final ResponseContent<?> content;
    private final int statusCode;
    private final long contentLength;
    @Nullable
    private final String reasonPhrase;
    @NonNull
    private final Map<String, String> headers;
    @Nullable
    private final String contentType;

    private HttpResponse(
            @NonNull final ResponseContent<?> content,
            final int statusCode,
            final long contentLength,
            @Nullable final String reasonPhrase,
            @NonNull final Map<String, String> headers,
            @Nullable final String contentType
    ) {
        this.content = content;
        this.statusCode = statusCode;
        this.contentLength = contentLength;
        this.reasonPhrase = reasonPhrase;
        this.headers = Collections.unmodifiableMap(new HashMap<>(headers));
        this.contentType = contentType;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Nullable
    public <T> T getContent() {
        // Unchecked cast: the caller's assignment chooses T, so it must match what the
        // ContentFactory produced, or a ClassCastException is thrown where the value is used.
        return (T) content.getContent();
    }

    @Nullable
    public String getHeader(@NonNull final String key) {
        // Looks up the key exactly as stored, so its case must match the header name the server
        // sent.
        return headers.get(key);
    }

    public static final class Builder {

        @Nullable
        private ResponseContent<?> content;
        /**
         * Boxed so that build can tell an unset value from a real one.
         */
        @Nullable
        private Integer statusCode;
        @Nullable
        private Long contentLength;
        @Nullable
        private String reasonPhrase;
        @Nullable
        private Map<String, String> headers;
        @Nullable
        private String contentType;

        @NonNull
        public Builder setContent(@Nullable final ResponseContent<?> content) {
            this.content = content;
            return this;
        }

        @NonNull
        public Builder setStatusCode(@Nullable final Integer statusCode) {
            this.statusCode = statusCode;
            return this;
        }

        @NonNull
        public Builder setContentLength(@Nullable final Integer contentLength) {
            // Takes an int, as HttpURLConnection.getContentLength returns, where -1 means unknown;
            // the value is stored widened to long.
            this.contentLength = contentLength == null ? null : contentLength.longValue();
            return this;
        }

        @NonNull
        public Builder setReasonPhrase(@Nullable final String reasonPhrase) {
            this.reasonPhrase = reasonPhrase;
            return this;
        }

        @NonNull
        public Builder setHeaders(@Nullable final Map<String, String> headers) {
            // Copied so that later changes to the caller's map do not reach the response.
            this.headers = headers == null ? null : new HashMap<>(headers);
            return this;
        }

        @NonNull
        public Builder setContentType(@Nullable final String contentType) {
            this.contentType = contentType;
            return this;
        }

        @NonNull
        public HttpResponse build() {
            // Uses 0 for an unset status and -1 for an unset length.
            if (statusCode == null) {
                statusCode = 0;
            }
            if (contentLength == null) {
                contentLength = -1L;
            }
            if (headers == null) {
                headers = Collections.emptyMap();
            }
            if (content == null) {
                content = new NullContent();
            }
            return new HttpResponse(
                    content, statusCode, contentLength, reasonPhrase, headers, contentType
            );
        }

        /**
         * Empty content used when there is no body, so getContent returns null instead of failing
         * on a null field.
         */
        private static class NullContent implements ResponseContent<Object> {

            @Override
            @Nullable
            public Object getContent() {
                return null;
            }

        }

    }

}
