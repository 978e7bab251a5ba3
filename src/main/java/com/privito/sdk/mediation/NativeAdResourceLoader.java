/*
 * Fetches the resources a native ad needs before display (icon, main image, ad-choice icon, and
 * optionally a parsed VAST model plus its cached media file) and reports to a Listener when every
 * enabled piece is present, or reports a failure. load builds a ResourceDispatcher that holds the
 * current AdData and uses Options to decide which pieces are still missing, and enqueue starts one
 * job per missing piece on the single-thread loader. Each job's callback writes its result into a
 * new AdData and hands it back to the dispatcher, which checks again whether the load is complete.
 * Video works in two phases: once the VAST model is parsed, onVastReady queues the media download
 * on the separate mediaLoader, and that result can complete the set. The dispatcher field is the
 * state shared with the callbacks, and load, cancel and release all synchronize on this object.
 */
package com.privito.sdk.mediation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.privito.sdk.consts.AdType;
import com.privito.sdk.mediation.NativeAdData.AdData;
import com.privito.sdk.network.ImageLoadable;
import com.privito.sdk.network.Loader;
import com.privito.sdk.network.LoaderSingleThreadDispatcher;
import com.privito.sdk.network.LoaderStaticThreadDispatcher;
import com.privito.sdk.network.MediaStorageLoadable;
import com.privito.sdk.network.VastLoader;
import com.privito.sdk.utils.MediaStorage;
import com.privito.sdk.vast.domain.CacheStatus;
import com.privito.sdk.vast.domain.VastMediaModel;
import com.privito.sdk.vast.domain.VastModel;

import java.io.IOException;

@Keep
public class NativeAdResourceLoader {
    @NonNull
    private final Context context;
    /**
     * Runs the image and VAST jobs. cancel and release act on this loader only.
     */
    @NonNull
    private final LoaderSingleThreadDispatcher loader;
    /**
     * Runs the media-file caching started from onVastReady. Neither cancel nor release touches it.
     */
    @NonNull
    private final LoaderStaticThreadDispatcher mediaLoader;
    /**
     * Used by both VastLoader and MediaStorageLoadable. Its entries use the native ad type's TTL.
     */
    @NonNull
    private final MediaStorage mediaStorage;

    /**
     * The load in progress. It is null when idle, after cancel or release, and after the in-flight
     * load has reported, because reporting calls cancel. Callbacks compare against it to spot a
     * replaced load.
     */
    @Nullable
    private ResourceDispatcher dispatcher;

    /**
     * Creates its own dispatchers with fixed thread names, and a media store whose TTL comes from
     * AdType.NATIVE.
     */
    public NativeAdResourceLoader(@NonNull final Context context) {
        this(
                context,
                new LoaderSingleThreadDispatcher("Privito_Loader_NativeAdResources"),
                new LoaderStaticThreadDispatcher("Privito_Loader_NativeAdMediaCache"),
                new MediaStorage(context, AdType.NATIVE.ttlMillis())
        );
    }

    private NativeAdResourceLoader(@NonNull final Context context,
                                   @NonNull final LoaderSingleThreadDispatcher loader,
                                   @NonNull final LoaderStaticThreadDispatcher mediaLoader,
                                   @NonNull final MediaStorage mediaStorage) {
        this.context = context;
        this.loader = loader;
        this.mediaLoader = mediaLoader;
        this.mediaStorage = mediaStorage;
    }

    /**
     * With Options.DEFAULT, the three images are prefetched and video is not cached, so no VAST
     * parsing or media download takes place.
     */
    public synchronized void load(@NonNull final NativeAdData.AdData adData,
                                  @NonNull final Listener listener) {
        load(adData, Options.DEFAULT, listener);
    }

