/*
 * Loads a Facebook native ad, fetches its icon and cover image, and only then reports the ad as
 * loaded on the main thread. renderAdView may run only after that, since it needs the loaded
 * adData. invalidateAd cancels the image fetch, detaches and destroys the Facebook ad, and after
 * that every Facebook callback and late image result is ignored. Facebook's own callbacks are
 * compared against the current nativeAd, so events from any other ad instance are dropped.
 */
package com.privito.sdk.mediation.facebook;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.ImpressionOptions;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.NativeAdData;
import com.privito.sdk.mediation.NativeAdResourceLoader;
import com.privito.sdk.mediation.NativeMediationAdapter;
import com.privito.sdk.mediation.NativeMediationListener;
import com.privito.sdk.mediation.VisibilityChecker;
import com.privito.sdk.nativead.NativeAdView;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;

import java.io.IOException;

/**
 * Wraps a Facebook NativeAd. Facebook gives its images as URLs, so they are fetched before the ad
 * counts as loaded; rendering fills the SDK's NativeAdView and registers it with Facebook, which
 * then reports the impression and clicks.
 */
class FacebookNativeMediationAdapter extends FacebookMediationAdapter<NativeMediationListener>
        implements NativeMediationAdapter, NativeAdResourceLoader.Listener {

    /**
     * Kept for building the AdChoicesView when the ad is rendered.
     */
    @NonNull
    private final Context context;
    /**
     * Posts image-loader results onto the main thread, where the ad state is read and changed.
     */
    @NonNull
    private final Handler handler = new Handler(Looper.getMainLooper());
    @NonNull
    private final NativeAdResourceLoader resourceLoader;
    /**
     * Becomes null after invalidateAd; every method checks for that before touching the Facebook
     * ad.
     */
    @Nullable
    private NativeAd nativeAd;
    /**
     * Stays null until every image has been fetched; renderAdView refuses to render without it.
     */
    @Nullable
    private NativeAdData.AdData adData;

    FacebookNativeMediationAdapter(@NonNull Args args,
                                   @NonNull Context context,
                                   boolean videoAllowed,
                                   @NonNull NativeMediationListener adListener,
                                   @NonNull MediationLogger logger) {
        super(args, adListener, logger);
        this.context = context;
        this.resourceLoader = new NativeAdResourceLoader(context);
        // The adapter listens to its own Facebook ad, so the Ad-typed callbacks below all come
        // from this instance.
        this.nativeAd = new NativeAd(context, args.placementId);
        this.nativeAd.setAdListener(this);
    }

    @Override
    @UiThread
    public void loadAd() {
        // After invalidateAd nativeAd is null, so loading an invalidated adapter does nothing.
        if (nativeAd != null) {
            super.loadAd();
            nativeAd.loadAd();
        }
    }

    @Override
    public int getUniqueId() {
        // AdMob uses 1 and 2, the SDK's own native adapter 3.
        return 4;
    }

    @Override
    @UiThread
    public void renderAdView(@NonNull NativeAdView nativeAdView,
                             @NonNull VisibilityChecker visibilityChecker,
                             @NonNull ImpressionOptions impressionOptions) {
        // Rendering before onAllResourceLoaded or after invalidateAd only logs an error and leaves
        // the view untouched.
        if (nativeAd == null || adData == null) {
            mediationLogger.error("[Facebook] nativeAd does not available for showing");
            return;
        }
        nativeAdView.renderAdData(adData, new AdChoicesView(context, nativeAd, true));
        // Facebook tracks the impression and the clicks of the registered view itself.
        nativeAd.registerViewForInteraction(nativeAdView);
    }

    @Override
    public void clear() {
        // Undoes the registerViewForInteraction from renderAdView, so the view can be reused for
        // another ad.
        if (nativeAd != null) {
            nativeAd.unregisterView();
        }
    }

    @Override
    public void invalidateAd() {
        // Cancels any image fetch first, so that no onAllResourceLoaded for this ad is started
        // afterwards.
        resourceLoader.cancel();
        if (nativeAd != null) {
            // Detaching the listener before destroy keeps Facebook from calling back into an
            // invalidated adapter.
            nativeAd.setAdListener(null);
            nativeAd.unregisterView();
            nativeAd.destroy();
            nativeAd = null;
        }
        super.invalidateAd();
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // Errors for any Ad other than the current nativeAd are dropped, including any that arrive
        // after invalidateAd has set it to null.
        if (ad == nativeAd) {
            super.onError(ad, adError);
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // Builds the SDK's ad data from Facebook's fields; a missing icon or cover image becomes a
        // null URL, and a missing rating leaves the rating builder unchanged.
        if (ad == nativeAd && nativeAd != null && !isDestroyed) {
            final NativeAd.Image icon = nativeAd.getAdIcon();
            final NativeAd.Image cover = nativeAd.getAdCoverImage();
            final NativeAd.Rating rating = nativeAd.getAdStarRating();
            final NativeAdData.AdData data = new NativeAdData.AdData.Builder()
                    .setTitle(nativeAd.getAdTitle())
                    .setText(nativeAd.getAdBody())
                    .setCallToAction(nativeAd.getAdCallToAction())
                    .setIcon(new NativeAdData.Setter<NativeAdData.AdData.Image.Builder>() {
                        @NonNull
                        @Override
                        public NativeAdData.AdData.Image.Builder set(@NonNull NativeAdData.AdData.Image.Builder image) {
                            // icon and cover are captured as final locals, so the Setter callbacks
                            // read the images taken when the ad loaded.
                            return image.setUrl(icon == null ? null : icon.getUrl());
                        }
                    })
                    .setImage(new NativeAdData.Setter<NativeAdData.AdData.Image.Builder>() {
                        @NonNull
                        @Override
                        public NativeAdData.AdData.Image.Builder set(@NonNull NativeAdData.AdData.Image.Builder image) {
                            return image.setUrl(cover == null ? null : cover.getUrl());
                        }
                    })
                    .setStarRating(new NativeAdData.Setter<NativeAdData.AdData.Rating.Builder>() {
                        @NonNull
                        @Override
                        public NativeAdData.AdData.Rating.Builder set(@NonNull NativeAdData.AdData.Rating.Builder builder) {
                            // With no rating, the builder comes back without a value or scale set.
                            return rating == null ? builder
                                    : builder.setValue(rating.getValue()).setScale(rating.getScale());
                        }
                    })
                    .build();
            // The images are fetched first; onAllResourceLoaded then reports the ad as loaded.
            resourceLoader.load(data, this);
        }
    }

    @Override
    public void onAllResourceLoaded(@NonNull final NativeAdData.AdData loaded) {
        // Re-checks the state on the main thread, because invalidateAd may have run between the
        // image fetch and this post.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed && nativeAd != null) {
                    adData = loaded;
                    // Calls the base class's onAdLoaded directly; this class's own override would
                    // start the image fetch again instead of reporting the load.
                    FacebookNativeMediationAdapter.super.onAdLoaded(nativeAd);
                }
            }
        });
    }

    @Override
    public void onFailedToLoad(@NonNull final IOException e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Once destroyed, a failed image fetch is dropped silently, so no second failure
                // is reported after an earlier one.
                if (!isDestroyed) {
                    mediationLogger.error("[Facebook] native ad images failed to load", e);
                    // Invalidates before reporting, so the listener sees a released adapter when
                    // it handles the ERROR status.
                    invalidateAd();
                    mediationListener.onFailedToLoad(AdapterStatus.ERROR);
                }
            }
        });
    }

    @Override
    public void onAdClicked(Ad ad) {
        if (ad == nativeAd) {
            super.onAdClicked(ad);
        }
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        // Facebook's impression callback is forwarded as onBannerShow, because renderAdView leaves
        // impression tracking to Facebook.
        if (ad == nativeAd && !isDestroyed) {
            mediationListener.onBannerShow();
        }
    }
}
