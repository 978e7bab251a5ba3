package com.privito.sdk.banner;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.privito.sdk.banner.validation.AdValidator;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.listeners.BannerAdCallback;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.mediation.BannerSize;

/**
 * Static entry point that reuses one banner per ad unit, activity and container, creating it on
 * first request, and starts its load; not instantiable.
 */
public final class BannerAdPool {

    /**
     * One cache serves the whole process, across all activities.
     */
    @NonNull
    private static final BannerAdCache adCache = new BannerAdCache();

    private BannerAdPool() {
    }

    /**
     * Retrieves the {@link BannerAd} of the ad unit for this activity and container and starts
     * its load; the ad is shown in the container once loaded.
     *
     * @param adUnitId must not be null or empty
     * @param callback is invoked each time the banner state changes; null removes the callback
     */
    @NonNull
    @UiThread
    public static BannerAd load(@NonNull final Activity activity, @NonNull String adUnitId,
                                @NonNull final ViewGroup container, @NonNull BannerSize size,
                                @Nullable BannerAdCallback callback) {
        // A null adUnitId is rejected here too.
        if (TextUtils.isEmpty(adUnitId)) {
            throw new IllegalArgumentException("adUnitId is missing");
        }
        BannerAd ad = adCache.getValidAd(adUnitId, new AdValidator<BannerAd>() {
            @Override
            public boolean isValid(@NonNull BannerAd ad) {
                // These are identity checks, so a cached ad is reused only for the same activity
                // and container object. Otherwise a new ad is created and cached.
                if (ad.getContext() != activity || ad.getContainerView() != container) {
                    Logger.warn("Ad is already initialized for different activity or container.");
                    return false;
                }
                return true;
            }
        });
        if (ad == null) {
            final BannerAdImpl impl = new BannerAdImpl(activity, container, adUnitId, size,
                    new AutoRefreshController(), AdUnitStorage.getInstance(adUnitId, AdType.BANNER));
            // The wrapper is what gets cached and returned, so later loads hand back this same
            // object.
            final BannerAdWrapper wrapper = new BannerAdWrapper(impl, adCache);
            adCache.putAd(wrapper);
            ad = wrapper;
        }
        // This is set on every call, so the latest caller's callback replaces any earlier one.
        ad.setCallback(callback);
        // Every load restarts loading, even for a reused ad.
        ad.reloadAd();
        return ad;
    }
}
