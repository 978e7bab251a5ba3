/*
 * Shows a Facebook banner inside a host ViewGroup and turns the Facebook view's callbacks into
 * BannerMediationListener events. The constructor builds an AdView sized from the requested
 * BannerSize, registers this adapter as its listener and disables auto refresh, so each ad comes
 * from an explicit loadAd call. Callbacks are acted on only when they come from the current view.
 * invalidateAd destroys and detaches the view and sets the field to null, after which loadAd and
 * the callbacks do nothing.
 */
package com.privito.sdk.mediation.facebook;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.view.ViewGroup;

import com.privito.sdk.mediation.BannerMediationAdapter;
import com.privito.sdk.mediation.BannerMediationListener;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationLogger;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

class FacebookBannerMediationAdapter extends FacebookMediationAdapter<BannerMediationListener> implements BannerMediationAdapter {

    @NonNull
    private final ViewGroup viewGroup;

    @Nullable
    private AdView facebookView;

    FacebookBannerMediationAdapter(@NonNull ViewGroup viewGroup,
                                   @NonNull BannerSize bannerSize,
                                   @NonNull Args args,
                                   @NonNull BannerMediationListener bannerAdListener,
                                   @NonNull MediationLogger logger) throws InvalidConfigurationException {
        super(args, bannerAdListener, logger);
        this.viewGroup = viewGroup;
        this.facebookView = buildAdView(viewGroup.getContext(), args, bannerSize);
        this.facebookView.setAdListener(this);
        this.facebookView.disableAutoRefresh();
    }

    @VisibleForTesting
    FacebookBannerMediationAdapter(@NonNull ViewGroup viewGroup,
                                   @NonNull AdView facebookView,
                                   @NonNull BannerMediationListener bannerAdListener,
                                   @NonNull MediationLogger logger) {
        super(bannerAdListener, logger);
        this.viewGroup = viewGroup;
        this.facebookView = facebookView;
        this.facebookView.setAdListener(this);
        this.facebookView.disableAutoRefresh();
    }

    @NonNull
    private static AdView buildAdView(@NonNull Context context,
                                      @NonNull Args args,
                                      @NonNull BannerSize bannerSize) throws InvalidConfigurationException {
        return new AdView(context, args.placementId, calculateAdSize(bannerSize));
    }

    @NonNull
    private static AdSize calculateAdSize(@NonNull BannerSize bannerSize) throws InvalidConfigurationException {
        // Maps each supported size to a Facebook AdSize by height, e.g. BANNER_SIZE_728x90 becomes
        // BANNER_HEIGHT_90; any other value makes construction fail with
        // InvalidConfigurationException.
        switch (bannerSize) {
            case BANNER_SIZE_320x50:
                return AdSize.BANNER_HEIGHT_50;
            case BANNER_SIZE_728x90:
                return AdSize.BANNER_HEIGHT_90;
            case BANNER_SIZE_INTERSTITIAL:
                return AdSize.INTERSTITIAL;
            default:
                throw new InvalidConfigurationException("Unavailable banner size <" + bannerSize + ">");
        }
    }

    @Override
    @UiThread
    public void loadAd() {
        if (facebookView != null) {
            // super.loadAd reports onStartLoad, unless the adapter is destroyed, before the
            // Facebook request starts.
            super.loadAd();
            facebookView.loadAd();
        }
    }

    /**
     * The banner's show event is sent from onLoggingImpression, not from here.
     */
    @Override
    @UiThread
    public void registerImpression() {
        // NO OP
    }

    @Override
    public void invalidateAd() {
        if (facebookView != null) {
            // Clearing the listener first stops the old view from calling back into this adapter
            // once it is torn down.
            facebookView.setAdListener(null);
            facebookView.destroy();
            Views.removeFromParent(facebookView);
            facebookView = null;
        }
        // super.invalidateAd sets isDestroyed, which silences the base-class listener calls.
        super.invalidateAd();
    }

    @Override
    public void onError(Ad ad, @NonNull AdError adError) {
        // Ignores errors from any Ad other than the current view, including any that arrive after
        // invalidation has set the field to null.
        if (ad == facebookView) {
            super.onError(ad, adError);
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        if (ad == facebookView && facebookView != null) {
            // The host group is emptied so it holds only this ad's view, which is attached only
            // once loading succeeds.
            viewGroup.removeAllViews();
            viewGroup.addView(facebookView);
            super.onAdLoaded(ad);
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
        if (ad == facebookView && facebookView != null) {
            super.onAdClicked(ad);
            // A click reports onBannerClicked and then tears the view down, so the banner is not
            // reused after a click.
            invalidateAd();
        }
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        if (ad == facebookView && facebookView != null) {
            // Reports the show directly, not through the base class, so isDestroyed is not
            // checked; the null check on facebookView covers the invalidated case.
            mediationListener.onBannerShow();
        }
    }
}
