package com.privito.sdk.mediation;

import android.support.annotation.NonNull;

import java.util.List;

/**
 * Events an adapter reports to the ad that runs it.
 */
public interface MediationListener {
    void onStartLoad();

    void onFailedToLoad(@NonNull AdapterStatus status);

    void onBannerLoaded();

    void onBannerShow();

    /**
     * These overloads pass the impression and click URLs along with the event. The plain ones pass
     * none.
     */
    void onBannerShow(@NonNull List<String> impressionUrls);

    void onBannerClicked();

    void onBannerClicked(@NonNull List<String> clickUrls, @NonNull List<String> impressionUrls);

    void onBannerClose();
}
