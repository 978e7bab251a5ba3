/*
 * Preloads the resources of a server-delivered native ad and then hands the finished ad data to
 * the app as assets, letting the app wire its own impression and click views. Progress goes to the
 * mediation listener in this order: onStartLoad when loadAd starts, then onBannerLoaded or
 * onFailedToLoad when the resource loader calls back, then onBannerShow when the impression
 * tracker records a view and onBannerClicked on each click. The invalidated flag is set by
 * invalidateAd, by activity destroy and by an interrupted load, and the shown code never clears
 * it. After it is set, load results, impressions and clicks are dropped. The latency builder times
 * only the resource fetch, from loadAd to whichever loader callback arrives.
 */
package com.privito.sdk.nativead;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.view.View;

import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.Latency;
import com.privito.sdk.mediation.Latent;
import com.privito.sdk.mediation.NativeAdData;
import com.privito.sdk.mediation.NativeAdResourceLoader;
import com.privito.sdk.mediation.StandaloneVisibilityChecker;
import com.privito.sdk.mediation.ViewImpressionTracker;
import com.privito.sdk.mediation.VisibilityChecker;
import com.privito.sdk.network.response.TrackingUrls;
import com.privito.sdk.nativead.model.AdChoice;
import com.privito.sdk.nativead.model.NativeAssets;
import com.privito.sdk.ui.listener.UrlClickListener;

import java.io.IOException;
import java.util.Collection;

/**
 * Serves as the loader's listener, the tracker's listener and the click listener for registered
 * views, so every callback path ends in this object.
 */
class NativeAdAdapter implements View.OnClickListener, Latent, NativeAdResourceLoader.Listener, ViewImpressionTracker.Listener, NativeAssetsAdapter {

    @NonNull
    private final Context context;
    @NonNull
    private final NativeAdResourceLoader.Options options;
    @NonNull
    private final TrackingUrls callbacks;
    @NonNull
    private final NativeAdMediationListener mediationListener;
    @NonNull
    private final NativeAdResourceLoader resourceLoader;
    @NonNull
    private final Latency.Builder latencyBuilder;
    @NonNull
    private final VisibilityChecker visibilityChecker;
    @NonNull
    private final AdUnitStorage adUnitStorage;
    /**
     * Created by registerView and destroyed by release. It is null before any view is registered
     * and after release.
     */
    @Nullable
    private ViewImpressionTracker impressionTracker;
    /**
     * Not final because onAllResourceLoaded swaps in a rebuilt copy carrying the loaded resources.
     * getNativeAssets and the click path read whichever copy is current.
     */
    @NonNull
    private NativeAdData nativeAdData;
    /**
     * Once true, every later loader result and show or click notification is ignored.
     */
    private boolean invalidated;

    /**
     * Creates its own resource loader, latency builder and standalone visibility checker. The test
     * constructor below takes these as arguments instead.
     */
    NativeAdAdapter(@NonNull Context context,
                    @NonNull NativeAdData nativeAdData,
                    @NonNull TrackingUrls callbacks,
                    @NonNull AdUnitStorage adUnitStorage,
                    @NonNull NativeAdResourceLoader.Options options,
                    @NonNull NativeAdMediationListener mediationListener) {
        this(
            context,
            nativeAdData,
            callbacks,
            options,
            new NativeAdResourceLoader(context),
            new Latency.Builder(),
            new StandaloneVisibilityChecker(),
            adUnitStorage,
            mediationListener);
    }

    @VisibleForTesting
    NativeAdAdapter(@NonNull Context context,
                    @NonNull NativeAdData nativeAdData,
                    @NonNull TrackingUrls callbacks,
                    @NonNull NativeAdResourceLoader.Options options,
                    @NonNull NativeAdResourceLoader resourceLoader,
                    @NonNull Latency.Builder latency,
                    @NonNull VisibilityChecker visibilityChecker,
                    @NonNull AdUnitStorage adUnitStorage,
                    @NonNull NativeAdMediationListener mediationListener) {
        this.context = context;
        this.nativeAdData = nativeAdData;

        this.options = options;
        this.resourceLoader = resourceLoader;
        this.latencyBuilder = latency;
        this.visibilityChecker = visibilityChecker;

        this.adUnitStorage = adUnitStorage;
        this.callbacks = callbacks;
        this.mediationListener = mediationListener;
    }

