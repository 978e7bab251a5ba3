/*
 * Native ad for the assets API. The app receives raw NativeAssets in onAdLoaded and binds its own
 * views, then registers them here so the adapter can track impressions and clicks and open the
 * AdChoice link. For each mediation command, the base banner lifecycle calls createAdapter, which
 * builds the adapter through NativeAdapterFactory using the config's prefetch options. The
 * register and unregister methods need that adapter to exist; before it exists they only log an
 * error. Load, failure, show and click events go to an optional callback.
 */
package com.privito.sdk.nativead;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.view.View;

import com.privito.sdk.banner.AbstractBanner;
import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.banner.MediationCommand;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.listeners.NativeAssetsAdCallback;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.nativead.model.NativeAssets;

import java.util.Collection;

public class NativeAssetsAdImpl extends AbstractBanner<NativeAssetsAdapter> implements NativeAssetsAd {

    @NonNull
    private final NativeAssetsConfig config;
    @Nullable
    private NativeAssetsAdCallback callback;

    NativeAssetsAdImpl(@NonNull Context context,
                       @NonNull String adUnitId,
                       @NonNull NativeAssetsConfig config,
                       @NonNull AdUnitStorage adUnitStorage) {
        // The unit storage comes from the caller rather than being looked up by id.
        super(context, adUnitId, AdType.NATIVE, BannerSize.BANNER_SIZE_INTERSTITIAL, true, adUnitStorage);
        this.config = config;
    }

    @Override
    @Nullable
    public NativeAssetsAdCallback getCallback() {
        return callback;
    }

    @Override
    public void setCallback(@Nullable NativeAssetsAdCallback callback) {
        this.callback = callback;
    }

    @Override
    @NonNull
    public NativeAssetsConfig getConfig() {
        return config;
    }

    @Override
    public void registerViewForImpression(@NonNull View view) {
        if (adapter != null) {
            // The adapter's impression tracker watches this view and reports the impression when
            // it becomes visible.
            adapter.registerView(view);
        } else {
            Logger.error("Can't registerViewForImpression(). Cause it's not ready. State is " + state);
        }
    }

    @Override
    public void registerViewsForClick(@NonNull Collection<View> views) {
        if (adapter != null) {
            adapter.registerViews(views);
        } else {
            Logger.error("Can't registerViewsForClick(). Cause it's not ready. State is " + state);
        }
    }

    @Override
    public void registerAdChoiceViewForClick(@NonNull View view) {
        if (adapter != null) {
            // The adapter attaches the AdChoice click handler to this view.
            adapter.registerAdChoiceView(view);
        } else {
            Logger.error("Can't registerAdChoiceViewForClick(). Cause it's not ready. State is " + state);
        }
    }

    @Override
    public void unregisterViews() {
        if (adapter != null) {
            // Releases only the view tracking. The adapter stays, so views can be registered
            // again.
            adapter.release();
        } else {
            Logger.error("Can't unregisterViews(). Cause it's not ready. State is " + state);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    protected void onAdLoaded() {
        if (callback != null) {
            // A load that produced no assets is reported to the callback as an ERROR failure.
            NativeAssets nativeAssets = adapter != null ? adapter.getNativeAssets() : null;
            if (nativeAssets != null) {
                callback.onAdLoaded(this, nativeAssets);
            } else {
                Logger.error("Failed to load ");
                callback.onAdFailed(this, ResponseStatus.ERROR);
            }
        }
    }

    @Override
    protected void onAdLoadResult(@NonNull ResponseStatus responseStatus) {
        if (callback != null) {
            callback.onAdFailed(this, responseStatus);
        }
    }

    @Override
    protected void onAdShown() {
        if (callback != null) {
            callback.onAdOpened(this);
        }
    }

    @Override
    protected void onAdClicked() {
        if (callback != null) {
            callback.onAdClicked(this);
        }
    }

    /**
     * Assets ads report no close event.
     */
    @Override
    protected void onAdClosed() {

    }

    @NonNull
    @UiThread
    protected NativeAssetsAdapter createAdapter(@NonNull MediationCommand mediationCommand) throws InvalidConfigurationException {
        NativeAssetsLoadListener listener = new NativeAssetsLoadListener(mediationCommand);
        // Each command gets its own listener. The config's prefetch options decide how resources
        // are preloaded.
        return (NativeAssetsAdapter) mediationCommand.createAdapter(new NativeAdapterFactory(context, adUnitId, config.prefetchOptions, adUnitStorage, listener));
    }

    @Override
    @RequiresPermission("android.permission.INTERNET")
    @UiThread
    public void reloadAd() {
        loadAd();
    }

    @VisibleForTesting
    final class NativeAssetsLoadListener extends AbstractBanner<NativeAssetsAdapter>.MediationEvents implements NativeAdMediationListener {
        private NativeAssetsLoadListener(@NonNull MediationCommand mediationCommand) {
            super(mediationCommand);
        }
    }

}
