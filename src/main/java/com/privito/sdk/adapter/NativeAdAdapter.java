/*
 * Loads a server native ad in phases and renders it into a NativeAdView, optionally with a VAST
 * video media view. loadAd fetches resources through the resource loader. onAllResourceLoaded
 * stores the AdData and hands control to phasedListener, which by default is the adapter itself;
 * when video is allowed, it runs the VAST check before completeLoading reports the load.
 * setVideoAvailable may start media caching, whose outcome comes back through CacheLoadListener
 * and replaces adData. renderAdView builds a fresh MediaLayout per render, tracks impressions and
 * wires click listeners, while the destroyed flag set by invalidateAd stops most listener
 * callbacks afterwards.
 */
package com.privito.sdk.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Printer;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.privito.sdk.R;
import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.Dumpable;
import com.privito.sdk.mediation.ImpressionOptions;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.Latency;
import com.privito.sdk.mediation.Latent;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.NativeAdData;
import com.privito.sdk.mediation.NativeAdResourceLoader;
import com.privito.sdk.mediation.NativeAdVastCacheLoader;
import com.privito.sdk.mediation.NativeAdVastLoader;
import com.privito.sdk.mediation.NativeMediationAdapter;
import com.privito.sdk.mediation.NativeMediationListener;
import com.privito.sdk.mediation.PhasedLoadable;
import com.privito.sdk.mediation.ViewImpressionTracker;
import com.privito.sdk.mediation.ViewImpressionTrackerManager;
import com.privito.sdk.mediation.VisibilityChecker;
import com.privito.sdk.nativead.NativeAdView;
import com.privito.sdk.video.listener.CacheResultListener;
import com.privito.sdk.video.listener.VideoPlaybackListener;
import com.privito.sdk.network.response.TrackingUrls;
import com.privito.sdk.vast.EventManager;
import com.privito.sdk.vast.EventSubscriber;
import com.privito.sdk.vast.VastMediaLoadingEventSubscriber;
import com.privito.sdk.vast.domain.CacheStatus;
import com.privito.sdk.vast.domain.VastMediaModel;
import com.privito.sdk.vast.domain.VastModel;
import com.privito.sdk.vast.widget.NativeVastView;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class NativeAdAdapter
        implements Latent, NativeAdVastLoader.Listener, NativeAdResourceLoader.Listener,
                   NativeMediationAdapter, ViewImpressionTracker.Listener, Dumpable, PhasedLoadable,
                   View.OnClickListener, PhasedLoadable.Listener, CacheResultListener, VideoPlaybackListener {

    @NonNull
    private final NativeMediationListener mediationListener;
    @NonNull
    private final MediationLogger mediationLogger;
    /**
     * Receives the phase callbacks (resources loaded, video checked). It is set to this adapter
     * when the constructor gets no listener, so the adapter then drives its own phases.
     */
    @NonNull
    private final PhasedLoadable.Listener phasedListener;
    @NonNull
    private final NativeAdResourceLoader resourceLoader;
    /**
     * Holds the CDN measure started in loadAdResources and stopped when resources arrive or fail.
     * getLatency builds its result from it.
     */
    @NonNull
    private final Latency.Builder latency;
    @NonNull
    private final NativeAdData nativeAdData;
    @NonNull
    private final TrackingUrls callbacks;
    @NonNull
    private final Context context;
    @NonNull
    private final ViewImpressionTrackerManager impressionTrackers;
    @NonNull
    private final NativeAdVastCacheLoader cacheLoader;
    @NonNull
    private final NativeAdVastLoader vastLoader;
    /**
     * Null when video is not allowed or the API level is below ICE_CREAM_SANDWICH. A null registry
     * makes isVideoEnabled false, so renderAdView builds no media layout.
     */
    @Nullable
    private final MediaLayoutRegistry mediaLayoutRegistry;

    private final boolean videoAllowed;
    /**
     * Changed only by setVideoAvailable, and cleared by resetAdData when media caching fails.
     */
    private boolean videoAvailable;

    /**
     * Set only in invalidateAd and never cleared. Most callbacks check it, so nothing reaches the
     * mediation listener after teardown.
     */
    private boolean destroyed;
    /**
     * True when the last render included a media layout. recordImpression then leaves the
     * impression to onBannerShown.
     */
    private boolean mediaRendered;

    /**
     * Kept so that invalidateAd can unsubscribe it from EventManager. It stays null when the media
     * model needs no subscriber.
     */
    @Nullable
    private EventSubscriber eventSubscriber;
    /**
     * The layout from the latest render, used for pausing and resuming. It is null after a render
     * without video or after invalidateAd.
     */
    @Nullable
    private MediaLayout mediaLayout;
    /**
     * Null until resources have loaded. It is later replaced by VAST loading and by cache results.
     */
    @Nullable
    private NativeAdData.AdData adData;

    public NativeAdAdapter(@NonNull Context context,
                           @Nullable NativeAdData nativeAdData,
                           @NonNull TrackingUrls callbacks,
                           boolean videoAllowed,
                           @Nullable PhasedLoadable.Listener listener,
                           @NonNull NativeMediationListener mediationListener,
                           @NonNull MediationLogger mediationLogger) throws InvalidConfigurationException {
        this(context, nativeAdData, callbacks, videoAllowed,
            new NativeAdResourceLoader(context),
            new NativeAdVastCacheLoader(context),
            new Latency.Builder(),
            listener, mediationListener, mediationLogger);
    }

    /**
     * Visible for tests, which can pass their own loaders and latency builder. The VAST loader is
     * still created here.
     */
    @VisibleForTesting
    NativeAdAdapter(@NonNull Context context,
                    @Nullable NativeAdData nativeAdData,
                    @NonNull TrackingUrls callbacks,
                    boolean videoAllowed,
                    @NonNull NativeAdResourceLoader resourceLoader,
                    @NonNull NativeAdVastCacheLoader vastCacheLoader,
                    @NonNull Latency.Builder latency,
                    @Nullable PhasedLoadable.Listener listener,
                    @NonNull NativeMediationListener mediationListener,
                    @NonNull MediationLogger mediationLogger) throws InvalidConfigurationException {
        // Rejects missing ad data up front, because resource loading and click handling read
        // nativeAdData without null checks.
        if (nativeAdData == null) {
            throw new InvalidConfigurationException("Received wrong data for server native controller");
        }

        this.videoAllowed = videoAllowed;

        this.context = context;
        this.mediationListener = mediationListener;
        this.mediationLogger = mediationLogger;
        this.phasedListener = listener == null ? this : listener;

        this.nativeAdData = nativeAdData;
        this.callbacks = callbacks;
        this.resourceLoader = resourceLoader;
        this.latency = latency;
        this.cacheLoader = vastCacheLoader;
        this.vastLoader = new NativeAdVastLoader(context);

        impressionTrackers = new ViewImpressionTrackerManager();
        if (videoAllowed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mediaLayoutRegistry = new MediaLayoutRegistry();
        }
        else {
            mediaLayoutRegistry = null;
        }
    }

    /**
     * Returns null when the media model needs no event subscriber. setVideoAvailable then neither
     * starts caching nor subscribes.
     */
    @Nullable
    private static EventSubscriber createEventSubscriber(@NonNull VastMediaModel mediaModel, @NonNull CacheLoadListener loadListener) {
        VastMediaLoadingEventSubscriber subscriber = null;
        if (mediaModel.isVastEventSubscriberRequired()) {
            subscriber = new VastMediaLoadingEventSubscriber(mediaModel.mediaUrl);
            subscriber.setListener(loadListener);
        }
        return subscriber;
    }

    @UiThread
    @Override
    public void onActivityPaused() {
        // A media layout exists only on ICE_CREAM_SANDWICH and later, and only after a render with
        // video.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && mediaLayout != null) {
            mediaLayout.vastView.onPause();
        }
    }

    @UiThread
    @Override
    public void onActivityResumed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && mediaLayout != null) {
            mediaLayout.vastView.onResume();
        }
    }

    @UiThread
    @Override
    public void onActivityDestroyed() {
        invalidateAd();
    }

    @UiThread
    @Override
    public void loadAd() {
        // The outcome of the resource request returns through onAllResourceLoaded or
        // onFailedToLoad.
        loadAdResources(phasedListener);
    }

    @Override
    public void interruptLoadAd() {
        // The destroyed check means a second interrupt, or one after teardown, reports no extra
        // failure.
        if (!destroyed) {
            invalidateAd();
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @UiThread
    @SuppressWarnings({"PMD.NPathComplexity", "PMD.CyclomaticComplexity"})
    @Override
    public void renderAdView(@NonNull NativeAdView container, @NonNull VisibilityChecker visibilityChecker, @NonNull ImpressionOptions options) {
        // Nothing is drawn until onAllResourceLoaded has stored adData; until then the call only
        // logs an error.
        if (adData == null) {
            mediationLogger.error("[Privito] nativeAd does not available for showing");
        }
        else {
            // The registry check also covers the API level, since the registry is created only on
            // ICE_CREAM_SANDWICH and later, and only when video is allowed.
            final boolean isVideoEnabled = videoAllowed && videoAvailable && container.getMediaContainerView() != null && mediaLayoutRegistry != null;
            final VastModel vastModel = adData.getVastModel();
            // A media layout is built only when video is allowed and available (a cache error
            // clears it), the container offers a media view, the registry exists and a VAST model
            // is loaded. Otherwise mediaLayout is null and renderAdData gets no media.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && isVideoEnabled && vastModel != null) {
                mediaRendered = true;
                // Removes the layout from an earlier render of this container. Without this, two
                // layouts would share one view id and old playback would go on. The registry lets
                // go of it too.
                mediaLayoutRegistry.mediaLayouts.remove(container.findViewById(R.id.amp_core_media_view));
                // Clears the VAST view of any old layout still under the media view id and removes
                // that layout from the container.
                removeMediaLayout(container);
                mediaLayout = new MediaLayout(container.getContext());
                // Gets the shared id so that the next render and removeMediaLayout can find this
                // layout.
                mediaLayout.setId(R.id.amp_core_media_view);
                // When the ad has an image, it goes into the layout as a hidden fallback that
                // onError reveals if the video fails. Clicks on the image go to onClick.
                if (adData.image != null) {
                    mediaLayout.setImage(adData.image.drawable, this);
                }
                // Makes this adapter the layout's playback listener, so video start and completion
                // reach onBannerShown and onVideoCompleted.
                mediaLayoutRegistry.register(mediaLayout, this);
                mediaLayout.setVast(vastModel);
            }
            else {
                mediaRendered = false;
                mediaLayout = null;
            }

            container.renderAdData(adData, null, mediaLayout);

            // A false result only logs an error; the render still goes ahead.
            if (!impressionTrackers.add(container, this, options, visibilityChecker)) {
                mediationLogger.error("[Privito] nativeAd was unable to track impression");
            }
            // Each clickable view reports to onClick, which sends the click tracking and opens the
            // destination.
            setClickListeners(container.getClickableViews());
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static void removeMediaLayout(@NonNull NativeAdView container) {
        // A container rendered without video has no view under this id and is left as it is.
        MediaLayout oldMediaLayout = container.findViewById(R.id.amp_core_media_view);
        if (oldMediaLayout != null) {
            oldMediaLayout.clearMedia();
            oldMediaLayout.removeAllViews();
            container.removeView(oldMediaLayout);
        }
    }

    @Override
    public void invalidateAd() {
        // Set first, so callbacks that arrive during or after teardown are dropped.
        destroyed = true;
        mediaLayout = null;
        resourceLoader.release();

        // Stops cache events from reaching CacheLoadListener, which would otherwise keep replacing
        // adData.
        EventManager.getInstance().unsubscribe(eventSubscriber);

        // Drops the impression trackers and clears every registered media layout.
        clear();
    }

    @Override
    public void clear() {
        impressionTrackers.clear();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && mediaLayoutRegistry != null) {
            mediaLayoutRegistry.clearAll();
        }
    }

    @Override
    public void recordImpression(@NonNull View view) {
        // Example: after a render with video, mediaRendered is true, so this returns silently and
        // MediaLayout.onStarted reports the impression through onBannerShown instead.
        if (!destroyed && !mediaRendered) {
            mediationListener.onBannerShow(callbacks.impressionUrls);
        }
    }

    private void setClickListeners(@NonNull Collection<View> clickableViews) {
        for (View view : clickableViews) {
            view.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Reports both the click and impression URLs, then opens the ad's destination with the
        // stored context.
        if (!destroyed) {
            mediationListener.onBannerClicked(callbacks.clickUrls, callbacks.impressionUrls);
            nativeAdData.openDestinationUrl(context);
        }
    }

    @Override
    public void dump(@NonNull Printer pw, @NonNull String prefix) {
        // Example line: the prefix, then "PrivitoNativeAdapter (isDestroyed:false;
        // isVideoAllowed:true;isVideoAvailable:false) {", then the identity hash in hex and a
        // closing brace.
        pw.println(prefix + "PrivitoNativeAdapter (" + toString() +
            ") {" + Integer.toHexString(System.identityHashCode(this)) + "}");
        impressionTrackers.dump(pw, prefix);
    }

    @NonNull
    @Override
    public String toString() {
        return "isDestroyed:" + destroyed + "; isVideoAllowed:" +
            videoAllowed + ";isVideoAvailable:" + videoAvailable;
    }

    @Nullable
    @Override
    public Latency getLatency() {
        return latency.build();
    }

    @UiThread
    @Override
    public void loadAdResources(@NonNull PhasedLoadable.Listener listener) {
        // Starts the CDN latency measure before the request. It stops in onAllResourceLoaded or
        // onFailedToLoad.
        if (!destroyed) {
            mediationListener.onStartLoad();
            latency.startCdnMeasure();
            // The result arrives at this adapter rather than at the listener argument, and carries
            // on through phasedListener.
            resourceLoader.load(nativeAdData.adData, this);
        }
    }

    @Override
    public void checkVideoAvailable(@NonNull PhasedLoadable.Listener listener) {
        // Without loaded data or a non-empty VAST XML there is nothing to parse, so the given
        // listener hears false at once.
        if (adData == null || adData.vastTag == null || TextUtils.isEmpty(adData.vastTag.xml)) {
            listener.onVideoChecked(false, this);
        }
        else {
            // Parsing reports back through onVastLoaded or onVastFailedToLoad, which answer
            // phasedListener rather than the listener argument.
            vastLoader.load(adData, this);
        }
    }

    @Override
    public boolean isVideoAllowed() {
        return videoAllowed;
    }

    @Override
    public void completeLoading() {
        // Last step of loading; after teardown the load result is dropped.
        if (!destroyed) {
            mediationListener.onBannerLoaded();
        }
    }

    @Override
    public boolean isVideoAvailable() {
        return videoAvailable;
    }

    @Override
    public void setVideoAvailable(boolean videoAvailable) {
        // Video counts as available only when the adapter is not destroyed, video is allowed,
        // reported available, adData is loaded and has a media model. Any missing piece sets it
        // false, so a VAST check that ends after teardown starts no caching and no subscription.
        VastMediaModel mediaModel = !destroyed && videoAllowed && videoAvailable && adData != null ? adData.getMediaModel() : null;
        if (mediaModel != null) {
            this.videoAvailable = true;
            // The listener captures adData as it is now. Cache outcomes are rebuilt from that
            // captured data and come back through updateAdData or resetAdData.
            eventSubscriber = createEventSubscriber(mediaModel, new CacheLoadListener(adData, this));
            if (eventSubscriber != null) {
                // Caching starts only when a subscriber exists to receive its load events.
                cacheLoader.load(mediaModel);
                EventManager.getInstance().subscribe(eventSubscriber, VastMediaLoadingEventSubscriber.getEventActions());
            }
        }
        else {
            this.videoAvailable = false;
        }
    }

    @Override
    public void onAllResourceLoaded(@NonNull NativeAdData.AdData adData) {
        // Stores adData even after teardown; with the adapter as phase listener, onResourcesLoaded
        // then ends the flow.
        latency.stopCdnMeasure();
        this.adData = adData;
        phasedListener.onResourcesLoaded(this);
    }

    @Override
    public void onFailedToLoad(@NonNull IOException e) {
        // Stops the latency measure and reports the image failure; after teardown the failure is
        // ignored.
        if (!destroyed) {
            latency.stopCdnMeasure();
            mediationLogger.error("[Privito] failed to load images", e);
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    public void onBannerShown() {
        // Reached from MediaLayout.onStarted when video begins. It reports the impression that
        // recordImpression skips for rendered media.
        if (!destroyed) {
            mediationListener.onBannerShow(callbacks.impressionUrls);
        }
    }

    @Override
    public void onResourcesLoaded(@NonNull PhasedLoadable controller) {
        // With video allowed, loading waits for the VAST check; otherwise the ad is reported
        // loaded at once.
        if (!destroyed) {
            if (videoAllowed) {
                checkVideoAvailable(this);
            }
            else {
                mediationListener.onBannerLoaded();
            }
        }
    }

    @Override
    public void onVideoCompleted() {
        if (!destroyed) {
            mediationListener.onVideoComplete();
        }
    }

    @Override
    public void onVideoChecked(boolean isVideoAvailable, @NonNull PhasedLoadable ctrl) {
        // Example: the VAST parses with a media model, so this runs with true. setVideoAvailable
        // may start caching, and completeLoading then reports the ad loaded without waiting for
        // the cache.
        setVideoAvailable(isVideoAvailable);
        completeLoading();
    }

    @Override
    public void updateAdData(@NonNull NativeAdData.AdData adData) {
        // Cache success: the video flags stay as they are, and the new data's media model carries
        // the LOADED status and the local URL.
        this.adData = adData;
    }

    @Override
    public void resetAdData(@NonNull NativeAdData.AdData adData) {
        // Cache failure: clearing videoAvailable means the next renderAdView builds no media
        // layout. Clearing mediaRendered lets recordImpression report impressions again.
        this.adData = adData;
        this.mediaRendered = false;
        this.videoAvailable = false;
    }

    @Override
    public void onVastLoaded(@NonNull NativeAdData.AdData adData) {
        this.adData = adData;
        // A VAST tag that parses but yields no media model counts as no video.
        final VastMediaModel mediaModel = this.adData.getMediaModel();

        if (mediaModel != null) {
            phasedListener.onVideoChecked(true, this);
        }
        else {
            phasedListener.onVideoChecked(false, this);
        }
    }

    @Override
    public void onVastFailedToLoad(@NonNull IOException e) {
        // A VAST failure still lets loading finish, only without video.
        phasedListener.onVideoChecked(false, this);
    }

    @Override
    public int getUniqueId() {
        return 3;
    }

    /**
     * Turns media cache events into new AdData carrying the cache status and passes it back to the
     * adapter.
     */
    private static class CacheLoadListener implements VastMediaLoadingEventSubscriber.Listener {

        @NonNull
        private final NativeAdData.AdData adData;
        @NonNull
        private final CacheResultListener cacheListener;

        CacheLoadListener(@NonNull NativeAdData.AdData adData, @NonNull CacheResultListener cacheListener) {
            this.adData = adData;
            this.cacheListener = cacheListener;
        }

        @Override
        public void onLoaded(@NonNull String requestUrl, @NonNull String localUrl) {
            cacheListener.updateAdData(buildAdData(new CacheStatus(CacheStatus.Status.LOADED, localUrl)));
        }

        @Override
        public void onError(@NonNull String requestUrl, @Nullable String errorText) {
            cacheListener.resetAdData(buildAdData(new CacheStatus(CacheStatus.Status.ERROR)));
        }

        @NonNull
        private NativeAdData.AdData buildAdData(@NonNull final CacheStatus cacheStatus) {
            // Goes down three builder levels (vast tag, VAST model, media model). Each Setter
            // casts the builder it receives to the level it edits, and the innermost one sets the
            // cache status.
            return adData.newBuilder()
                    .setVastTag(new NativeAdData.Setter() {
                        @Override
                        public Object set(@NonNull Object o) {
                            return applyVast((NativeAdData.AdData.VastTag.Builder) o);
                        }

                        public NativeAdData.AdData.VastTag.Builder applyVast(@NonNull NativeAdData.AdData.VastTag.Builder builder) {
                            return builder.setVast(new NativeAdData.Setter() {
                                @Override
                                public Object set(@NonNull Object o) {
                                    return applyVastModel((VastModel.Builder) o);
                                }

                                public VastModel.Builder applyVastModel(@NonNull VastModel.Builder builder) {
                                    return builder.setVastMediaModel(new VastModel.Setter() {
                                        @Override
                                        public Object set(@NonNull Object o) {
                                            return applyCacheStatus((VastMediaModel.Builder) o);
                                        }

                                        public VastMediaModel.Builder applyCacheStatus(@NonNull VastMediaModel.Builder builder) {
                                            return builder.setCacheStatus(cacheStatus);
                                        }
                                    });
                                }
                            });
                        }
                    }).build();
        }

    }

    /**
     * Tracks the media layouts given a playback listener, so clearAll can detach and clear all of
     * them at once.
     */
    @SuppressWarnings("PMD.TooManyStaticImports")
    @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static class MediaLayoutRegistry {
        @VisibleForTesting
        @NonNull
        final Map<MediaLayout, VideoPlaybackListener> mediaLayouts = new HashMap<MediaLayout, VideoPlaybackListener>();

        public void register(@NonNull MediaLayout layout, @NonNull VideoPlaybackListener listener) {
            layout.setListener(listener);
            mediaLayouts.put(layout, listener);
        }

        @SuppressWarnings("PMD.UnnecessaryConstructor")
        public void clearAll() {
            // Clearing each layout drops its playback listener, so no later video event reaches a
            // torn-down adapter.
            for (MediaLayout layout : mediaLayouts.keySet()) {
                layout.clearMedia();
            }
            mediaLayouts.clear();
        }
    }

    /**
     * Stacks a fallback image under a VAST video view, both filling the layout and centred in it.
     * It relays the video view's events to one playback listener.
     */
    @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @SuppressWarnings("PMD.TooManyStaticImports")
    static class MediaLayout extends RelativeLayout implements NativeVastView.Listener {

        @NonNull
        final ImageView imageView;
        @NonNull
        final NativeVastView vastView;
        @Nullable
        private VideoPlaybackListener videoListener;

        MediaLayout(@NonNull Context context) {
            this(context, null);
        }

        MediaLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
            this(context, attrs, 0);
        }

        MediaLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);

            // Fills its parent and stays transparent, so only the image or the video shows.
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            setLayoutParams(layoutParams);
            setBackgroundColor(Color.TRANSPARENT);

            layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            imageView = new ImageView(context);
            imageView.setLayoutParams(layoutParams);
            imageView.setBackgroundColor(Color.TRANSPARENT);
            // The image starts hidden and appears only when the video reports an error.
            imageView.setVisibility(View.GONE);
            addView(imageView);

            layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            vastView = new NativeVastView(context);
            vastView.setLayoutParams(layoutParams);
            vastView.setBackgroundColor(Color.TRANSPARENT);
            addView(vastView);
        }

        void setImage(@Nullable Drawable drawable, @NonNull OnClickListener listener) {
            imageView.setImageDrawable(drawable);
            imageView.setOnClickListener(listener);
        }

        void setVast(@NonNull VastModel vast) {
            vastView.setVast(vast);
        }

        void setListener(@Nullable VideoPlaybackListener listener) {
            videoListener = listener;
            // The layout itself listens to the VAST view, so it can switch visibility before
            // passing events on.
            vastView.setListener(this);
        }

        /**
         * Used both when a layout is replaced in renderAdView and by the registry's clearAll.
         */
        void clearMedia() {
            videoListener = null;
            vastView.clear();
        }

        @Override
        public void onClick() {
            // ignore
        }

        @Override
        public void onError() {
            // Posted to the view's message queue, so the visibility changes run on the UI thread
            // even when the error is reported from another thread.
            post(new Runnable() {
                @Override
                public void run() {
                    // Falls back to the ad image when there is one; with no image, the whole
                    // layout is hidden.
                    if (imageView.getDrawable() != null) {
                        imageView.setVisibility(View.VISIBLE);
                        vastView.setVisibility(View.GONE);
                    }
                    else {
                        setVisibility(View.GONE);
                    }
                }
            });
        }

        @Override
        public void onCompleted() {
            if (videoListener != null) {
                videoListener.onVideoCompleted();
            }
        }

        @Override
        public void onStarted() {
            // Shows the layout and the video in case an earlier error hid them, then reports the
            // impression to the adapter.
            setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            vastView.setVisibility(View.VISIBLE);
            if (videoListener != null) {
                videoListener.onBannerShown();
            }
        }
    }
}
