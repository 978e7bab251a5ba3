/*
 * Decodes a bitmap from a stream with one decode at a time across all callers, through a shared
 * lock, and returns null when decoding fails or runs out of memory.
 */
package com.privito.sdk.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.InputStream;

final class BitmapDecoder {

    private static final Object DECODE_LOCK = new Object();

    @Nullable
    static Bitmap decodeBitmap(final @NonNull InputStream inputStream) {
        Bitmap bitmap = null;
        synchronized (DECODE_LOCK) {
            try {
                bitmap = BitmapFactory.decodeStream(inputStream, null, null);
            } catch (final OutOfMemoryError ignored) {}
        }
        return bitmap;
    }

}
