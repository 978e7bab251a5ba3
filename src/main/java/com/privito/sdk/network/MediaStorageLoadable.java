/*
 * Downloads an http or https URL on a worker thread and saves the body through MediaStorage, as a
 * Loader.Loadable. The String returned by MediaStorage.store becomes the result.
 * MediaStorageResponseParser stores the stream only on a 2xx status; for other statuses the
 * content is null. A URL with any other scheme, a non-2xx reply or a null result from the store
 * ends with load throwing IOException. The flag and the result are volatile because Loader reads
 * and writes them from its executor thread and from the caller's thread.
 */
package com.privito.sdk.network;

import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;

import com.privito.sdk.network.http.ContentFactory;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.network.http.HttpRequest;
import com.privito.sdk.network.http.ResponseContent;
import com.privito.sdk.utils.MediaStorage;

import java.io.IOException;
import java.io.InputStream;

@Keep
public class MediaStorageLoadable implements Loader.Loadable {
    @NonNull
    private final MediaStorage mediaStorage;
    @NonNull
    private final String url;
    /**
     * Set by cancelLoad and read by isLoadCanceled from different threads.
     */
    private volatile boolean isCanceled;
    /**
     * Null until a store succeeds; written on the worker thread and read through getResult after
     * the callback.
     */
    @Nullable
    private volatile String result;

    public MediaStorageLoadable(@NonNull final MediaStorage mediaStorage, @NonNull final String url) {
        this.mediaStorage = mediaStorage;
        this.url = url;
    }

    @Nullable
    public String getResult() {
        return result;
    }

    @Override
    public void cancelLoad() {
        isCanceled = true;
    }

    @Override
    public boolean isLoadCanceled() {
        return isCanceled;
    }

    @WorkerThread
    @Override
    public void load() throws IOException, InterruptedException {
        final Uri uri = Uri.parse(url);
        // Only http and https are handled; file, content or scheme-less URLs leave result null.
        if (HttpMediaLoader.isHttpUri(uri)) {
            result = HttpMediaLoader.loadHttp(mediaStorage, uri);
        }
        // The same message as the image loader; here it means nothing was stored.
        if (result == null) {
            throw new IOException("Failed to decode stream.");
        }
    }

    //region inner classes

    @VisibleForTesting
    static final class MediaStorageResponseParser implements ContentFactory<String> {
        @NonNull
        private final MediaStorage mediaStorage;
        @NonNull
        private final String url;

        @VisibleForTesting
        MediaStorageResponseParser(@NonNull final MediaStorage mediaStorage, @NonNull final String url) {
            this.mediaStorage = mediaStorage;
            this.url = url;
        }

        @NonNull
        @Override
        public ResponseContent<String> createContent(final int statusCode,
                                                     @NonNull final InputStream inputStream) throws IOException {
            // Storing happens in the response constructor, while executeChain still holds the open
            // stream.
            return new MediaStorageResponse(mediaStorage, url, statusCode, inputStream);
        }

        private static final class MediaStorageResponse implements ResponseContent<String> {
            @Nullable
            private final String result;

            private MediaStorageResponse(@NonNull final MediaStorage mediaStorage, @NonNull final String url, final int statusCode, @NonNull final InputStream inputStream) throws IOException {
                // Only 2xx responses are stored
                if (statusCode >= 200 && statusCode < 300) {
                    // An IOException from store propagates through createContent and executeChain
                    // out of load.
                    this.result = mediaStorage.store(inputStream, url);
                } else {
                    this.result = null;
                }
            }

            @Nullable
            public String getResult() {
                return result;
            }

            @Nullable
            @Override
            public String getContent() {
                return getResult();
            }
        }
    }

    @VisibleForTesting
    static final class HttpMediaLoader {

        @VisibleForTesting
        static boolean isHttpUri(@NonNull final Uri uri) {
            final String scheme = uri.getScheme();
            return "http".equals(scheme) || "https".equals(scheme);
        }

        @VisibleForTesting
        @Nullable
        static String loadHttp(@NonNull final MediaStorage mediaStorage, @NonNull final Uri uri) throws IOException {
            // A fresh client is made for every load.
            final HttpClient httpClient = new HttpClient(false);
            // The same string is used as the request URL and as the url argument of
            // MediaStorage.store.
            final String url = uri.toString();
            return httpClient.executeChain(
                    new HttpRequest.Builder().setUrl(url).build(),
                    new MediaStorageResponseParser(mediaStorage, url)
            ).getContent();
        }
    }
    //endregion
}
