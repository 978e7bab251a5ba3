/*
 * Base class for request bodies. Subclasses supply writeTo, and openConnection sends the stored
 * type and length as the Content-Type and Content-Length headers.
 */
package com.privito.sdk.network.http;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.OutputStream;

public abstract class HttpContent {

    @NonNull
    private final String contentType;
    /**
     * Sent as Content-Length, so it has to equal the number of bytes writeTo produces.
     */
    private final long contentLength;

    public HttpContent(@NonNull final String contentType, final long contentLength) {
        this.contentType = contentType;
        this.contentLength = contentLength;
    }

    public abstract void writeTo(@NonNull final OutputStream out) throws IOException;

    public long getContentLength() {
        return contentLength;
    }

    @NonNull
    public String getContentType() {
        return contentType;
    }
}
