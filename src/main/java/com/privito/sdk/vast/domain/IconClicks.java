/*
 * Models an IconClicks element: one click-through URL plus a list of click-tracking URLs. The
 * builder parses the IconClickThrough text and collects each IconClickTracking into a TrackingList
 * builder, or copies an existing instance. build() requires a click-through and otherwise returns
 * null. Trackings are optional and become an empty list when none were added.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class IconClicks {
    @NonNull
    final String clickThrough;
    @NonNull
    final List<Tracking> clickTrackings;

    IconClicks(@NonNull String clickThrough, @NonNull List<Tracking> clickTrackings) {
        this.clickThrough = clickThrough;
        // Wraps the tracking list so callers cannot change it after construction.
        this.clickTrackings = Collections.unmodifiableList(clickTrackings);
    }

    @NonNull
    Builder toBuilder() {
        return new Builder(this);
    }

    static class Builder {
        @Nullable
        private String clickThrough;
        @Nullable
        private TrackingList.Builder clickTrackings;

        Builder() {
        }

        Builder(@NonNull IconClicks clicks) {
            this.clickThrough = clicks.clickThrough;
            this.clickTrackings = new TrackingList.Builder(clicks.clickTrackings);
        }

        Builder(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            // Walks the children of IconClicks until an end tag; unknown children go to
            // XmlUtils.skip.
            parser.require(XmlPullParser.START_TAG, null, "IconClicks");

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                final String name = parser.getName();
                if ("IconClickThrough".equalsIgnoreCase(name)) {
                    // A repeated IconClickThrough overwrites the earlier value, so the last one
                    // wins.
                    this.clickThrough = XmlUtils.readTextElement(parser, name);
                } else if ("IconClickTracking".equalsIgnoreCase(name)) {
                    addClickTracking(new Tracking.Builder(parser, name));
                } else {
                    XmlUtils.skip(parser);
                }
            }
        }

        @NonNull
        Builder addClickTracking(@NonNull Tracking.Builder clickTracking) {
            if (clickTrackings == null) {
                // The tracking list builder is created from an empty list on the first add.
                clickTrackings = new TrackingList.Builder(Collections.<Tracking>emptyList());
            }

            clickTrackings.addTracking(clickTracking);
            return this;
        }

        @Nullable
        IconClicks build() {
            final IconClicks result;
            // Example: trackings present but no click-through yields null, and the trackings are
            // discarded.
            if (clickThrough == null) {
                result = null;
            } else {
                // Filling in the missing list here means the constructor always receives a
                // non-null list.
                if (clickTrackings == null) {
                    clickTrackings = new TrackingList.Builder(Collections.<Tracking>emptyList());
                }
                result = new IconClicks(clickThrough, clickTrackings.build());
            }
            return result;
        }
    }
}
