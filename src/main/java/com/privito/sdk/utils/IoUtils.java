/*
 * Stream helpers built around copy, which moves bytes from an input to an output stream in 8 KB
 * chunks. The read helpers copy into memory, and write copies into a file. copy, the read helpers
 * and write never close the input stream they are given. Only write closes a stream, the file
 * stream it opens itself.
 */
package com.privito.sdk.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public final class IoUtils {

    private IoUtils() {
    }

    /**
     * Null is a no-op and an IOException from close is swallowed, so this can sit in a finally
     * block without masking an earlier exception.
     */
    public static void closeQuietly(@Nullable Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void copy(@NonNull InputStream in, @NonNull OutputStream out) throws IOException {
        final byte[] buffer = new byte[8192];
        int count;
        // Loops until read reports end of stream with -1, and each pass writes only the count
        // bytes actually read, not the whole buffer.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Reads the whole stream; the stream is left open.
     */
    @NonNull
    public static byte[] toByteArray(@NonNull InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    /**
     * Alias of toByteArray: the whole stream is held in memory.
     */
    @NonNull
    public static byte[] readBytes(@NonNull InputStream in) throws IOException {
        return toByteArray(in);
    }

    /**
     * Another alias of toByteArray with the same memory cost.
     */
    @NonNull
    public static byte[] read(@NonNull InputStream in) throws IOException {
        return toByteArray(in);
    }

    /**
     * Writes the stream into the file, replacing what was there.
     */
    public static void write(@NonNull File file, @NonNull InputStream in) throws IOException {
        // FileOutputStream truncates an existing file, so old content is replaced, not appended
        // to.
        final OutputStream out = new FileOutputStream(file);
        try {
            copy(in, out);
        } finally {
            // Closed in finally so the file handle is released even when copy throws.
            closeQuietly(out);
        }
    }
}
