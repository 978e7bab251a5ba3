/*
 * Caches a VAST media file in local storage and announces the result through
 * VastMediaLoadingEventSubscriber instead of a direct listener. load queues a MediaStorageLoadable
 * for the media URL on a static-thread dispatcher. Its callback reports either the cache location
 * or an error message, each paired with the original media URL.
 */
package com.privito.sdk.mediation;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.privito.sdk.consts.AdType;
import com.privito.sdk.network.Loader;
import com.privito.sdk.network.LoaderStaticThreadDispatcher;
import com.privito.sdk.network.MediaStorageLoadable;
import com.privito.sdk.utils.MediaStorage;
import com.privito.sdk.vast.VastMediaLoadingEventSubscriber;
import com.privito.sdk.vast.domain.VastMediaModel;

import java.io.IOException;

@Keep
public class NativeAdVastCacheLoader {
    @NonNull
    private final Context context;
    @NonNull
    private final LoaderStaticThreadDispatcher mediaLoader;
    @NonNull
    private final MediaStorage mediaStorage;

    public NativeAdVastCacheLoader(@NonNull final Context context) {
        this.context = context;
        this.mediaLoader = new LoaderStaticThreadDispatcher("Privito_Loader_NativeAdMediaCache");
        this.mediaStorage = new MediaStorage(context, AdType.NATIVE.ttlMillis());
    }

    /**
     * Returns nothing and offers no cancel. Results reach callers only through the subscriber's
     * sendLoaded or sendError.
     */
    public void load(@NonNull final VastMediaModel mediaModel) {
        final String url = mediaModel.mediaUrl;
        final MediaStorageLoadable loadable = new MediaStorageLoadable(mediaStorage, url);
        mediaLoader.enqueue(url, loadable, new MediaStorageCallback() {
            @Override
            protected void onMediaLoaded(@NonNull final String cacheUrl) {
                VastMediaLoadingEventSubscriber.sendLoaded(context, mediaModel.mediaUrl, cacheUrl);
            }

            @Override
            public void onFailed(@NonNull final String errorMessage) {
                VastMediaLoadingEventSubscriber.sendError(context, mediaModel.mediaUrl, errorMessage);
            }
        });
    }

    @Keep
    abstract static class MediaStorageCallback implements Loader.Callback {
        @Override
        public final void onLoadCompleted(@NonNull final Loader.Loadable loadable) {
            final String url = ((MediaStorageLoadable) loadable).getResult();
            if (url == null) {
                onFailed("Vast media url is null");
                return;
            }

            onMediaLoaded(url);
        }

        @Override
        public final void onLoadCanceled(@NonNull final Loader.Loadable loadable) {
            onFailed("Load canceled");
        }

        @Override
        public final void onLoadError(@NonNull final Loader.Loadable loadable, @NonNull final IOException exception) {
            onFailed(exception.getMessage());
        }

        /**
         * Called on a load error, on cancellation or when no media url was produced
         *
         * @param errorMessage the exception message from Loader.onLoadError(), or a fixed message otherwise
         */
        protected abstract void onFailed(@NonNull final String errorMessage);

        /**
         * Receives the non-null location returned by MediaStorageLoadable.getResult.
         */
        protected abstract void onMediaLoaded(@NonNull final String cacheUrl);
    }
}
