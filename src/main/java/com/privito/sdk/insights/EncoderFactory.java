/*
 * Builds an Encoder for a key string; building may throw IOException.
 */
package com.privito.sdk.insights;

import android.support.annotation.NonNull;

import java.io.IOException;

interface EncoderFactory {
    @NonNull
    Encoder createEncoder(@NonNull String key) throws IOException;
}
