/*
 * Adapts an AdMob native ad load to the mediation listener: the adapter registers itself as the
 * AdLoader's AdListener, so load failures, opens and leave-application events come back here and
 * are turned into listener calls. loadAd sends a request that is built once, at construction.
 * Subclasses set up the ad type through forAdType and produce the AdMob view through buildAdView,
 * which renderAdView wraps around the Privito view's children before starting impression tracking.
 * One isDestroyed flag, set by invalidateAd, stops further loads and every listener-forwarding
 * callback.
 */
package com.privito.sdk.mediation.admob;

import android.Manifest;
import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.annotation.UiThread;
import android.util.Printer;
import android.view.View;

import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.Dumpable;
import com.privito.sdk.mediation.ImpressionOptions;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.NativeMediationAdapter;
import com.privito.sdk.mediation.NativeMediationListener;
import com.privito.sdk.mediation.ViewImpressionTracker;
import com.privito.sdk.mediation.ViewImpressionTrackerManager;
import com.privito.sdk.mediation.VisibilityChecker;
import com.privito.sdk.nativead.NativeAdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;

abstract class AdMobNativeMediationAdapter extends AdListener
        implements NativeMediationAdapter, ViewImpressionTracker.Listener, Dumpable {

    @NonNull
    final NativeMediationListener mediationListener;
    @NonNull
    private final MediationLogger mediationLogger;
    @NonNull
    private final AdLoader adLoader;
    @NonNull
    private final AdRequest adRequest;
    @NonNull
    private final ViewImpressionTrackerManager impressionTrackerManager;
    /**
     * Set only by invalidateAd and never reset, so after onActivityDestroyed or interruptLoadAd
     * the adapter neither loads again nor reports events.
     */
    private boolean isDestroyed;

    AdMobNativeMediationAdapter(@NonNull final Args args,
                                @NonNull final Context context,
                                @NonNull final NativeMediationListener mediationListener,
                                @NonNull final MediationLogger mediationLogger) {
        this.mediationListener = mediationListener;
        this.mediationLogger = mediationLogger;
        this.adRequest = args.buildAdRequest(mediationLogger);
        // forAdType runs inside this constructor, before any subclass field initializers, so
        // overrides must not depend on their own instance state; withAdListener(this) routes AdMob
        // callbacks into this object.
        final AdLoader.Builder builder = forAdType(new AdLoader.Builder(context, args.adUnitId).withAdListener(this));
        this.adLoader = builder.build();
        this.impressionTrackerManager = new ViewImpressionTrackerManager();
    }

    /**
     * Takes a ready-made request and loader and never calls forAdType, so the loader's ad type and
     * listener are whatever the caller configured.
     */
    AdMobNativeMediationAdapter(@NonNull final AdRequest adRequest,
                                @NonNull final NativeMediationListener mediationListener,
                                @NonNull final MediationLogger mediationLogger,
                                @NonNull final AdLoader adLoader) {
        this.mediationListener = mediationListener;
        this.mediationLogger = mediationLogger;
        this.adRequest = adRequest;
        this.adLoader = adLoader;
        this.impressionTrackerManager = new ViewImpressionTrackerManager();
    }

    @Override
    @UiThread
    public void onActivityResumed() {
    }

    @Override
    @UiThread
    public void onActivityPaused() {
    }

    @Override
    @UiThread
    @CallSuper
    public void onActivityDestroyed() {
        invalidateAd();
    }

    @Override
    @RequiresPermission(Manifest.permission.INTERNET)
    @UiThread
    public void loadAd() {
        // A second call while a request is in flight is ignored, so onStartLoad fires only when a
        // request is actually sent.
        if (isDestroyed || adLoader.isLoading()) {
            return;
        }
        adLoader.loadAd(adRequest);
        mediationListener.onStartLoad();
    }

    @Override
    public void interruptLoadAd() {
        if (isDestroyed) {
            return;
        }
        // Invalidating before reporting makes any late AdMob callback for the abandoned request
        // return early instead of producing a second result.
        invalidateAd();
        mediationListener.onFailedToLoad(AdapterStatus.ERROR);
    }

    @Override
    @UiThread
    public void renderAdView(@NonNull NativeAdView adView,
                             @NonNull VisibilityChecker visibilityChecker,
                             @NonNull ImpressionOptions impressionOptions) {
        // A null view means the subclass has no loaded ad to show, so the Privito view is left
        // untouched.
        final com.google.android.gms.ads.formats.NativeAdView nativeAdView = buildAdView(adView);
        if (nativeAdView == null) {
            mediationLogger.error("[AdMob] nativeAd does not available for showing");
            return;
        }
        // Every child of the Privito view moves, in order, into the AdMob view.
        while (adView.getChildCount() > 0) {
            // Index 0 is always taken because each removal shifts the rest down; with three
            // children the loop runs three times and keeps their order.
            final View child = adView.getChildAt(0);
            adView.removeView(child);
            nativeAdView.addView(child);
        }
        adView.removeAllViews();
        // The AdMob view becomes the only child, giving Privito view, then AdMob view, then the
        // original children.
        adView.addView(nativeAdView);
        // Impressions are tracked on the outer Privito view; when tracking can't start, the ad is
        // still shown and only an error is logged.
        if (!impressionTrackerManager.add(adView, this, impressionOptions, visibilityChecker)) {
            mediationLogger.error("[AdMob] nativeAd was unable to track impression");
        }
    }

    @Override
    @CallSuper
    public void invalidateAd() {
        isDestroyed = true;
        impressionTrackerManager.clear();
    }

    @Override
    @CallSuper
    public void clear() {
        // Unlike invalidateAd this only drops the trackers, so the adapter can still load and
        // report afterwards.
        impressionTrackerManager.clear();
    }

    @Override
    public void recordImpression(@NonNull final View adView) {
        if (isDestroyed) {
            return;
        }
        // A tracked impression is reported to the listener as a banner show.
        mediationListener.onBannerShow();
    }

    @Override
    public void dump(@NonNull final Printer printer, @NonNull final String prefix) {
        // The hex identity hash tells instances apart in the dump even when toString is
        // overridden.
        printer.println(prefix + "AdMobNativeMediationAdapter (" + toString() + ") {" + Integer.toHexString(System.identityHashCode(this)) + '}');
        impressionTrackerManager.dump(printer, prefix + "  ");
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        if (isDestroyed) {
            return;
        }
        // Only NO_FILL maps to EMPTY; any other code, for example a network error, is reported as
        // ERROR.
        switch (errorCode) {
            case AdRequest.ERROR_CODE_NO_FILL:
                mediationListener.onFailedToLoad(AdapterStatus.EMPTY);
                break;
            default:
                mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    public void onAdOpened() {
        if (isDestroyed) {
            return;
        }
        mediationListener.onBannerClicked();
    }

    @Override
    public void onAdClosed() {
    }

    @Override
    public void onAdLeftApplication() {
        if (isDestroyed) {
            return;
        }
        // Leaving the application is counted as a click, as opening is; if AdMob sends both for
        // one tap, the listener sees two clicks.
        mediationListener.onBannerClicked();

    }

    /**
     * Must return null when there is no loaded ad to show; renderAdView then logs an error and
     * leaves the Privito view unchanged.
     */
    protected abstract
    @Nullable
    com.google.android.gms.ads.formats.NativeAdView buildAdView(@NonNull NativeAdView adView);

    /**
     * Adds the native ad type to the builder and returns it; the constructor builds the loader
     * from the result.
     */
    @NonNull
    protected abstract AdLoader.Builder forAdType(@NonNull AdLoader.Builder builder);
}
