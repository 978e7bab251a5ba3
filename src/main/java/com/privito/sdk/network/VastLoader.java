/*
 * Turns a VAST XML string into a VastModel on a worker thread. It parses the XML and lets the
 * media, icon and companion pickers prepare the model. When the chosen media is still marked as
 * loading, it asks MediaStorage for a cached copy and marks the media loaded with that URL. The
 * result is published through a volatile field read by getVastModel, which returns null before
 * load completes.
 */
package com.privito.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.privito.sdk.utils.MediaStorage;
import com.privito.sdk.vast.domain.CacheStatus;
import com.privito.sdk.vast.domain.CompanionAdPicker;
import com.privito.sdk.vast.domain.IconPicker;
import com.privito.sdk.vast.domain.MediaPicker;
import com.privito.sdk.vast.domain.Vast;
import com.privito.sdk.vast.domain.VastMediaModel;
import com.privito.sdk.vast.domain.VastModel;

import java.io.IOException;

public class VastLoader implements Loader.Loadable {

    @NonNull
    private final Context context;
    @NonNull
    private final MediaStorage mediaStorage;
    @NonNull
    private final String vastXml;
    private volatile boolean loadCanceled;
    @Nullable
    private volatile VastModel vastModel;

    public VastLoader(
        @NonNull final Context context,
        @NonNull final MediaStorage mediaStorage,
        @NonNull final String vastXml
    ) {
        this.context = context;
        this.mediaStorage = mediaStorage;
        this.vastXml = vastXml;
    }

    @Nullable
    public VastModel getVastModel() {
        return vastModel;
    }

    @Override
    public void cancelLoad() {
        loadCanceled = true;
    }

    @Override
    public boolean isLoadCanceled() {
        return loadCanceled;
    }

    @Override
    @WorkerThread
    public void load() throws IOException, InterruptedException {
        // A null parse result becomes an IOException, so load either throws or stores the prepared
        // model.
        final Vast vast = Vast.process(vastXml);
        if (vast == null) {
            throw new IOException("Failed to decode stream.");
        }
        final VastModel vastModel = VastModel.Processor.prepare(
            vast,
            new MediaPicker(context),
            new IconPicker(),
            new CompanionAdPicker(context)
        );
        final String cacheUrl = resolveCacheUrl(vastModel);
        // Only a cached URL changes the model; otherwise the prepared model is stored unchanged,
        // even when prepare returned null.
        if (cacheUrl != null) {
            // The model is rebuilt through its builder rather than changed in place, replacing
            // just the cache status of its media model.
            this.vastModel = vastModel.newBuilder()
                    .setVastMediaModel(new VastModel.Setter<VastMediaModel.Builder>() {
                        @Override
                        public VastMediaModel.Builder set(@NonNull final VastMediaModel.Builder builder) {
                            return builder.setCacheStatus(new CacheStatus(CacheStatus.Status.LOADED, cacheUrl));
                        }
                    }).build();
        } else {
            this.vastModel = vastModel;
        }
    }

    @Nullable
    private String resolveCacheUrl(@Nullable final VastModel vastModel) {
        // Returns a URL only when there is a media model whose status is IS_LOADING and
        // MediaStorage gives a cache URL for its media URL. Any other state yields null.
        if (vastModel != null && vastModel.mediaModel != null) {
            final CacheStatus cacheStatus = vastModel.mediaModel.cacheStatus;
            if (cacheStatus.status == CacheStatus.Status.IS_LOADING) {
                return mediaStorage.getCacheUrl(vastModel.mediaModel.mediaUrl);
            }
        }
        return null;
    }

}
