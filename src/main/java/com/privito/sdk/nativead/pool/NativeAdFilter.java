package com.privito.sdk.nativead.pool;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.banner.validation.AdValidator;
import com.privito.sdk.nativead.NativeAd;
import com.privito.sdk.nativead.NativeAdView;

/**
 * Accepts a pooled native ad only for the same context and the same view (null matches null).
 */
public class NativeAdFilter implements AdValidator<NativeAd> {

    @NonNull
    private final Context context;
    @Nullable
    private final NativeAdView adView;

    public NativeAdFilter(@NonNull Context context, @Nullable NativeAdView adView) {
        this.context = context;
        this.adView = adView;
    }

    @Override
    public boolean isValid(@NonNull NativeAd ad) {
        // Compares by identity, not equals. An ad is reused only for the very same context and
        // view instance, and two null views match.
        return ad.getContext() == context && ad.getAdView() == adView;
    }
}
