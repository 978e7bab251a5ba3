package com.privito.sdk.mediation;

import android.support.annotation.UiThread;

/**
 * Adapter for an interstitial, which is shown explicitly once loaded.
 */
public interface InterstitialMediationAdapter extends MediationAdapter {
    /**
     * Runs on the UI thread, after the load has succeeded.
     */
    @UiThread
    void showAd();
}
