/*
 * Adapts a loaded app-install native ad to the SDK's own native view. forAdType adds an
 * app-install callback to the AdLoader.Builder it is given; when an ad arrives, the callback
 * stores it in nativeAd and reports onBannerLoaded. buildAdView then copies the ad's icon, first
 * image, texts and star rating into NativeAdData and renders that into the SDK view. It then wraps
 * that view's subviews in a NativeAppInstallAdView bound to the ad. Until an ad has loaded,
 * buildAdView returns null, and invalidateAd destroys the ad after the base class's own cleanup.
 */
package com.privito.sdk.mediation.admob;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.privito.sdk.R;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.NativeAdData;
import com.privito.sdk.mediation.NativeMediationListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdView;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;

import java.util.List;

class AdMobAppInstallNativeMediationAdapter extends AdMobNativeMediationAdapter {
    /**
     * Written only by the load callback; while it is null, buildAdView has nothing to render and
     * returns null.
     */
    @Nullable
    private NativeAppInstallAd nativeAd;

    AdMobAppInstallNativeMediationAdapter(@NonNull final Args args, @NonNull final Context context, @NonNull final NativeMediationListener mediationListener, @NonNull final MediationLogger mediationLogger) {
        super(args, context, mediationListener, mediationLogger);
    }

    AdMobAppInstallNativeMediationAdapter(@NonNull final AdRequest adRequest, @NonNull final NativeMediationListener mediationListener, @NonNull final MediationLogger mediationLogger, @NonNull final AdLoader adLoader) {
        super(adRequest, mediationListener, mediationLogger, adLoader);
    }

    @Override
    @NonNull
    protected AdLoader.Builder forAdType(@NonNull final AdLoader.Builder builder) {
        // forAppInstallAd returns the same builder with the callback attached, so the result can
        // be chained by the caller.
        return builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
            @Override
            public void onAppInstallAdLoaded(@Nullable final NativeAppInstallAd nativeAppInstallAd) {
                // The ad is stored before the listener is told, so a listener that calls
                // buildAdView right away finds it set.
                nativeAd = nativeAppInstallAd;
                mediationListener.onBannerLoaded();
            }
        });
    }

    @Nullable
    @Override
    protected NativeAdView buildAdView(@NonNull final com.privito.sdk.nativead.NativeAdView source) {
        if (nativeAd != null) {
            final NativeAdData.AdData adData = new NativeAdData.AdData.Builder()
                    .setIcon(new NativeAdData.Setter<NativeAdData.AdData.Image.Builder>() {
                        @NonNull
                        @Override
                        public NativeAdData.AdData.Image.Builder set(@NonNull final NativeAdData.AdData.Image.Builder image) {
                            // The ad's icon fills the icon slot; with no icon the image builder is
                            // returned untouched, leaving URL and drawable unset.
                            final NativeAd.Image nativeImage = nativeAd.getIcon();
                            if (nativeImage != null) {
                                image.setUrl(nativeImage.getUri().toString())
                                        .setDrawable(nativeImage.getDrawable());
                            }
                            return image;
                        }
                    })
                    .setImage(new NativeAdData.Setter<NativeAdData.AdData.Image.Builder>() {
                        @NonNull
                        @Override
                        public NativeAdData.AdData.Image.Builder set(@NonNull final NativeAdData.AdData.Image.Builder image) {
                            // Only the first image is used, e.g. a list of three gives its index
                            // 0; a null or empty list leaves the cover image unset.
                            final List<NativeAd.Image> nativeImages = nativeAd.getImages();
                            if (nativeImages != null && !nativeImages.isEmpty()) {
                                final NativeAd.Image nativeImage = nativeImages.get(0);
                                image.setUrl(nativeImage.getUri().toString())
                                        .setDrawable(nativeImage.getDrawable());
                            }
                            return image;
                        }
                    })
                    .setTitle(nativeAd.getHeadline() == null ? null : nativeAd.getHeadline().toString())
                    .setText(nativeAd.getBody() == null ? null : nativeAd.getBody().toString())
                    .setCallToAction(nativeAd.getCallToAction() == null ? null : nativeAd.getCallToAction().toString())
                    .setStarRating(new NativeAdData.Setter<NativeAdData.AdData.Rating.Builder>() {
                        @NonNull
                        @Override
                        public NativeAdData.AdData.Rating.Builder set(@NonNull final NativeAdData.AdData.Rating.Builder rating) {
                            // The star rating is handed to the rating builder as the ad reports
                            // it, with no conversion.
                            return rating.setValue(nativeAd.getStarRating());
                        }
                    }).build();
            // A new ImageView carrying a bundled drawable is passed to renderAdData as the
            // ad-choices view.
            final ImageView adChoices = new ImageView(source.getContext());
            adChoices.setImageResource(R.drawable.amp_admob_empty_ad_choice);
            // Rendering fills the source's own subviews first; the wrapper below registers those
            // same views rather than new ones.
            source.renderAdData(adData, adChoices);
            // Each source subview is registered as the matching asset view, so the ads library
            // knows which view shows icon, image, headline, body, call to action and rating.
            final NativeAppInstallAdView appInstallAdView = new NativeAppInstallAdView(source.getContext());
            appInstallAdView.setIconView(source.getIconView());
            appInstallAdView.setImageView(source.getCoverImageView());
            appInstallAdView.setHeadlineView(source.getTitleView());
            appInstallAdView.setBodyView(source.getTextView());
            appInstallAdView.setCallToActionView(source.getCallToActionView());
            appInstallAdView.setStarRatingView(source.getStarRatingView());
            // Bound last, once every asset view has been assigned.
            appInstallAdView.setNativeAd(nativeAd);
            return appInstallAdView;
        }
        // No ad has loaded, so there is no view to offer.
        return null;
    }

    @Override
    public void invalidateAd() {
        super.invalidateAd();
        if (nativeAd != null) {
            nativeAd.destroy();
        }
    }

    @Override
    public int getUniqueId() {
        // The content-ad adapter returns 2, so the two native adapters report different ids.
        return 1;
    }
}
