/*
 * Holds the URL from a VAST Error element and fires it as a tracking request. The builder reads
 * the element text or copies an existing Error, and build() returns null when no URL was read.
 * track() adds the error code to the URL through TrackingUrlBuilder and opens it on a new thread,
 * ignoring the response body.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.vast.util.UrlUtils;
import com.privito.sdk.vast.util.VASTLog;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class Error {
    @NonNull
    final String url;

    Error(@NonNull String url) {
        this.url = url;
    }

    @NonNull
    Builder toBuilder() {
        return new Builder(this);
    }

    static class Builder {
        @Nullable
        private final String url;

        private Builder(@NonNull Error error) {
            url = error.url;
        }

        Builder(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            // Expects the parser on an Error start tag, and after reading the text requires it to
            // be on the matching end tag.
            parser.require(XmlPullParser.START_TAG, null, "Error");
            url = XmlUtils.readText(parser);
            parser.require(XmlPullParser.END_TAG, null, "Error");
        }

        @Nullable
        Error build() {
            return url == null ? null : new Error(url);
        }
    }

    void track(final int errorCode) {
        // A fresh thread per call keeps the network request off the caller's thread; nothing pools
        // them, so each call starts one thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream in = null;
                try {
                    in = UrlUtils.openStream(TrackingUrlBuilder.create(url).setErrorCode(errorCode).build());
                    // A null stream means nothing was opened, so nothing needs closing.
                    if (in == null) {
                        return;
                    }
                    // Do nothing
                } catch (IOException e) {
                    // Failures are only logged; the finally block still closes the stream if it
                    // was opened.
                    VASTLog.d("Failed to hit tracking endpoint <" + url + ">");
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            // Do nothing
                        }
                    }
                }
            }
        }).start();
    }
}
