package com.privito.sdk.mediation;

import android.support.annotation.UiThread;

/**
 * Adapter for a banner; registerImpression is called once the container is visible.
 */
public interface BannerMediationAdapter extends MediationAdapter {
    /**
     * Runs on the UI thread, once the container is visible.
     */
    @UiThread
    void registerImpression();
}
