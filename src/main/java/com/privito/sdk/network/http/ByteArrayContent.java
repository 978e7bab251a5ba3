/*
 * Request body held in memory. String content is encoded as UTF-8 and the byte count becomes the
 * content length, so "é" gives length 2, not 1.
 */
package com.privito.sdk.network.http;

import android.support.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class ByteArrayContent extends HttpContent {

    @NonNull
    private final byte[] bytes;
    @NonNull
    private final InputStream stream;

    public ByteArrayContent(@NonNull final String content, @NonNull final String contentType)
            throws UnsupportedEncodingException {
        this(content.getBytes("UTF-8"), contentType);
    }

    public ByteArrayContent(@NonNull final byte[] content, @NonNull final String contentType) {
        super(contentType, content.length);
        // The clone keeps later changes to the caller's array out of what writeTo sends.
        this.bytes = content.clone();
        this.stream = new ByteArrayInputStream(content);
    }

    @Override
    public void writeTo(@NonNull final OutputStream out) throws IOException {
        // Writes the whole array on every call, so the same body can be written more than once.
        out.write(bytes);
    }

}
