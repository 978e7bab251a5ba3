/*
 * Adapts a loaded content native ad to the SDK's own native view. The adapter is its own
 * content-ad callback: forAdType registers it on the AdLoader.Builder, and onContentAdLoaded
 * stores the ad and reports onBannerLoaded. buildAdView copies the ad's logo, first image and
 * texts into NativeAdData, renders that into the SDK view, and wraps that view's subviews in a
 * NativeContentAdView bound to the ad. It returns null until an ad has loaded. invalidateAd
 * destroys the ad after the base class's cleanup.
 */
package com.privito.sdk.mediation.admob;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.widget.ImageView;

import com.privito.sdk.R;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.NativeAdData;
import com.privito.sdk.mediation.NativeMediationListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.List;

class AdMobContentNativeMediationAdapter extends AdMobNativeMediationAdapter implements NativeContentAd.OnContentAdLoadedListener {
    /**
     * Written only in onContentAdLoaded; while it is null, buildAdView returns null.
     */
    @Nullable
    private NativeContentAd nativeAd;

    AdMobContentNativeMediationAdapter(@NonNull final Args args, @NonNull final Context context, @NonNull final NativeMediationListener mediationListener, @NonNull final MediationLogger mediationLogger) {
        super(args, context, mediationListener, mediationLogger);
    }

    @VisibleForTesting
    AdMobContentNativeMediationAdapter(@NonNull final AdRequest adRequest, @NonNull final NativeMediationListener mediationListener, @NonNull final MediationLogger mediationLogger, @NonNull final AdLoader adLoader) {
        super(adRequest, mediationListener, mediationLogger, adLoader);
    }

    @Override
    @NonNull
    protected AdLoader.Builder forAdType(@NonNull final AdLoader.Builder builder) {
        // Passing this makes onContentAdLoaded below the receiver of each loaded content ad.
        return builder.forContentAd(this);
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
                            // A content ad supplies a logo rather than an icon, and the logo fills
                            // the icon slot; with no logo, the icon stays unset.
                            final NativeAd.Image nativeImage = nativeAd.getLogo();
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
                            // Only the first image is used; a null or empty list leaves the cover
                            // image unset.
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
                    .build();
            // A new ImageView with a bundled drawable is passed to renderAdData as the ad-choices
            // view.
            final ImageView adChoices = new ImageView(source.getContext());
            adChoices.setImageResource(R.drawable.amp_admob_empty_ad_choice);
            source.renderAdData(adData, adChoices);
            // Only image, headline, body and call-to-action views are registered here; this
            // wrapper gets no icon or star-rating view from the source.
            final NativeContentAdView contentAdView = new NativeContentAdView(source.getContext());
            contentAdView.setImageView(source.getCoverImageView());
            contentAdView.setHeadlineView(source.getTitleView());
            contentAdView.setBodyView(source.getTextView());
            contentAdView.setCallToActionView(source.getCallToActionView());
            // Bound last, after the asset views are assigned.
            contentAdView.setNativeAd(nativeAd);
            return contentAdView;
        }
        // No ad has loaded, so there is no view to offer.
        return null;
    }

    @Override
    public void invalidateAd() {
        super.invalidateAd();
        if (nativeAd != null) {
            // Runs after the base cleanup in super.invalidateAd.
            nativeAd.destroy();
        }
    }

    @Override
    public void onContentAdLoaded(@NonNull final NativeContentAd nativeContentAd) {
        // The ad is stored before the listener is told, so a listener that calls buildAdView right
        // away finds it.
        nativeAd = nativeContentAd;
        mediationListener.onBannerLoaded();
    }

    @Override
    public int getUniqueId() {
        // The app-install adapter returns 1, so the two native adapters report different ids.
        return 2;
    }
}
