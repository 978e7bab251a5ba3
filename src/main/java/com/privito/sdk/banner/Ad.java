package com.privito.sdk.banner;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * An ad of one ad unit, bound to the context it was created for.
 */
public interface Ad {

    @NonNull
    String getAdUnitId();

    @NonNull
    Context getContext();

    /**
     * BannerAdPool.load calls this on every request, including for a reused ad.
     */
    void reloadAd();

    boolean isReady();
}
