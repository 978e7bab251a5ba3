/*
 * Loads the dynamic layout template for one ad unit, using a cached copy when possible and the
 * network otherwise. While the cached template is usable, load takes it as is. Otherwise it runs a
 * handshake if one is needed, gets the template URL from AdUnitStorage, makes a conditional
 * request and saves the result with a fresh ETag and expiry. If the fetch fails, a stale cached
 * copy that still has a layout is kept instead. The result is read through getTemplate, and the
 * volatile fields let other threads see it and the cancel flag.
 */
package com.privito.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.banner.LayoutConfig;
import com.privito.sdk.banner.TemplateCache;
import com.privito.sdk.network.http.ContentFactory;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.network.http.HttpRequest;
import com.privito.sdk.network.http.HttpResponse;
import com.privito.sdk.network.http.ResponseContent;
import com.privito.sdk.utils.CacheControl;
import com.privito.sdk.utils.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;

public class DynamicLayoutLoader implements Loader.Loadable {

    private volatile LayoutConfig template;
    private volatile boolean canceled;

    @NonNull private final Context context;
    @NonNull private final String adUnitId;
    @NonNull private final AdUnitStorage adUnitStorage;
    @NonNull private final HandshakeCall handshakeCall;
    @NonNull private final HttpClient httpClient;

    @Nullable
    public LayoutConfig getTemplate() {
        return template;
    }

    public DynamicLayoutLoader(@NonNull Context context, @NonNull String adUnitId,
                                   @NonNull AdUnitStorage adUnitStorage, @NonNull HandshakeCall handshakeCall,
                                   @NonNull HttpClient httpClient) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.adUnitStorage = adUnitStorage;
        this.handshakeCall = handshakeCall;
        this.httpClient = httpClient;
    }

    @Override
    public void cancelLoad() {
        // Only records the request; the flag is read back through isLoadCanceled.
        canceled = true;
    }

    @Override
    public boolean isLoadCanceled() {
        return canceled;
    }

    @WorkerThread
    @Override
    public void load() throws IOException, InterruptedException {
        LayoutConfig cached = TemplateCache.load(context, adUnitId);
        // isUsable decides whether the cache can skip the network. A cached entry that fails the
        // check still supplies its ETag for a conditional request.
        if (cached != null && cached.isUsable()) {
            template = cached;
        } else {
            try {
                loadTemplate(cached == null ? null : cached.getETag());
            } catch (IOException e) {
                // A stale entry is accepted only if it has a layout. With no cache, or a cache
                // without a layout, the original exception propagates.
                if (cached != null && cached.hasLayout()) {
                    // Return stale
                    template = cached;
                } else {
                    throw e;
                }
            }
        }
    }

    private void loadTemplate(@Nullable String eTag) throws IOException {
        // The template URL comes from handshake data, so a handshake runs first whenever the
        // stored one is not valid.
        if (!adUnitStorage.hasValidHandshake()) {
            handshakeCall.execute(context);
        }

        final LayoutConfig template = adUnitStorage.getDynamicLayoutTemplate();
        // Without a template entry there is no URL to fetch. This is reported as an IOException,
        // so load can still fall back to the cache.
        if (template == null) {
            throw new IOException("Failed to load dynamic layout template: url is empty");
        }
        final String url = template.getUrl();
        // A cached ETag makes the GET conditional, so the server can answer 304 instead of sending
        // the layout again.
        final HttpRequest request = new HttpRequest.Builder()
                .addHeader("If-None-Match", eTag)
                .setUrl(url)
                .build();

        final HttpResponse response = httpClient.executeChain(request,
                new TemplateResponseParser(url));

        // 304 Not Modified keeps the cached template; otherwise null content, as from a body-less
        // reply, is treated as failure.
        final LayoutConfig newConfig = response.getStatusCode() == HttpURLConnection.HTTP_NOT_MODIFIED
                ? TemplateCache.load(context, adUnitId) : (LayoutConfig) response.getContent();
        if (newConfig == null) {
            throw new IOException("Failed to load dynamic layout template");
        }

        final CacheControl cc = new CacheControl.Builder(response.getHeader("Cache-Control")).build();
        // The ETag and expiry from this response replace the cached ones on the 304 path too, so a
        // not-modified reply renews the cache lifetime.
        final LayoutConfig toSave = newConfig.toBuilder()
                .setETag(response.getHeader("ETag"))
                .setExpiration(cc.getMaxAge())
                .build();
        // The rebuilt config must be usable; otherwise nothing is saved and the old cache entry
        // stays as it was.
        if (toSave == null || !toSave.isUsable()) {
            throw new IOException("Failed to load dynamic layout template");

        }
        // The template is saved before it is published, so one seen through getTemplate is already
        // in the cache.
        TemplateCache.save(context, adUnitId, toSave);
        this.template = toSave;
    }

    /**
     * Turns the HTTP body into a LayoutConfig tied to the URL that was requested.
     */
    private static class TemplateResponseParser implements ContentFactory<LayoutConfig> {

        @NonNull private final String url;

        private TemplateResponseParser(@NonNull String url) {
            this.url = url;
        }

        @Nullable
        @Override
        public ResponseContent<LayoutConfig> createContent(int statusCode, @NonNull InputStream inputStream) throws IOException {
            // A 304 Not Modified has no body to parse, so it has no content.
            return statusCode == HttpURLConnection.HTTP_NOT_MODIFIED ? null : new TemplateResponse(inputStream, url);
        }

        private static final class TemplateResponse implements ResponseContent<LayoutConfig> {

            @Nullable private final LayoutConfig layout;

            private TemplateResponse(@NonNull InputStream in, @NonNull String url) throws IOException {
                // The body is read in full as UTF-8 and must be a JSON array of layouts. A
                // JSONException is rethrown as an IOException, so the stale-cache fallback in load
                // also covers a malformed body.
                final String body = new String(IoUtils.readBytes(in), Charset.forName("UTF-8"));
                try {
                    this.layout = new LayoutConfig.Builder()
                            .setUrl(url)
                            .addLayouts(new JSONArray(body))
                            .build();
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }

            @Nullable
            @Override
            public LayoutConfig getContent() {
                return getLayout();
            }

            @Nullable
            public LayoutConfig getLayout() {
                return layout;
            }


        }
    }

}
