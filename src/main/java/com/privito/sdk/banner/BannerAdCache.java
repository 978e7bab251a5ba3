/*
 * Cache of banner wrappers keyed by ad unit id; putAd is made public and hands storage to the
 * superclass.
 */
package com.privito.sdk.banner;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

class BannerAdCache extends ActivityDestroyAdHandler<BannerAd, BannerAdWrapper> {

    @Nullable
    @Override
    public synchronized BannerAd putAd(@NonNull BannerAdWrapper ad) {
        return super.putAd(ad);
    }
}