    /**
     * Any running load is cancelled first, so only one dispatcher is tracked at a time. If the
     * given AdData already has every piece the options ask for, the ResourceDispatcher constructor
     * reports completion before the field is assigned. In that case the new dispatcher holds no
     * data, so enqueue finds no URLs and queues nothing.
     */
    public synchronized void load(@NonNull final NativeAdData.AdData adData,
                                  @NonNull final Options options,
                                  @NonNull final Listener listener) {
        if (dispatcher != null) {
            cancel();
        }

        // Callbacks run on the loader threads. onVastReady reads the outer dispatcher field, not
        // the dispatcher that fired, so after a cancel or a newer load the field is null or
        // different and the stale result is dropped or routed to the newer dispatcher. The end of
        // a load that a newer load replaced is dropped, so it neither cancels nor reports.
        dispatcher = new ResourceDispatcher(adData, options, new ResourceDispatcher.DispatcherListener() {
            @Override
            public void onVastReady(@NonNull final NativeAdData.AdData adData) {
                final ResourceDispatcher current = dispatcher;
                // getMediaUrl is null unless cacheVideo is on and the media model is still marked
                // IS_LOADING. With no URL, nothing is queued and completion waits on the other
                // jobs.
                final String url = current == null ? null : current.getMediaUrl();
                if (url != null) {
                    mediaLoader.enqueue(url, new MediaStorageLoadable(mediaStorage, url), new MediaCacheCallback(current));
                }
            }

            @Override
            public void onAllResourcesLoaded(@NonNull final NativeAdData.AdData adData) {
                if (isReplaced()) {
                    return;
                }
                // Clearing the field and stopping the remaining loader jobs happens before the
                // caller is told the load is complete.
                cancel();
                listener.onAllResourceLoaded(adData);
            }

            @Override
            public void onError(@NonNull final IOException e) {
                if (isReplaced()) {
                    return;
                }
                // One failure aborts the whole load. Remaining jobs are cancelled and only the
                // exception is reported, with no partial AdData.
                cancel();
                listener.onFailedToLoad(e);
            }

            // This is an identity check on the listener. Each load creates a new anonymous
            // listener, so a dispatcher from an older load never matches. A null field counts as
            // not replaced.
            private boolean isReplaced() {
                final ResourceDispatcher current = dispatcher;
                return current != null && current.listener != this;
            }
        });

        enqueue();
    }

    /**
     * Called only from load while holding the lock. It queues one job per piece that is both
     * enabled and still missing, and every callback gets the same dispatcher so all results merge
     * into one AdData. Media caching is not queued here; it is queued after VAST parsing, in
     * onVastReady.
     */
    private void enqueue() {
        final String iconUrl = dispatcher == null ? null : dispatcher.getIconUrl();
        if (iconUrl != null) {
            loader.enqueue(new ImageLoadable(context, iconUrl), new IconCallback(dispatcher, context.getResources()));
        }

        final String imageUrl = dispatcher == null ? null : dispatcher.getImageUrl();
        if (imageUrl != null) {
            loader.enqueue(new ImageLoadable(context, imageUrl), new ImageCallback(dispatcher, context.getResources()));
        }

        final String adChoiceIconUrl = dispatcher == null ? null : dispatcher.getAdChoiceIconUrl();
        if (adChoiceIconUrl != null) {
            loader.enqueue(new ImageLoadable(context, adChoiceIconUrl), new AdChoiceIconCallback(dispatcher, context.getResources()));
        }

        final String vastXml = dispatcher == null ? null : dispatcher.getVastXml();
        if (vastXml != null) {
            loader.enqueue(new VastLoader(context, mediaStorage, vastXml), new VastLoadCallback(dispatcher));
        }
    }

    /**
     * Forgets the tracked load and releases the single-thread loader.
     */
    public synchronized void release() {
        dispatcher = null;
        loader.release();
    }

    /**
     * Forgets the tracked load and cancels queued or running jobs on the single-thread loader.
     */
    public synchronized void cancel() {
        dispatcher = null;
        loader.cancel();
    }

    /**
     * Chooses which pieces must be present before a load completes. A disabled piece is neither
     * fetched nor waited for. cacheVideo controls both VAST parsing and media caching.
     */
    public interface Options {
        boolean prefetchIcon();

        boolean prefetchImage();

        boolean prefetchAdChoiceIcon();

        boolean cacheVideo();

