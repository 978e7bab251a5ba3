/*
 * Encodes and decodes Base64 with Android's NO_WRAP flag and turns runtime failures into the
 * checked Base64Exception.
 */
package com.privito.sdk.utils;

import android.support.annotation.NonNull;
import android.util.Base64;

public final class Base64Utils {

    private Base64Utils() {
    }

    @NonNull
    public static byte[] decode(@NonNull String data) throws Base64Exception {
        try {
            // Malformed Base64 input makes Android throw IllegalArgumentException, which is
            // rethrown as checked.
            return Base64.decode(data, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new Base64Exception(e);
        }
    }

    @NonNull
    public static String encode(@NonNull byte[] data) throws Base64Exception {
        try {
            // NO_WRAP keeps the encoded output on one line with no line breaks.
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (RuntimeException e) {
            throw new Base64Exception(e);
        }
    }
}
