/*
 * Wraps the URL and optional id of a tracking element as an immutable value. Unlike its siblings,
 * the parsing builder takes the element name from the caller, so one class can serve differently
 * named tracking tags such as IconClickTracking.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class Tracking extends UrlElement{
    private Tracking(@NonNull String url, @Nullable String id) {
        super(url, id);
    }

    @NonNull
    Builder toBuilder() {
        return new Builder(this);
    }

    static class Builder extends UrlElement.Builder<Builder, Tracking> {
        Builder(@NonNull Tracking tracking) {
            super(tracking);
        }
        /**
         * The parser must sit on a start tag named elementName; the base constructor requires the
         * matching end tag after reading the text.
         */
        Builder(@NonNull XmlPullParser parser, @NonNull String elementName) throws IOException, XmlPullParserException {
            super(parser, elementName);
        }

        @Nullable
        protected Tracking newTracking(@NonNull String url, @Nullable String id) {
            return new Tracking(url, id);
        }

        @Nullable
        @Override
        protected Tracking createElement(@NonNull String url, @Nullable String id) {
            return newTracking(url, id);
        }
    }
}