        Options DEFAULT = new Options() {
            @Override
            public boolean prefetchIcon() {
                return true;
            }

            @Override
            public boolean prefetchImage() {
                return true;
            }

            @Override
            public boolean prefetchAdChoiceIcon() {
                return true;
            }

            @Override
            public boolean cacheVideo() {
                return false;
            }
        };
    }

    /**
     * Receives either the final AdData with the fetched drawables, or the exception that aborted
     * the load.
     */
    public interface Listener {
        void onAllResourceLoaded(@NonNull final NativeAdData.AdData adData);

        void onFailedToLoad(@NonNull final IOException e);
    }

    /**
     * Holds the AdData of one load and works out what is still missing. All access to adData goes
     * through its synchronized methods. Once it reports completion or failure, adData becomes
     * null, and callbacks that read getAdData then drop their results.
     */
    private static class ResourceDispatcher {
        @NonNull
        private final Options options;
        @NonNull
        private final DispatcherListener listener;
        /**
         * Replaced on each merged result. Null after completion or failure.
         */
        @Nullable
        private AdData adData;

        private ResourceDispatcher(@NonNull final AdData adData,
                                   @NonNull final Options options,
                                   @NonNull final DispatcherListener listener) {
            this.options = options;
            this.listener = listener;
            store(adData);
        }

        /**
         * True when there is VAST xml but no parsed model yet. A tag whose vast is already set
         * counts as loaded.
         */
        private static boolean needsVastLoad(@Nullable final AdData.VastTag vastTag) {
            return vastTag != null && !TextUtils.isEmpty(vastTag.xml) && vastTag.vast == null;
        }

        /**
         * Only IS_LOADING counts as pending. MediaCacheCallback switches the status to LOADED, and
         * any other status is treated as done.
         */
        private static boolean needsMediaCache(@Nullable final VastMediaModel vastMediaModel) {
            return vastMediaModel != null && !TextUtils.isEmpty(vastMediaModel.mediaUrl)
                    && vastMediaModel.cacheStatus.status == CacheStatus.Status.IS_LOADING;
        }

        /**
         * An image with a URL but no drawable is pending. An image without a URL is never fetched,
         * and an image that already has a drawable is not fetched again.
         */
        private static boolean needsImageFetch(@Nullable final AdData.Image image) {
            return image != null && !TextUtils.isEmpty(image.url) && image.drawable == null;
        }

        /**
         * Used only after VAST parsing. If that was the last missing piece, it reports completion.
         * Otherwise it calls onVastReady so media caching can start, even when only images are
         * still pending.
         */
        private synchronized void update(@NonNull final AdData adData) {
            this.adData = adData;
            if (isCompleted()) {
                listener.onAllResourcesLoaded(this.adData.newBuilder().build());
                this.adData = null;
            } else {
                listener.onVastReady(this.adData.newBuilder().build());
            }
        }

        /**
         * Used by the constructor and by the image and media callbacks. It reports completion when
         * nothing is missing, and otherwise just keeps the new data. Clearing adData after
         * reporting makes later callbacks no-ops.
         */
        private synchronized void store(@NonNull final AdData adData) {
            this.adData = adData;
            if (isCompleted()) {
                listener.onAllResourcesLoaded(this.adData.newBuilder().build());
                this.adData = null;
            }
        }

        /**
         * Clears the data before reporting, so results that arrive after the failure find nothing
         * to merge into.
         */
        private synchronized void fail(@NonNull final IOException e) {
            adData = null;
            listener.onError(e);
        }

        @Nullable
        private synchronized AdData getAdData() {
            return adData;
        }

        /**
         * Each clause reads as "the option is on and the piece is still missing". Example with
         * Options.DEFAULT and an AdData whose icon has a URL but no drawable, with no image or
         * ad-choice: the icon clause holds, so the result is false. After IconCallback stores a
         * drawable, no clause holds and the result is true. With cacheVideo false, the two video
         * clauses never block.
         */
        private synchronized boolean isCompleted() {
            return !(options.prefetchIcon() && needsImageFetch(getIcon()))
                    && !(options.prefetchImage() && needsImageFetch(getImage()))
                    && !(options.prefetchAdChoiceIcon() && needsImageFetch(getAdChoiceIcon()))
                    && !(options.cacheVideo() && needsVastLoad(getVastTag()))
                    && !(options.cacheVideo() && needsMediaCache(getVastMediaModel()));
        }

