package com.privito.sdk.nativead.pool;

import android.support.annotation.NonNull;

import com.privito.sdk.banner.validation.AdValidator;
import com.privito.sdk.nativead.NativeAssetsAd;
import com.privito.sdk.nativead.NativeAssetsConfig;

/**
 * Accepts a pooled native assets ad only when it was built with an equal config.
 */
public class NativeAssetsAdFilter implements AdValidator<NativeAssetsAd> {

    @NonNull
    private final NativeAssetsConfig config;

    public NativeAssetsAdFilter(@NonNull NativeAssetsConfig config) {
        this.config = config;
    }

    @Override
    public boolean isValid(@NonNull NativeAssetsAd ad) {
        // Matching rests on NativeAssetsConfig.equals. By the equals contract a null config on the
        // ad gives false.
        return config.equals(ad.getConfig());
    }
}
