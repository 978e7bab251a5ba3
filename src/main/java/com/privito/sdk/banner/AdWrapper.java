/*
 * Decorates an ad by forwarding each Ad and LifecycleCallback call to the wrapped instance, and
 * ties that ad to a cache. When the activity is destroyed, the cache entry for its ad unit id is
 * removed.
 */
package com.privito.sdk.banner;

import android.content.Context;
import android.support.annotation.NonNull;

public abstract class AdWrapper<T extends Ad & LifecycleCallback> implements Ad, LifecycleCallback {
    @NonNull
    protected final T ad;
    @NonNull
    protected final AdCache<? extends T, ? extends T> adSource;


    public AdWrapper(@NonNull T ad,
                     @NonNull AdCache<T, ? extends T> adSource){
        this.ad = ad;
        this.adSource = adSource;
    }


    @Override
    @NonNull
    public String getAdUnitId() {
        return ad.getAdUnitId();
    }


    @Override
    @NonNull
    public Context getContext() {
        return ad.getContext();
    }

    @Override
    public void reloadAd() {
        ad.reloadAd();
    }

    @Override
    public boolean isReady() {
        return ad.isReady();
    }

    @Override
    public void onActivityResumed() {
        ad.onActivityResumed();
    }

    @Override
    public void onActivityPaused() {
        ad.onActivityPaused();
    }

    @Override
    public void onActivityDestroyed() {
        ad.onActivityDestroyed();
        // The wrapped ad is torn down before the cache entry keyed by its ad unit id is removed,
        // so a later getValidAd for that id returns null.
        adSource.removeAd(ad.getAdUnitId());
    }
}
