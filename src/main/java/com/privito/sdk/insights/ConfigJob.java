/*
 * Refreshes the stored configuration from a server once it has expired. run needs a stored visitor
 * id. It loads the configuration and, only if it has expired, POSTs it through fetchConfiguration,
 * then saves what mergeConfiguration returns. A 2xx body is parsed into a Configuration by
 * ConfigResponseParser. Error statuses, I/O failures and malformed JSON all give null, which
 * mergeConfiguration turns into a higher failure count and a backoff expiry, so repeated failures
 * space out later fetches. The work blocks and belongs on a worker thread.
 */
package com.privito.sdk.insights;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.privito.sdk.Privito;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.network.http.ByteArrayContent;
import com.privito.sdk.network.http.ContentFactory;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.network.http.HttpContent;
import com.privito.sdk.network.http.HttpMethod;
import com.privito.sdk.network.http.HttpRequest;
import com.privito.sdk.network.http.HttpResponse;
import com.privito.sdk.network.http.ResponseContent;
import com.privito.sdk.utils.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

class ConfigJob implements Runnable {
    @NonNull
    private final Context context;
    @NonNull
    private final HttpClient httpClient;

    @NonNull
    private final String url;

    ConfigJob(@NonNull Context context,
              @NonNull String url,
              @NonNull HttpClient httpClient) {
        this.context = context;
        this.url = url;
        this.httpClient = httpClient;
    }

    /**
     * On success the server's configuration is merged into the current one. On null the current
     * configuration is kept, but numFailures rises by one and expiry becomes now plus
     * Backoff(failures, ttlMillis). Example: with numFailures 2, a failed fetch stores 3 and an
     * expiry of now + new Backoff(3, ttlMillis).getDelayMillis().
     */
    @NonNull
    static Configuration mergeConfiguration(@NonNull Configuration current,
                                            @Nullable Configuration newConfig) {
        if (newConfig != null) {
            return current.mergeWith(newConfig);
        } else {
            int failures = current.numFailures + 1;
            return current.toBuilder()
                    .setNumFailures(failures)
                    .setExpiredMillis(System.currentTimeMillis()
                            + new Backoff(failures, current.ttlMillis).getDelayMillis())
                    .build();
        }
    }

    @WorkerThread
    @Override
    public void run() {
        // Without a stored visitor id the request headers cannot be filled, so the job does
        // nothing until one is saved.
        VisitorId visitorId = VisitorIdStorage.getVisitorId(context);
        if (visitorId != null) {
            Configuration configuration = ConfigurationStore.load(context);
            // A configuration that has not expired is left alone, so frequent runs cost only local
            // reads.
            if (configuration.isExpired()) {
                Configuration newConfig = fetchConfiguration(visitorId, configuration);
                // Saved on failure as well, so the raised failure count and its backoff persist
                // across runs.
                ConfigurationStore.save(context, mergeConfiguration(configuration, newConfig));
            }
        }
    }

    /**
     * The request body is the current configuration's own request body, or an empty JSON object
     * when configuration is null. run always passes a loaded one.
     */
    @WorkerThread
    @Nullable
    Configuration fetchConfiguration(@NonNull VisitorId visitorId,
                                     @Nullable Configuration configuration) {
        try {
            HttpContent httpContent = configuration == null
                    ? new ByteArrayContent(new JSONObject().toString(), "application/json")
                    : configuration.toRequestBody();
            HttpRequest request = new HttpRequest.Builder()
                    .setMethod(HttpMethod.POST)
                    .setUrl(url)
                    .addHeader("Privito-Visitor-Id", visitorId.value)
                    .addHeader("Privito-Visitor-Id-Type", visitorId.type.name())
                    .addHeader("Privito-App-Bundle", visitorId.packageName)
                    .addHeader("Privito-Sdk-Version", Privito.sdkVersion())
                    .setBody(httpContent)
                    .build();
            HttpResponse response
                    = httpClient.executeChain(request, new ConfigResponseParser());
            // Statuses below 400 return the parsed content. That content is null for 3xx, because
            // ConfigResponse parses only 200 to 299. Statuses of 400 and up fall through to null.
            if (response.getStatusCode() < 400) {
                return response.getContent();
            }
        } catch (IOException e) {
            /* no-do */
        }
        return null;
    }

    /**
     * Turns the response stream into a Configuration while the HTTP client still holds the
     * connection.
     */
    static class ConfigResponseParser implements ContentFactory<Configuration> {
        @NonNull
        @Override
        public ResponseContent<Configuration> createContent(int statusCode,
                                                            @NonNull InputStream stream)
                throws IOException {
            return new ConfigResponse(statusCode, stream);
        }

        private static final class ConfigResponse implements ResponseContent<Configuration> {
            @Nullable
            private final Configuration configuration;

            private ConfigResponse(int responseCode, @NonNull InputStream stream)
                    throws IOException {
                // Only 2xx bodies are read. A 204 with an empty body would fail JSON parsing and
                // become an IOException.
                if (responseCode >= 200 && responseCode < 300) {
                    String config = new String(IoUtils.readBytes(stream), Charset.forName("UTF-8"));
                    Logger.logPrivate("Insights | ConfigJob | New Configuration: " + config);
                    try {
                        this.configuration = new Configuration.ConfigurationBuilder(
                                new JSONObject(config))
                                .build();
                    } catch (JSONException e) {
                        // Wrapping carries the parse error through createContent's IOException
                        // contract to fetchConfiguration, which then returns null.
                        throw new IOException(e);
                    }
                } else {
                    Logger.logPrivate("Insights | ConfigJob | Error loading new configuration"
                            + " | Response code: " + responseCode);
                    this.configuration = null;
                }
            }

            @Nullable
            public Configuration getConfiguration() {
                return configuration;
            }

            @Nullable
            @Override
            public Configuration getContent() {
                return getConfiguration();
            }
        }
    }
}
