/*
 * Rejects a pooled interstitial unless its context is the exact context instance given at
 * construction, logging a possible-leak warning, so a lookup only reuses ads bound to that same
 * activity.
 */
package com.privito.sdk.interstitial;

import android.content.Context;
import android.support.annotation.NonNull;

import com.privito.sdk.banner.validation.AdValidator;
import com.privito.sdk.logger.Logger;

class InterstitialAdContextValidator implements AdValidator<InterstitialAd> {

    @NonNull
    private final Context context;

    InterstitialAdContextValidator(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public boolean isValid(@NonNull InterstitialAd ad) {
        // Reference comparison, not equals, so only the identical context object passes.
        if (ad.getContext() != context) {
            Logger.warn("Ad is already initialized for different context. Possible memory leak may occur.");
            return false;
        }
        return true;
    }

}
