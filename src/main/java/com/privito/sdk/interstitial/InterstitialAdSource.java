/*
 * Pool of interstitial wrappers built on the activity-destroy handler, with insertion synchronized
 * so concurrent puts do not interleave.
 */
package com.privito.sdk.interstitial;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.banner.ActivityDestroyAdHandler;

class InterstitialAdSource extends ActivityDestroyAdHandler<InterstitialAd, InterstitialAdWrapper> {

    @Nullable
    @Override
    public synchronized InterstitialAd putAd(@NonNull InterstitialAdWrapper ad) {
        return super.putAd(ad);
    }

}
