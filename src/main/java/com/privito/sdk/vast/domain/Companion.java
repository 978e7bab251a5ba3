/*
 * Parses a VAST Companion element into an immutable value and lets it be rebuilt. The parser
 * Builder reads the size attributes and the children, and toBuilder turns a Companion back into a
 * Builder. build returns null unless width, height and a resource are present. A Picker then
 * chooses one from several built companions.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One Companion of a CompanionAds element: its size, resource, tracking events and clicks.
 */
class Companion {
    final int width;
    final int height;
    @NonNull
    final MediaResource resource;
    @NonNull
    final List<TrackingEntry> trackingEvents;
    @Nullable
    final String clickThrough;
    @NonNull
    final List<Tracking> clickTrackings;

    private Companion(int width, int height, @NonNull MediaResource resource,
                      @NonNull List<TrackingEntry> trackingEvents, @Nullable String clickThrough,
                      @NonNull List<Tracking> clickTrackings) {
        this.width = width;
        this.height = height;
        this.resource = resource;
        // Wrapped, not copied: later changes to the passed lists would show through these
        // read-only views.
        this.trackingEvents = Collections.unmodifiableList(trackingEvents);
        this.clickThrough = clickThrough;
        this.clickTrackings = Collections.unmodifiableList(clickTrackings);
    }

    @NonNull
    String getResourceHtml() {
        return resource.html;
    }

    @NonNull
    Builder toBuilder() {
        return new Builder(this);
    }

    /**
     * Chooses which companion to show; may return null, for example for an empty collection.
     */
    interface Picker {
        @Nullable
        Companion pick(@NonNull Collection<Companion> companions);
    }

    static class Builder {
        @Nullable
        private final Integer width;
        @Nullable
        private final Integer height;
        @NonNull
        private final MediaResource.Builder resource;
        @NonNull
        private TrackingHolder.TrackingEventsBuilder trackingEvents;
        @Nullable
        private String clickThrough;
        @NonNull
        private final TrackingList.Builder clickTrackings;

        Builder(@NonNull Companion companion) {
            // Boxed from the companion's ints, so width and height are never null on this path.
            width = companion.width;
            height = companion.height;
            resource = companion.resource.toBuilder();
            trackingEvents = new TrackingHolder.TrackingEventsBuilder(companion.trackingEvents);
            clickThrough = companion.clickThrough;
            clickTrackings = new TrackingList.Builder(companion.clickTrackings);
        }

        /**
         * The parser starts on the Companion start tag and ends on its end tag; unknown children
         * are skipped.
         */
        Builder(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            // Throws XmlPullParserException unless the parser is on a Companion start tag, in any
            // namespace.
            parser.require(XmlPullParser.START_TAG, null, "Companion");
            // A null width or height here makes build return null.
            width = XmlUtils.readIntAttribute(parser, "width");
            height = XmlUtils.readIntAttribute(parser, "height");
            resource = new MediaResource.Builder();
            trackingEvents = new TrackingHolder.TrackingEventsBuilder();
            // Starts empty; each CompanionClickTracking child adds one entry.
            clickTrackings = new TrackingList.Builder(Collections.<Tracking>emptyList());
            // Stops at the next END_TAG, so every child handler must leave the parser on its own
            // child's end tag, or the loop ends early inside the Companion.
            while (parser.next() != XmlPullParser.END_TAG) {
                // Text and other events between child elements are ignored.
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                final String name = parser.getName();
                // The resource builder looks at every child first; when it returns true the child
                // was taken as a resource and the other names are not checked.
                if (resource.readResource(parser)) {
                    continue;
                }
                if ("TrackingEvents".equalsIgnoreCase(name)) {
                    // A later TrackingEvents element replaces the earlier one rather than merging
                    // with it.
                    trackingEvents = new TrackingHolder.TrackingEventsBuilder(parser);
                } else if ("CompanionClickThrough".equalsIgnoreCase(name)) {
                    // Likewise, a later CompanionClickThrough overwrites the earlier URL.
                    clickThrough = XmlUtils.readTextElement(parser, name);
                } else if ("CompanionClickTracking".equalsIgnoreCase(name)) {
                    // Click trackings accumulate in document order.
                    clickTrackings.addTracking(new Tracking.Builder(parser, name));
                } else {
                    XmlUtils.skip(parser);
                }
            }
        }

        /**
         * Null without a size or without a resource to show.
         */
        @Nullable
        Companion build() {
            final MediaResource mediaResource = resource.build();
            // All three are required: for example, width 300 with no height attribute gives null.
            return width != null && height != null && mediaResource != null ?
                    new Companion(width, height, mediaResource, trackingEvents.build(), clickThrough,
                            clickTrackings.build()) :
                    null;
        }
    }
}
