/*
 * Request body streamed from a file, with its length taken from the file size when the content is
 * created.
 */
package com.privito.sdk.network.http;

import android.support.annotation.NonNull;

import com.privito.sdk.utils.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileContent extends HttpContent {

    @NonNull
    private final File file;

    public FileContent(@NonNull final File file, @NonNull final String contentType) {
        // File.length() is read once here: it gives 0 for a missing file, and a later change in
        // size does not reach the Content-Length header.
        super(contentType, file.length());
        this.file = file;
    }

    @Override
    public void writeTo(@NonNull final OutputStream out) throws IOException {
        // Each call opens a fresh stream and closes it even when copying throws.
        final FileInputStream fileInput = new FileInputStream(file);
        try {
            IoUtils.copy(fileInput, out);
        } finally {
            IoUtils.closeQuietly(fileInput);
        }
    }

}