        /**
         * Returns a URL only for a piece that is enabled and still missing. enqueue treats null as
         * "skip".
         */
        @Nullable
        private synchronized String getIconUrl() {
            if (options.prefetchIcon()) {
                final AdData.Image icon = getIcon();
                if (needsImageFetch(icon)) {
                    return icon.url;
                }
            }
            return null;
        }


        /**
         * Same rule as getIconUrl, applied to the main image.
         */
        @Nullable
        private synchronized String getImageUrl() {
            if (options.prefetchImage()) {
                final AdData.Image image = getImage();
                if (needsImageFetch(image)) {
                    return image.url;
                }
            }
            return null;
        }

        /**
         * Same rule as getIconUrl, applied to the icon inside the ad-choice block.
         */
        @Nullable
        private synchronized String getAdChoiceIconUrl() {
            if (options.prefetchAdChoiceIcon()) {
                final AdData.Image adChoice = getAdChoiceIcon();
                if (needsImageFetch(adChoice)) {
                    return adChoice.url;
                }
            }
            return null;
        }

        /**
         * Returns the xml to parse only when video caching is on and no VAST model has been parsed
         * yet.
         */
        @Nullable
        private synchronized String getVastXml() {
            if (options.cacheVideo()) {
                final AdData.VastTag vastTag = getVastTag();
                if (needsVastLoad(vastTag)) {
                    return vastTag.xml;
                }
            }
            return null;
        }

        interface DispatcherListener {
            void onVastReady(@NonNull final AdData adData);

            void onError(@NonNull final IOException e);

            void onAllResourcesLoaded(@NonNull final AdData adData);
        }

        /**
         * Non-null only after the VAST model is parsed and its media model is still IS_LOADING,
         * with video caching on.
         */
        @Nullable
        private synchronized String getMediaUrl() {
            if (options.cacheVideo()) {
                final VastMediaModel mediaModel = getVastMediaModel();
                if (needsMediaCache(mediaModel)) {
                    return mediaModel.mediaUrl;
                }
            }
            return null;
        }

        /**
         * Not synchronized itself. It is called only from synchronized methods of this class.
         */
        @Nullable
        private AdData.Image getIcon() {
            return adData != null ? adData.icon : null;
        }

        /**
         * Not synchronized itself. It is called only from synchronized methods of this class.
         */
        @Nullable
        private AdData.Image getImage() {
            return adData != null ? adData.image : null;
        }

        @Nullable
        private synchronized AdData.Image getAdChoiceIcon() {
            // Null when there is no data, no ad-choice block, or no icon in that block.
            return adData != null && adData.adChoice != null ? adData.adChoice.icon : null;
        }

        @Nullable
        private synchronized AdData.VastTag getVastTag() {
            return adData != null ? adData.vastTag : null;
        }

        @Nullable
        private synchronized VastMediaModel getVastMediaModel() {
            // Null if any link in the data, tag, vast and media model chain is missing. This is
            // why needsMediaCache stays false until VAST parsing has finished.
            return adData != null && adData.vastTag != null && adData.vastTag.vast != null ? adData.vastTag.vast.mediaModel : null;
        }
    }

    /**
     * Merges a parsed VAST model into the dispatcher's data through update, which either completes
     * the load or triggers media caching. A null model, a cancel or an error fails the whole load.
     */
    private static class VastLoadCallback implements Loader.Callback {
        @NonNull
        private final ResourceDispatcher dispatcher;

        private VastLoadCallback(@NonNull final ResourceDispatcher dispatcher) {
            this.dispatcher = dispatcher;
        }

        @Override
        public final void onLoadCompleted(@NonNull final Loader.Loadable loadable) {
            final VastModel vast = ((VastLoader) loadable).getVastModel();
            if (vast == null) {
                dispatcher.fail(new IOException("Vast is null"));
                return;
            }
            // Null data means the load has already completed or failed, so the parsed model is
            // dropped.
            final NativeAdData.AdData adData = dispatcher.getAdData();
            if (adData != null) {
                dispatcher.update(adData.newBuilder().setVastTag(new NativeAdData.Setter<NativeAdData.AdData.VastTag.Builder>() {
                    @Override
                    public NativeAdData.AdData.VastTag.Builder set(@NonNull final NativeAdData.AdData.VastTag.Builder builder) {
                        return builder.setVast(vast);
                    }
                }).build());
            }
        }

