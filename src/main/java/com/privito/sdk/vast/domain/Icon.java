/*
 * Parses a VAST Icon element into an immutable value, following the same pattern as Companion. The
 * parser Builder reads size and offset attributes and the children, build returns null without
 * width, height or a resource, and toBuilder allows edits. Clicks are optional and exist only when
 * an IconClicks child was seen; view tracking URLs collect in document order.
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

/**
 * One Icon of a Linear: its size, display offset, resource, clicks and view trackings.
 */
class Icon {
    final int width;
    final int height;
    /**
     * Display offset in milliseconds, or null when not given.
     */
    @Nullable
    final Integer offset;
    @NonNull
    final MediaResource resource;
    @Nullable
    final IconClicks clicks;
    @NonNull
    final List<String> viewTrackings;

    private Icon(int width, int height, @Nullable Integer offset, @NonNull MediaResource resource,
                 @Nullable IconClicks clicks, @NonNull List<String> viewTrackings) {
        this.width = width;
        this.height = height;
        this.offset = offset;
        this.resource = resource;
        this.clicks = clicks;
        // Wrapped, not copied: build hands over the builder's own list, so the icon sees any later
        // additions to that builder.
        this.viewTrackings = Collections.unmodifiableList(viewTrackings);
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
     * Chooses which icon to show from a list; may return null.
     */
    interface Picker {
        @Nullable
        Icon pick(@NonNull List<Icon> icons);
    }

    static class Builder {
        @Nullable
        private final Integer width;
        @Nullable
        private final Integer height;
        @Nullable
        private final Integer offset;
        @NonNull
        private final MediaResource.Builder resource;
        @Nullable
        private IconClicks.Builder clicks;
        /**
         * Filled in document order, with duplicates kept.
         */
        @NonNull
        private final List<String> viewTrackings = new ArrayList<>();

        Builder(@NonNull Icon icon) {
            width = icon.width;
            height = icon.height;
            offset = icon.offset;
            resource = icon.resource.toBuilder();
            // Stays null when the source had no clicks, so building again gives null clicks.
            clicks = icon.clicks == null ? null : icon.clicks.toBuilder();
            viewTrackings.addAll(icon.viewTrackings);
        }

        /**
         * The parser starts on the Icon start tag and ends on its end tag; unknown children are
         * skipped.
         */
        Builder(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            // Throws XmlPullParserException unless the parser is on an Icon start tag, in any
            // namespace.
            parser.require(XmlPullParser.START_TAG, null, "Icon");
            width = XmlUtils.readIntAttribute(parser, "width");
            height = XmlUtils.readIntAttribute(parser, "height");
            // Unlike width and height, a missing offset does not stop build; the icon just has a
            // null offset.
            offset = XmlUtils.readOffsetAttribute(parser, "offset");
            resource = new MediaResource.Builder();
            // Stops at the next END_TAG, so every child handler must end on its own child's end
            // tag.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                final String name = parser.getName();
                // Resource children are taken first; the names below are checked only when
                // readResource returns false.
                if (resource.readResource(parser)) {
                    continue;
                }
                if ("IconClicks".equalsIgnoreCase(name)) {
                    // A later IconClicks element replaces the earlier one.
                    clicks = new IconClicks.Builder(parser);
                } else if ("IconViewTracking".equalsIgnoreCase(name)) {
                    final String url = XmlUtils.readTextElement(parser, name);
                    // A null result is not added, so the list never holds null entries.
                    if (url != null) {
                        viewTrackings.add(url);
                    }
                } else {
                    XmlUtils.skip(parser);
                }
            }
        }

        /**
         * Null without a size or without a resource to show.
         */
        @Nullable
        Icon build() {
            final MediaResource mediaResource = resource.build();
            // Only width, height and resource are required: an icon with a size and a resource but
            // no IconClicks or offset builds with null clicks and a null offset.
            return width != null && height != null && mediaResource != null ?
                    new Icon(width, height, offset, mediaResource,
                            clicks == null ? null : clicks.build(), viewTrackings) :
                    null;
        }
    }
}