    /**
     * Pause and resume need no work here. Only destroy matters, because it invalidates the
     * adapter.
     */
    @Override
    public void onActivityResumed() {

    }

    @Override
    public void onActivityPaused() {

    }

    @Override
    public void onActivityDestroyed() {
        invalidateAd();
    }

    @Override
    public void loadAd() {
        if (!invalidated) {
            mediationListener.onStartLoad();
            // The timer starts before the load, so the stop in either loader callback measures the
            // whole resource fetch.
            latencyBuilder.startCdnMeasure();
            // Passes this as the listener, so the result comes back through onAllResourceLoaded or
            // onFailedToLoad.
            resourceLoader.load(nativeAdData.adData, options, this);
        }
    }

    @Override
    public void interruptLoadAd() {
        // The guard keeps a second interrupt, or an interrupt after destroy, from reporting a
        // second failure.
        if (!invalidated) {
            // The adapter is invalidated before the failure is reported, so a loader callback
            // arriving afterwards is ignored instead of reporting success after the failure.
            invalidateAd();
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    public void invalidateAd() {
        invalidated = true;
        release();
        resourceLoader.release();
    }

    @Override
    public void onAllResourceLoaded(@NonNull NativeAdData.AdData adData) {
        if (!invalidated) {
            latencyBuilder.stopCdnMeasure();
            // Rebuilds the ad data with the loaded resources. The builder can still return null,
            // and then the load counts as failed even though the fetch itself succeeded.
            NativeAdData newNativeAdData = nativeAdData.newBuilder().setAdData(adData).build();
            if (newNativeAdData == null) {
                Logger.error("[Privito] fail to load resources");
                mediationListener.onFailedToLoad(AdapterStatus.ERROR);
            } else {
                // The new data is stored before the listener is notified, so a listener that reads
                // getNativeAssets sees the loaded resources.
                nativeAdData = newNativeAdData;
                mediationListener.onBannerLoaded();
            }
        }
    }

    @Override
    public void onFailedToLoad(@NonNull IOException exception) {
        if (!invalidated) {
            latencyBuilder.stopCdnMeasure();
            Logger.error("[Privito] fail to load resources");
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    public void registerView(@NonNull View view) {
        // The tracker uses the ad unit's impression options and reports back through
        // recordImpression, which leads to notifyBannerShown.
        impressionTracker = ViewImpressionTracker.from(
            view,
            this,
            adUnitStorage.getImpressionOptions(),
            visibilityChecker
        );
    }

    @Override
    public void registerViews(@NonNull Collection<View> views) {
        for (View view : views) {
            // Each view's clicks go to onClick and then notifyBannerClicked. An empty collection
            // registers nothing.
            view.setOnClickListener(this);
        }
    }

    @Override
    public void registerAdChoiceView(@NonNull View view) {
        // Installs the AdChoice click-through on the view. The view is left
        // untouched when the ad has no AdChoice.
        AdChoice adChoice = nativeAdData.getAdChoice();
        if (adChoice != null) {
            view.setOnClickListener(new UrlClickListener(adChoice.getClickUrl()));
        }
    }

    @Override
    public void release() {
        // Repeated calls do nothing once the tracker has been cleared.
        if (impressionTracker != null) {
            impressionTracker.destroy();
            impressionTracker = null;
        }
    }

    public void notifyBannerShown() {
        if (!invalidated) {
            mediationListener.onBannerShow(callbacks.impressionUrls);
        }
    }

    public void notifyBannerClicked() {
        if (!invalidated) {
            // Reports the click and impression URLs before opening the destination. Both steps are
            // skipped after invalidation.
            mediationListener.onBannerClicked(callbacks.clickUrls, callbacks.impressionUrls);
            nativeAdData.openDestinationUrl(context);
        }
    }

    @Override
    @Nullable
    public NativeAssets getNativeAssets() {
        // Returns the ad data itself as the assets. After a successful load this is the rebuilt
        // copy with the resources.
        return nativeAdData;
    }

    @Override
    public void recordImpression(@NonNull View view) {
        notifyBannerShown();
    }

    @Override
    public void onClick(@NonNull View view) {
        notifyBannerClicked();
    }

    @Override
    @Nullable
    public Latency getLatency() {
        // Builds a new Latency from the builder's measurements on every call.
        return latencyBuilder.build();
    }
}