        @Override
        public final void onLoadCanceled(@NonNull final Loader.Loadable loadable) {
            dispatcher.fail(new IOException("Load canceled"));
        }

        @Override
        public final void onLoadError(@NonNull final Loader.Loadable loadable, @NonNull final IOException exception) {
            dispatcher.fail(exception);
        }
    }

    /**
     * Marks the media model LOADED with the cache location returned by MediaStorageLoadable, then
     * checks completion again through store.
     */
    private static class MediaCacheCallback implements Loader.Callback {
        @NonNull
        private final ResourceDispatcher dispatcher;

        private MediaCacheCallback(@NonNull final ResourceDispatcher dispatcher) {
            this.dispatcher = dispatcher;
        }

        @Override
        public final void onLoadCompleted(@NonNull final Loader.Loadable loadable) {
            final String url = ((MediaStorageLoadable) loadable).getResult();
            if (url == null) {
                dispatcher.fail(new IOException("Vast media url is null"));
                return;
            }
            final NativeAdData.AdData adData = dispatcher.getAdData();
            if (adData != null) {
                dispatcher.store(adData.newBuilder().setVastTag(new NativeAdData.Setter<NativeAdData.AdData.VastTag.Builder>() {
                    @Override
                    public NativeAdData.AdData.VastTag.Builder set(@NonNull final NativeAdData.AdData.VastTag.Builder builder) {
                        return builder.setVast(new NativeAdData.Setter<VastModel.Builder>() {
                            @Override
                            public VastModel.Builder set(@NonNull final VastModel.Builder builder) {
                                return builder.setVastMediaModel(new VastModel.Setter<VastMediaModel.Builder>() {
                                    @Override
                                    public VastMediaModel.Builder set(@NonNull final VastMediaModel.Builder builder) {
                                        // Setting LOADED clears needsMediaCache, the last video
                                        // condition that isCompleted can block on.
                                        return builder.setCacheStatus(new CacheStatus(CacheStatus.Status.LOADED, url));
                                    }
                                });
                            }
                        });
                    }
                }).build());
            }
        }

        @Override
        public final void onLoadCanceled(@NonNull final Loader.Loadable loadable) {
            dispatcher.fail(new IOException("Load canceled"));
        }

        @Override
        public final void onLoadError(@NonNull final Loader.Loadable loadable, @NonNull final IOException exception) {
            dispatcher.fail(exception);
        }
    }

    /**
     * Stores the bitmap as the ad-choice icon's drawable. The pixel size is taken from the decoded
     * bitmap, not from the ad data.
     */
    private static class AdChoiceIconCallback extends BitmapCallback {
        @NonNull
        private final ResourceDispatcher dispatcher;
        @NonNull
        private final Resources resources;

        private AdChoiceIconCallback(@NonNull final ResourceDispatcher dispatcher, @NonNull final Resources resources) {
            this.dispatcher = dispatcher;
            this.resources = resources;
        }

        @Override
        protected final void onBitmapLoaded(@NonNull final Bitmap bitmap) {
            final NativeAdData.AdData adData = dispatcher.getAdData();
            if (adData != null) {
                dispatcher.store(adData.newBuilder().setAdChoice(new NativeAdData.Setter<NativeAdData.AdData.AdChoice.Builder>() {
                    @Override
                    public NativeAdData.AdData.AdChoice.Builder set(@NonNull final NativeAdData.AdData.AdChoice.Builder builder) {
                        return builder.setIcon(new NativeAdData.Setter<NativeAdData.AdData.Image.Builder>() {
                            @Override
                            public NativeAdData.AdData.Image.Builder set(@NonNull final NativeAdData.AdData.Image.Builder builder) {
                                return builder
                                        .setDrawable(new BitmapDrawable(resources, bitmap))
                                        .setSizePixels(new NativeAdData.AdData.Image.SizePixels.Builder()
                                                .setWidth(bitmap.getWidth())
                                                .setHeight(bitmap.getHeight()));
                            }
                        });
                    }
                }).build());
            }
        }

