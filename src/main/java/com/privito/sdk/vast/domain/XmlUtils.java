/*
 * Static helpers for pull-parsing VAST XML: creating a parser, reading an element's text, skipping
 * subtrees, and reading attributes as numbers, booleans or time offsets. The element readers
 * expect the parser on a start tag and leave it on the matching end tag, so callers' loops can go
 * on with parser.next(). The attribute readers do not move the parser.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class XmlUtils {

    @Nullable
    static String readTextElement(@NonNull XmlPullParser parser, @NonNull String name) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, name);
        final String text = readText(parser);
        parser.require(XmlPullParser.END_TAG, null, name);
        return text;
    }

    @NonNull
    static XmlPullParser newParser(@NonNull InputStream in) throws IOException, XmlPullParserException {
        // Namespace processing is off, so tag names keep any prefix. The null encoding lets the
        // parser detect it, and nextTag leaves the parser on the root start tag.
        final XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        parser.nextTag();
        return parser;
    }

    static void skip(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Counts nesting until the matching end tag; for example, <a><b/></a> goes 1, 2, 1, 0 and
        // stops on </a>.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG: depth--; break;
                case XmlPullParser.START_TAG: depth++; break;
            }
        }
    }

    @Nullable
    static Integer readIntAttribute(@NonNull XmlPullParser parser, @NonNull String name) {
        try {
            // A missing or non-numeric attribute makes parseInt throw, which is turned into null.
            return Integer.parseInt(parser.getAttributeValue(null, name));
        } catch (Exception e) {
            return null;
        }
    }

    @Nullable
    static String readText(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
        // An empty element returns null with the parser already on its end tag; otherwise the text
        // is trimmed and nextTag moves to the end tag.
        if (parser.next() == XmlPullParser.TEXT) {
            final String result = parser.getText();
            parser.nextTag();
            return result == null ? null : result.trim();
        } else {
            return null;
        }
    }

    @Nullable
    static Boolean readBooleanAttribute(@NonNull XmlPullParser parser, @NonNull String name) {
        try {
            return Boolean.parseBoolean(parser.getAttributeValue(null, name));
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Nullable
    static Integer readOffsetAttribute(@NonNull XmlPullParser parser, @NonNull String name) {
        final String value = parser.getAttributeValue(null, name);
        if (value != null) {
            final String[] timeSplit = value.split(":");
            if (timeSplit.length == 3) {
                // Converts HH:MM:SS[.fff] to milliseconds; for example, 01:02:03.5 gives 3723500.
                // A value without exactly three colon-separated parts gives null.
                return Integer.parseInt(timeSplit[0]) * 60 * 60 * 1000
                        + Integer.parseInt(timeSplit[1]) * 60 * 1000
                        + (int) (Float.parseFloat(timeSplit[2]) * 1000);
            }
        }
        return null;
    }
}
