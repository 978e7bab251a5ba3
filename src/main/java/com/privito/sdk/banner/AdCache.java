/*
 * Keeps at most one ad per ad unit id, held through weak references so the cache does not keep ads
 * alive on its own. Subclasses store entries with putAd, and callers fetch with getValidAd, which
 * drops entries that are collected or that fail a check. Every access synchronizes on the cache
 * instance.
 */
package com.privito.sdk.banner;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.banner.validation.AdValidator;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public abstract class AdCache<T1 extends Ad, T2 extends T1> {

    @NonNull
    private final Map<String, WeakReference<T2>> adRefs = new HashMap<>();

    protected AdCache() {
    }

    @Nullable
    @SafeVarargs
    public final synchronized T1 getValidAd(@NonNull String adUnitId, @NonNull AdValidator<T1>... checks) {
        // An entry is dropped in two cases: its referent was garbage-collected, or a check
        // rejected it. With no checks passed, any live ad is returned.
        final WeakReference<T2> adRef = adRefs.get(adUnitId);
        if (adRef != null) {
            final T1 ad = adRef.get();
            if (ad != null) {
                for (AdValidator<T1> check : checks) {
                    if (!check.isValid(ad)) {
                        discardAd(ad);
                        removeAd(adUnitId);
                        return null;
                    }
                }
                return ad;
            } else {
                removeAd(adUnitId);
            }
        }
        return null;
    }

    @Nullable
    protected synchronized T1 putAd(@NonNull T2 ad) {
        // A second put for the same ad unit id replaces the entry. The previous ad, if still
        // reachable, is returned instead of being passed to discardAd.
        final WeakReference<T2> old = adRefs.put(ad.getAdUnitId(), new WeakReference<>(ad));
        return old == null ? null : old.get();
    }

    @Nullable
    protected synchronized T1 removeAd(@NonNull String adUnitId) {
        final WeakReference<T2> adRef = adRefs.remove(adUnitId);
        return adRef == null ? null : adRef.get();
    }

    protected abstract void discardAd(@NonNull T1 ad);

}
