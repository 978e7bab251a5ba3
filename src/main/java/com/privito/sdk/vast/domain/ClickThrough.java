/*
 * Wraps the URL and optional id of a ClickThrough element as an immutable value. Its builder
 * either copies an existing instance or reads the element through the UrlElement builder, and
 * build() yields null when no URL text was read.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class ClickThrough extends UrlElement {
    private ClickThrough(@NonNull String url, @Nullable String id) {
        super(url, id);
    }

    @NonNull
    Builder toBuilder() {
        return new Builder(this);
    }

    static class Builder extends UrlElement.Builder<Builder, ClickThrough> {
        Builder(@NonNull ClickThrough clickThrough) {
            super(clickThrough);
        }

        /**
         * The parser must sit on a ClickThrough start tag; the base constructor requires the
         * matching end tag after reading the text.
         */
        Builder(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            super(parser, "ClickThrough");
        }

        @Nullable
        protected ClickThrough newClickThrough(@NonNull String url, @Nullable String id) {
            return new ClickThrough(url, id);
        }

        @Nullable
        @Override
        protected ClickThrough createElement(@NonNull String url, @Nullable String id) {
            return newClickThrough(url, id);
        }

    }
}
