package com.privito.sdk.utils;

import android.support.annotation.NonNull;
import android.util.Base64;

/**
 * Turns bytes into text that can be stored in a file, and back.
 */
public final class ByteCodec {

    private ByteCodec() {
    }

    @NonNull
    public static String encode(@NonNull byte[] data) throws CodecException {
        try {
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (RuntimeException e) {
            throw new CodecException(e);
        }
    }

    /**
     * @param encoded the UTF-8 bytes of a string made by {@link #encode(byte[])}
     */
    @NonNull
    public static byte[] decode(@NonNull byte[] encoded) throws CodecException {
        try {
            return Base64.decode(encoded, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new CodecException(e);
        }
    }
}
