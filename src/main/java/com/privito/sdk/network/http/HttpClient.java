/*
 * Sends HttpRequest objects over HttpURLConnection and returns HttpResponse objects. A call to
 * executeChain starts a RealChain at index 0. Each chain step hands the request to the interceptor
 * at its index, together with a chain one step further on. Once the interceptor list is null or
 * used up, the step opens the connection, writes any body, reads the status, the headers and the
 * body stream through a ContentFactory, and closes everything before returning. The timeout and
 * the TLS socket factory are fixed at construction and shared by every request.
 */
package com.privito.sdk.network.http;

import android.net.SSLSessionCache;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.privito.sdk.utils.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpClient {

    @Nullable
    private List<Interceptor> interceptors;
    /**
     * In milliseconds; used as both the connect and the read timeout in openConnection, and as the
     * TLS handshake timeout.
     */
    private final int timeout;
    @NonNull
    private final TlsSocketFactory socketFactory;
    private boolean executed;

    public HttpClient() {
        this(true);
    }

    public HttpClient(boolean secure) {
        // Uses a 15 000 ms timeout and no TLS session cache.
        this(15_000, null, secure);
    }

    public HttpClient(final int connectionTimeout) {
        this(connectionTimeout, null, true);
    }

    public HttpClient(
        final int socketOperationTimeout,
        @Nullable final SSLSessionCache sslSessionCache,
        boolean secure
    ) {
        timeout = socketOperationTimeout;
        socketFactory = secure
                ? TlsSocketFactory.createSecure(socketOperationTimeout, sslSessionCache)
                : TlsSocketFactory.createInsecure(socketOperationTimeout, sslSessionCache);
    }

    @NonNull
    public HttpResponse execute(@NonNull final HttpRequest request) throws IOException {
        // The default factory decodes the whole body as a UTF-8 String, so getContent on the
        // result yields a String or null.
        return executeChain(request, new StringContentFactory());
    }

    @NonNull
    public HttpResponse executeChain(
        @NonNull final HttpRequest request,
        @NonNull final ContentFactory<?> contentFactory
    ) throws IOException {
        if (!executed) {
            executed = true;
        }
        // proceed works from its own request and factory arguments, not from the fields stored in
        // the chain.
        return new RealChain(0, request, contentFactory).proceed(request, contentFactory);
    }

    /**
     * One step of the interceptor chain, identified by its position in interceptors.
     */
    private class RealChain implements Interceptor.Chain {

        private final int index;
        @NonNull
        private final HttpRequest request;
        @NonNull
        private final ContentFactory<?> factory;

        RealChain(final int index, @NonNull final HttpRequest request, @NonNull final ContentFactory<?> factory) {
            this.index = index;
            this.request = request;
            this.factory = factory;
        }

        @NonNull
        public HttpResponse proceed(
            @NonNull final HttpRequest request,
            @NonNull final ContentFactory<?> factory
        ) throws IOException {
            // While interceptors remain, the one at this index handles the request and gets a
            // chain at index + 1. For example, with two interceptors, indexes 0 and 1 delegate and
            // index 2 makes the network call.
            if (interceptors != null && index < interceptors.size()) {
                final Interceptor.Chain chain = new RealChain(index + 1, request, factory);
                return interceptors.get(index).intercept(chain);
            }
            HttpURLConnection connection = null;
            InputStream stream = null;
            try {
                // The body is written before getResponseCode, because reading the status sends the
                // request and ends the chance to write.
                connection = openConnection(request);
                final HttpContent requestBody = request.getBody();
                if (requestBody != null) {
                    final OutputStream requestOut = connection.getOutputStream();
                    requestBody.writeTo(requestOut);
                    requestOut.flush();
                    requestOut.close();
                }

                final int statusCode = connection.getResponseCode();
                final Map<String, String> headers = new HashMap<>();
                // Keeps only the first value of each header, and skips the entry with a null key,
                // which HttpURLConnection uses for the status line.
                for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                    if (entry.getKey() != null && !entry.getValue().isEmpty()) {
                        headers.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue().get(0));
                    }
                }
                final ResponseContent<?> responseContent;
                // Statuses below 400 are read from the input stream; this includes 3xx, since
                // redirects are not followed. Statuses of 400 and above are read from the error
                // stream, which can be null when there is no body.
                if (statusCode < 400) {
                    stream = connection.getInputStream();
                } else {
                    stream = connection.getErrorStream();
                }
                // A null stream leaves the content null, and HttpResponse.Builder replaces it with
                // empty content.
                responseContent = stream != null ? factory.createContent(statusCode, stream) : null;
                return new HttpResponse.Builder()
                        .setContent(responseContent)
                        .setStatusCode(statusCode)
                        .setContentLength(connection.getContentLength())
                        .setReasonPhrase(connection.getResponseMessage())
                        .setHeaders(headers)
                        .setContentType(connection.getContentType())
                        .build();
            } finally {
                // Runs after the factory has read the body, so content must not depend on the
                // stream staying open.
                IoUtils.closeQuietly(stream);
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

    }

    @NonNull
    @VisibleForTesting
    HttpURLConnection openConnection(@NonNull final HttpRequest request) throws IOException {
        // A malformed URL throws MalformedURLException, which is an IOException, from here.
        final URL url = new URL(request.getUrl());
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(request.getMethod().toString());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // no connection reuse before Lollipop
            connection.setRequestProperty("Connection", "Close");
        }
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        // Only https URLs get the custom socket factory; plain http connections are never cast.
        if ("https".equals(url.getProtocol())) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
        }
        // Redirects come back to the caller as 3xx responses instead of being followed.
        connection.setInstanceFollowRedirects(false);
        final Map<String, String> headers = request.getHeaders();
        // Request headers are applied before the body headers, so a Content-Length or Content-Type
        // header added to the request is replaced by the body's own values.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        final HttpContent body = request.getBody();
        if (body != null) {
            connection.setRequestProperty("Content-Length", String.valueOf(body.getContentLength()));
            connection.setRequestProperty("Content-Type", body.getContentType());
            // Allows proceed to call getOutputStream for the body.
            connection.setDoOutput(true);
        }
        return connection;
    }

    /**
     * Default factory, which reads the entire response into memory as text.
     */
    static class StringContentFactory implements ContentFactory<String> {

        @Override
        @NonNull
        public ResponseContent<String> createContent(final int statusCode, @NonNull final InputStream stream)
                throws IOException {
            return new StringContent(stream);
        }

        private static final class StringContent implements ResponseContent {

            @Nullable
            private final String text;

            private StringContent(@NonNull final InputStream stream) throws IOException {
                final byte[] bytes = IoUtils.toByteArray(stream);
                // Always decoded as UTF-8, whatever charset the Content-Type names.
                this.text = new String(bytes, Charset.forName("UTF-8"));
            }

            @Nullable
            public String getText() {
                return text;
            }

            @Nullable
            @Override
            public Object getContent() {
                return getText();
            }
        }

    }

}
