/*
 * Loads a Bitmap from a URL string on a worker thread, as a Loader.Loadable. For http and https
 * URIs, a new HttpClient fetches the body and BitmapResponseParser decodes it, but only on a 2xx
 * status. For content and file URIs, the stream is opened through the ContentResolver and decoded.
 * Any other scheme, a non-2xx status, a null stream or a failed decode leaves result null, and
 * load then throws IOException. The cancel flag and the result are volatile because Loader calls
 * into this object from both its executor thread and the caller's thread.
 */
package com.privito.sdk.network;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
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
import com.privito.sdk.utils.IoUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

@Keep
public class ImageLoadable implements Loader.Loadable {
    @NonNull
    private final Context context;
    @NonNull
    private final String url;
    /**
     * Set by cancelLoad and read through isLoadCanceled, which Loader calls from different
     * threads.
     */
    private volatile boolean isCanceled;
    /**
     * Written by load on the worker thread and read later through getResult; it is null until a
     * decode succeeds.
     */
    @Nullable
    private volatile Bitmap result;

    public ImageLoadable(@NonNull final Context context, @NonNull final String url) {
        this.context = context;
        this.url = url;
    }

    @Nullable
    public Bitmap getResult() {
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
        // Uri.parse does not validate, so a malformed or scheme-less string falls through both
        // branches below.
        final Uri uri = Uri.parse(url);
        if (HttpBitmapLoader.isHttpUri(uri)) {
            result = HttpBitmapLoader.loadHttp(uri);
        } else if (LocalBitmapLoader.isLocalUri(uri)) {
            result = LocalBitmapLoader.loadLocal(context, uri);
        }
        // One check covers every failure path: an unknown scheme, a non-2xx status, a null local
        // stream and a decoder returning null.
        if (result == null) {
            throw new IOException("Failed to decode stream.");
        }
    }

    //region inner classes

    @VisibleForTesting
    static class BitmapResponseParser implements ContentFactory<Bitmap> {
        @NonNull
        @Override
        public ResponseContent<Bitmap> createContent(final int statusCode,
                                                     @NonNull final InputStream inputStream) {
            // The body is decoded in the constructor, while executeChain still holds the open
            // stream.
            return new BitmapResponse(statusCode, inputStream);
        }

        private static final class BitmapResponse implements ResponseContent<Bitmap> {
            @Nullable
            private final Bitmap bitmap;

            private BitmapResponse(final int statusCode, @NonNull final InputStream inputStream) {
                // Only 2xx responses carry an image
                if (statusCode >= 200 && statusCode < 300) {
                    this.bitmap = BitmapDecoder.decodeBitmap(inputStream);
                } else {
                    this.bitmap = null;
                }
            }

            @Nullable
            public Bitmap getBitmap() {
                return bitmap;
            }

            @Nullable
            @Override
            public Bitmap getContent() {
                return getBitmap();
            }
        }
    }

    @VisibleForTesting
    static final class HttpBitmapLoader {

        @VisibleForTesting
        static boolean isHttpUri(@NonNull final Uri uri) {
            final String scheme = uri.getScheme();
            // The match is exact and case-sensitive, so a scheme written as "HTTP" is not treated
            // as http. A URI with no scheme gives null and matches neither.
            return "http".equals(scheme) || "https".equals(scheme);
        }

        @Nullable
        static Bitmap loadHttp(@NonNull final Uri uri) throws IOException {
            // A fresh client is made for every image load.
            final HttpClient httpClient = new HttpClient(false);
            // The parser turns the response into a Bitmap; getContent is null when the status was
            // not 2xx or decoding failed.
            return httpClient.executeChain(
                    new HttpRequest.Builder().setUrl(uri.toString()).build(),
                    new BitmapResponseParser()
            ).getContent();
        }
    }

    @VisibleForTesting
    static final class LocalBitmapLoader {
        @VisibleForTesting
        static boolean isLocalUri(@NonNull final Uri uri) {
            return ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) || ContentResolver.SCHEME_FILE.equals(uri.getScheme());
        }

        @Nullable
        @VisibleForTesting
        static Bitmap loadLocal(@NonNull final Context context, @NonNull final Uri imageUri) throws FileNotFoundException {
            final ContentResolver contentResolver = context.getContentResolver();
            InputStream imageStream = null;
            try {
                // A missing file or unknown provider makes this throw FileNotFoundException, which
                // propagates to load.
                imageStream = contentResolver.openInputStream(imageUri);
                if (imageStream == null) {
                    return null;
                }
                return BitmapDecoder.decodeBitmap(imageStream);
            } finally {
                // Runs on every exit, including when decoding throws, so the stream is not left
                // open.
                IoUtils.closeQuietly(imageStream);
            }
        }
    }
    //endregion
}
