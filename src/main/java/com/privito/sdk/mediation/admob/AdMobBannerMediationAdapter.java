/*
 * Shows a fixed-size banner through the ads library's AdView placed in a host ViewGroup, and is
 * itself the AdView's listener, so load, failure and click events arrive here. Both constructors
 * set the ad unit id and this listener; the public one first builds the AdView from a BannerSize.
 * loadAd resumes the view and starts a request, onAdLoaded puts the view into the container and
 * reports it, and registerImpression reports the show and pauses the view a second later.
 * invalidateAd sets isDestroyed and destroys the view, after which later loads and listener
 * callbacks report nothing.
 */
package com.privito.sdk.mediation.admob;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.view.ViewGroup;

import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.BannerMediationAdapter;
import com.privito.sdk.mediation.BannerMediationListener;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.mediation.MediationLogger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

class AdMobBannerMediationAdapter extends AdListener implements BannerMediationAdapter {
    @NonNull
    private final Args args;
    @NonNull
    private final BannerMediationListener mediationListener;
    @Nullable
    private AdView adView;
    @NonNull
    private final MediationLogger mediationLogger;
    @NonNull
    private final ViewGroup viewGroup;
    private boolean isDestroyed;

    AdMobBannerMediationAdapter(@NonNull final Args args, @NonNull final BannerSize bannerSize, @NonNull final ViewGroup viewGroup, @NonNull final BannerMediationListener mediationListener, @NonNull final MediationLogger mediationLogger) {
        this(args, viewGroup, buildAdView(viewGroup.getContext(), bannerSize), mediationListener, mediationLogger);
    }

    @VisibleForTesting
    AdMobBannerMediationAdapter(@NonNull final Args args, @NonNull final ViewGroup viewGroup, @NonNull final AdView adView, @NonNull final BannerMediationListener mediationListener, @NonNull final MediationLogger mediationLogger) {
        this.args = args;
        this.mediationListener = mediationListener;
        this.mediationLogger = mediationLogger;
        this.viewGroup = viewGroup;
        this.adView = adView;
        this.adView.setAdUnitId(args.adUnitId);
        this.adView.setAdListener(this);
    }

    @NonNull
    private static AdView buildAdView(@NonNull final Context context, @NonNull final BannerSize bannerSize) {
        final AdView adView = new AdView(context);
        adView.setAdSize(getAdSize(bannerSize));
        return adView;
    }

    @NonNull
    private static AdSize getAdSize(@NonNull final BannerSize bannerSize) {
        final AdSize adSize;
        switch (bannerSize) {
            // Only the 728x90 size maps to LEADERBOARD; any other BannerSize falls back to the
            // standard BANNER size.
            case BANNER_SIZE_728x90:
                adSize = AdSize.LEADERBOARD;
                break;
            default:
                adSize = AdSize.BANNER;
        }
        return adSize;
    }

    @UiThread
    @Override
    public void onActivityPaused() {
        if (adView != null) {
            adView.pause();
        }
    }

    @UiThread
    @Override
    public void onActivityResumed() {
        if (adView != null) {
            adView.resume();
        }
    }

    @UiThread
    @Override
    public void onActivityDestroyed() {
        invalidateAd();
    }

    @UiThread
    @RequiresPermission(android.Manifest.permission.INTERNET)
    @Override
    public void loadAd() {
        if (!isDestroyed && adView != null) {
            // Undoes the pause that registerImpression schedules, so a reload starts from a
            // resumed view.
            adView.resume();
            mediationListener.onStartLoad();
            // A new request is built from args for each load.
            adView.loadAd(args.buildAdRequest(mediationLogger));
        }
    }

    @Override
    public void interruptLoadAd() {
        if (!isDestroyed) {
            invalidateAd();
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @UiThread
    @Override
    public void registerImpression() {
        if (!isDestroyed && adView != null) {
            // One second after the show is reported the view is paused; the runnable re-checks
            // adView because invalidateAd may have cleared it in the meantime.
            adView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (adView != null) {
                        adView.pause();
                    }
                }
            }, 1000);
            mediationListener.onBannerShow();
        }
    }

    @Override
    public void invalidateAd() {
        // The flag is set and the listener detached before the view is destroyed, so no later
        // callback reaches the mediation listener.
        isDestroyed = true;
        viewGroup.removeView(adView);
        if (adView != null) {
            adView.setAdListener(null);
            adView.destroy();
            adView = null;
        }
    }

    @Override
    public void onAdLoaded() {
        if (!isDestroyed && adView != null) {
            // Clearing the container first leaves the banner as its only child.
            viewGroup.removeAllViews();
            viewGroup.addView(adView);
            mediationListener.onBannerLoaded();
        }
    }

    @Override
    public void onAdFailedToLoad(final int errorCode) {
        if (!isDestroyed) {
            // The error code is not inspected; every failure is reported as AdapterStatus.ERROR,
            // after teardown.
            invalidateAd();
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    public void onAdClosed() {
    }

    @Override
    public void onAdOpened() {
        if (!isDestroyed) {
            // An open counts as a click: the banner is torn down, then onBannerClicked is reported
            // once; if onAdLeftApplication follows, isDestroyed is already true and no second
            // click is sent.
            invalidateAd();
            mediationListener.onBannerClicked();
        }
    }

    @Override
    public void onAdLeftApplication() {
        // Leaving the application is handled as a click.
        onAdOpened();
    }

}
