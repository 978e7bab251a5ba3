package com.privito.sdk.mediation;

/**
 * One ad network's loader for one ad. A loadAd ends in exactly one onBannerLoaded or
 * onFailedToLoad on its listener; after invalidateAd the adapter stays silent.
 */
public interface MediationAdapter {
    void onActivityResumed();

    void onActivityPaused();

    void onActivityDestroyed();

    void loadAd();

    /**
     * Called on timeout: invalidates the adapter and reports onFailedToLoad(ERROR) once.
     */
    void interruptLoadAd();

    /**
     * After this the adapter reports nothing, so a late load result is dropped.
     */
    void invalidateAd();
}
