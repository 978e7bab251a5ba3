package com.privito.sdk.banner;

import android.support.annotation.NonNull;

/**
 * An ad cache that notifies each discarded ad that its activity was destroyed.
 */
public class ActivityDestroyAdHandler<T1 extends Ad & LifecycleCallback, T2 extends T1> extends AdCache<T1, T2> {

    /**
     * The cast requires every cached ad to also implement ActivityDestroyedCallback, or it throws
     * ClassCastException.
     */
    @Override
    protected void discardAd(@NonNull T1 ad) {
        ((ActivityDestroyedCallback) ad).onActivityDestroyed();
    }

}
