package com.privito.sdk.utils;

import android.support.annotation.NonNull;

import java.nio.charset.Charset;

/**
 * Turns bytes into text that can be stored in a file, and back, through {@link Base64Utils}.
 */
public final class ByteCodec {

    private ByteCodec() {
    }

    @NonNull
    public static String encode(@NonNull byte[] data) throws CodecException {
        // Output is single-line Base64 text.
        return Base64Utils.encode(data);
    }

    /**
     * @param encoded the UTF-8 bytes of a string made by {@link #encode(byte[])}
     */
    @NonNull
    public static byte[] decode(@NonNull byte[] encoded) throws CodecException {
        // Base64 text is ASCII, so reading the bytes as UTF-8 leaves it unchanged.
        return Base64Utils.decode(new String(encoded, Charset.forName("UTF-8")));
    }
}
