/*
 * Gathers tracking entry builders and turns them into TrackingEntry objects. Entries can come from
 * a TrackingEvents XML element, from a list of existing entries, or from addTracking calls one at
 * a time. The entries list is created lazily, so a null list means nothing was added. Calling
 * build() filters out entries that fail to build.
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

abstract class TrackingHolder {

    static class TrackingEventsBuilder {
        @Nullable
        private List<TrackingEntry.Builder> entries;

        /**
         * Turns each existing entry back into a builder, so a copy can be extended with
         * addTracking and rebuilt.
         */
        TrackingEventsBuilder(@NonNull List<TrackingEntry> trackings) {
            this.entries = new ArrayList<TrackingEntry.Builder>(trackings.size());
            for (TrackingEntry tracking : trackings) {
                this.entries.add(tracking.toBuilder());
            }
        }

        TrackingEventsBuilder() {
        }

        /**
         * The parser must sit on a TrackingEvents start tag, or require throws. Only Tracking
         * children become entries, and the loop ends at the element's own end tag.
         */
        TrackingEventsBuilder(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, "TrackingEvents");
            int eventType;
            while ((eventType = parser.next()) != XmlPullParser.END_TAG) {
                if (eventType != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("Tracking".equalsIgnoreCase(parser.getName())) {
                    final TrackingEntry.Builder entry = new TrackingEntry.Builder(parser);
                    // Created on the first Tracking child, so a TrackingEvents element with no
                    // Tracking children leaves entries null.
                    if (entries == null) {
                        entries = new ArrayList<TrackingEntry.Builder>();
                    }
                    entries.add(entry);
                } else {
                    XmlUtils.skip(parser);
                }
            }
        }

        @NonNull
        public TrackingEventsBuilder addTracking(@NonNull TrackingEntry.Builder entry) {
            if (entries == null) {
                entries = new ArrayList<TrackingEntry.Builder>();
            }
            entries.add(entry);
            return this;
        }


        @NonNull
        List<TrackingEntry> build() {
            // Returns the shared immutable empty list when nothing was added; otherwise it returns
            // a new mutable list.
            if (entries == null || entries.isEmpty()) {
                return Collections.emptyList();
            }
            final List<TrackingEntry> trackings = new ArrayList<TrackingEntry>(entries.size());
            for (TrackingEntry.Builder entry : entries) {
                final TrackingEntry tracking = entry.build();
                // Builders that return null are dropped. For example, three builders with one
                // returning null give a list of two entries.
                if (tracking != null) {
                    trackings.add(tracking);
                }
            }
            return trackings;
        }

    }

}
