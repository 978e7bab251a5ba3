/*
 * Specializes the ad cache so that an ad being discarded is told its activity was destroyed.
 */
package com.privito.sdk.banner;

import android.support.annotation.NonNull;

public class ActivityDestroyAdHandler<T1 extends Ad & LifecycleCallback, T2 extends T1> extends AdCache<T1, T2> {

    @Override
    protected void discardAd(@NonNull T1 ad) {
        ad.onActivityDestroyed();
    }

}