        @Override
        protected void onLoadFailed(@NonNull final IOException exception) {
            dispatcher.fail(exception);
        }
    }

    /**
     * Same as AdChoiceIconCallback, but for the main image field.
     */
    private static class ImageCallback extends BitmapCallback {
        @NonNull
        private final ResourceDispatcher dispatcher;
        @NonNull
        private final Resources resources;

        private ImageCallback(@NonNull final ResourceDispatcher dispatcher, @NonNull final Resources resources) {
            this.dispatcher = dispatcher;
            this.resources = resources;
        }

        @Override
        protected final void onBitmapLoaded(@NonNull final Bitmap bitmap) {
            final NativeAdData.AdData adData = dispatcher.getAdData();
            if (adData != null) {
                dispatcher.store(adData.newBuilder().setImage(new NativeAdData.Setter<NativeAdData.AdData.Image.Builder>() {
                    @Override
                    public NativeAdData.AdData.Image.Builder set(@NonNull final NativeAdData.AdData.Image.Builder builder) {
                        return builder
                                .setDrawable(new BitmapDrawable(resources, bitmap))
                                .setSizePixels(new NativeAdData.AdData.Image.SizePixels.Builder()
                                        .setWidth(bitmap.getWidth())
                                        .setHeight(bitmap.getHeight()));
                    }
                }).build());
            }
        }

        @Override
        protected void onLoadFailed(@NonNull final IOException exception) {
            dispatcher.fail(exception);
        }
    }

    /**
     * Same as AdChoiceIconCallback, but for the icon field.
     */
    private static class IconCallback extends BitmapCallback {
        @NonNull
        private final ResourceDispatcher dispatcher;
        @NonNull
        private final Resources resources;

        private IconCallback(@NonNull final ResourceDispatcher dispatcher, @NonNull final Resources resources) {
            this.dispatcher = dispatcher;
            this.resources = resources;
        }

        @Override
        protected final void onBitmapLoaded(@NonNull final Bitmap bitmap) {
            final NativeAdData.AdData adData = dispatcher.getAdData();
            if (adData != null) {
                dispatcher.store(adData.newBuilder().setIcon(new NativeAdData.Setter<NativeAdData.AdData.Image.Builder>() {
                    @Override
                    public NativeAdData.AdData.Image.Builder set(@NonNull final NativeAdData.AdData.Image.Builder builder) {
                        return builder
                                .setDrawable(new BitmapDrawable(resources, bitmap))
                                .setSizePixels(new NativeAdData.AdData.Image.SizePixels.Builder()
                                        .setWidth(bitmap.getWidth())
                                        .setHeight(bitmap.getHeight()));
                    }
                }).build());
            }
        }

        @Override
        protected void onLoadFailed(@NonNull final IOException exception) {
            dispatcher.fail(exception);
        }
    }

    /**
     * Maps the loader's three outcomes onto two hooks: a decoded bitmap or an IOException. A
     * completed load with a null bitmap is reported as a failure, and so is a cancel.
     */
    abstract static class BitmapCallback implements Loader.Callback {
        @Override
        public final void onLoadCompleted(@NonNull final Loader.Loadable loadable) {
            final Bitmap bitmap = ((ImageLoadable) loadable).getResult();
            if (bitmap == null) {
                onLoadFailed(new IOException("Bitmap is null"));
                return;
            }
            onBitmapLoaded(bitmap);
        }

        @Override
        public final void onLoadCanceled(@NonNull final Loader.Loadable loadable) {
            onLoadFailed(new IOException("Load canceled"));
        }

        @Override
        public final void onLoadError(@NonNull final Loader.Loadable loadable, @NonNull final IOException exception) {
            onLoadFailed(exception);
        }

        protected abstract void onBitmapLoaded(@NonNull final Bitmap bitmap);

        protected abstract void onLoadFailed(@NonNull final IOException e);
    }
}
