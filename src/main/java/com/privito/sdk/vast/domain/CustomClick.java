/*
 * Wraps the URL and optional id of a CustomClick element as an immutable value. Its builder either
 * copies an existing instance or reads the element through the UrlElement builder, and build()
 * yields null when no URL text was read.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class CustomClick extends UrlElement {
    private CustomClick(@NonNull String url, @Nullable String id) {
        super(url, id);
    }

    @NonNull
    Builder toBuilder() {
        return new Builder(this);
    }

    static class Builder extends UrlElement.Builder<Builder, CustomClick> {
        Builder(@NonNull CustomClick customClick) {
            super(customClick);
        }

        /**
         * The parser must sit on a CustomClick start tag; the base constructor requires the
         * matching end tag after reading the text.
         */
        Builder(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            super(parser, "CustomClick");
        }

        @Nullable
        protected CustomClick newCustomClick(@NonNull String url, @Nullable String id) {
            return new CustomClick(url, id);
        }

        @Nullable
        @Override
        protected CustomClick createElement(@NonNull String url, @Nullable String id) {
            return newCustomClick(url, id);
        }
    }
}
