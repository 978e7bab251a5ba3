/*
 * Turns one signal string into an encoded string and may throw IOException.
 */
package com.privito.sdk.insights;

import android.support.annotation.NonNull;

import java.io.IOException;

interface Encoder {
    @NonNull
    String encode(@NonNull String signal) throws IOException;
}
