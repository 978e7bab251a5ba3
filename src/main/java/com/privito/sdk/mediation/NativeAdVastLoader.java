/*
 * Parses a native ad's VAST xml into a VastModel on a single-thread loader and returns a rebuilt
 * AdData with that model attached. load checks for xml up front and fails at once, without
 * queuing, when the xml is absent. Otherwise VastCallback turns the loader's outcome into either
 * onVastLoaded or onVastFailedToLoad on the given Listener. No images are fetched and no media is
 * cached here.
 */
package com.privito.sdk.mediation;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.privito.sdk.consts.AdType;
import com.privito.sdk.network.Loader;
import com.privito.sdk.network.LoaderSingleThreadDispatcher;
import com.privito.sdk.network.VastLoader;
import com.privito.sdk.utils.MediaStorage;
import com.privito.sdk.vast.domain.VastModel;

import java.io.IOException;

@Keep
public class NativeAdVastLoader {
    @NonNull
    private final Context context;
    @NonNull
    protected final LoaderSingleThreadDispatcher loader;
    @NonNull
    private final MediaStorage mediaStorage;

    public NativeAdVastLoader(@NonNull final Context context) {
        this.context = context;
        this.loader = new LoaderSingleThreadDispatcher("Privito_Loader_NativeAdMedia");
        this.mediaStorage = new MediaStorage(context, AdType.NATIVE.ttlMillis());

    }

    /**
     * Missing or empty xml is reported synchronously on the caller's thread. All other outcomes
     * arrive through the loader's callback.
     */
    public void load(@NonNull final NativeAdData.AdData adData, @NonNull final Listener listener) {
        final NativeAdData.AdData.VastTag vastTag = adData.vastTag;
        if (vastTag == null || TextUtils.isEmpty(vastTag.xml)) {
            listener.onVastFailedToLoad(new IOException("adData doesn't contains VAST xml"));
            return;
        }

        loader.enqueue(new VastLoader(context, mediaStorage, vastTag.xml), new VastCallback() {
            @Override
            void onVastLoaded(@NonNull final VastModel vast) {
                // The listener receives the AdData rebuilt with the parsed model set on its VAST
                // tag.
                final NativeAdData.AdData newAdData = adData.newBuilder()
                        .setVastTag(new NativeAdData.Setter<NativeAdData.AdData.VastTag.Builder>() {
                            @Override
                            public NativeAdData.AdData.VastTag.Builder set(@NonNull final NativeAdData.AdData.VastTag.Builder builder) {
                                return builder.setVast(vast);
                            }
                        }).build();
                listener.onVastLoaded(newAdData);
            }

            @Override
            void onFailed(@NonNull final IOException exception) {
                listener.onVastFailedToLoad(exception);
            }
        });
    }

    /**
     * Cancels the loader's jobs. A cancellation the loader reports reaches the listener as
     * onVastFailedToLoad with a "Load canceled" exception.
     */
    public void cancel() {
        loader.cancel();
    }

    @Keep
    private abstract static class VastCallback implements Loader.Callback {
        @Override
        public final void onLoadCompleted(@NonNull final Loader.Loadable loadable) {
            final VastModel vast = ((VastLoader) loadable).getVastModel();
            if (vast == null) {
                onFailed(new IOException("Vast is null"));
                return;
            }
            onVastLoaded(vast);
        }

        @Override
        public final void onLoadCanceled(@NonNull final Loader.Loadable loadable) {
            onFailed(new IOException("Load canceled"));
        }

        @Override
        public final void onLoadError(@NonNull final Loader.Loadable loadable, @NonNull final IOException exception) {
            onFailed(exception);
        }

        abstract void onFailed(@NonNull IOException exception);

        abstract void onVastLoaded(@NonNull VastModel vastModel);
    }

    public interface Listener {
        void onVastLoaded(@NonNull final NativeAdData.AdData adData);

        void onVastFailedToLoad(@NonNull final IOException e);
    }
}
