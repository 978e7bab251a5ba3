/*
 * Wraps the URL and optional id of an Impression element as an immutable value. Its builder either
 * copies an existing instance or reads the element through the UrlElement builder, and build()
 * yields null when no URL text was read.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class Impression extends UrlElement {
    private Impression(@NonNull String url, @Nullable String id) {
        super(url, id);
    }

    @NonNull
    Builder toBuilder() {
        return new Builder(this);
    }

    static class Builder extends UrlElement.Builder<Builder, Impression> {
        private Builder(@NonNull Impression impression) {
            super(impression);
        }

        /**
         * The parser must sit on an Impression start tag; the base constructor requires the
         * matching end tag after reading the text.
         */
        public Builder(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            super(parser, "Impression");
        }

        @Nullable
        protected Impression newImpression(@NonNull String url, @Nullable String id) {
            return new Impression(url, id);
        }

        @Nullable
        @Override
        protected Impression createElement(@NonNull String url, @Nullable String id) {
            return newImpression(url, id);
        }
    }
}
