/*
 * Supplies RsaEncryptor instances, so each key string yields its own RSA encoder.
 */
package com.privito.sdk.insights;

import android.support.annotation.NonNull;

import java.io.IOException;

class RsaEncryptorFactory implements EncoderFactory {

    @NonNull
    @Override
    public Encoder createEncoder(@NonNull String key) throws IOException {
        return new RsaEncryptor(key);
    }
}
