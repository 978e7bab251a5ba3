/*
 * Base for value types made of a URL with an optional id attribute. Its builder reads the id
 * attribute and the text of a named element, or copies an existing instance. build() calls the
 * subclass's createElement only when a URL is present.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

abstract class UrlElement {
    @NonNull
    final String url;
    @Nullable
    final String id;

    protected UrlElement(@NonNull String url, @Nullable String id) {
        this.url = url;
        this.id = id;
    }

    abstract static class Builder<T extends Builder<T, R>, R extends UrlElement> {
        @Nullable
        private final String url;
        @Nullable
        private final String id;

        Builder(@NonNull UrlElement element) {
            this.url = element.url;
            this.id = element.id;
        }

        Builder(@NonNull XmlPullParser parser, @NonNull String elementName)
                throws IOException, XmlPullParserException
        {
            parser.require(XmlPullParser.START_TAG, null, elementName);
            // The id is read while the parser still sits on the start tag, before readText moves
            // it forward.
            id = parser.getAttributeValue(null, "id");
            url = XmlUtils.readText(parser);
            // Checks that reading the text ended on the same element's end tag, so callers resume
            // after this element.
            parser.require(XmlPullParser.END_TAG, null, elementName);
        }

        @Nullable
        R build() {
            // A missing URL yields null instead of an element, and the list builders drop such
            // null results.
            return url == null ? null :  createElement(url, id);
        }

        @Nullable
        protected abstract R createElement(@NonNull String url, @Nullable String id);
    }
}
