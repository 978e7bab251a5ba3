/*
 * Collects Icon builders from an Icons XML element, from existing Icon values or through addIcon,
 * and builds them into a list of icons. Icons that fail to build are dropped, and a missing or
 * empty set of builders yields an immutable empty list. The outer abstract class holds nothing
 * itself and only groups the builder.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

abstract class Icons {
    static class Builder {
        @Nullable
        private List<Icon.Builder> icons;

        Builder() {
        }

        Builder(@NonNull List<Icon> icons) {
            this.icons = new ArrayList<>(icons.size());
            for (Icon icon : icons) {
                this.icons.add(icon.toBuilder());
            }
        }

        Builder(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            // Expects an Icons start tag; each Icon child is handed to Icon.Builder, and other
            // children are skipped.
            parser.require(XmlPullParser.START_TAG, null, "Icons");

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                final String name = parser.getName();
                if ("Icon".equalsIgnoreCase(name)) {
                    // The list is created lazily, so an Icons element without Icon children leaves
                    // it null until addIcon is called.
                    if (icons == null) {
                        icons = new ArrayList<>();
                    }
                    icons.add(new Icon.Builder(parser));
                } else {
                    XmlUtils.skip(parser);
                }
            }
        }

        @NonNull
        Builder addIcon(@NonNull Icon.Builder icon) {
            if (icons == null) {
                icons = new ArrayList<>();
            }
            icons.add(icon);
            return this;
        }

        @NonNull
        List<Icon> build() {
            final List<Icon> result;
            // Example: three builders with one failing give a two-icon list in a new ArrayList;
            // the empty case instead returns the shared immutable empty list.
            if (icons == null || icons.isEmpty()) {
                result = Collections.emptyList();
            } else {
                result = new ArrayList<>(icons.size());
                for (Icon.Builder builder : icons) {
                    final Icon icon = builder.build();
                    if (icon != null) {
                        result.add(icon);
                    }
                }
            }
            return result;
        }
    }
}
