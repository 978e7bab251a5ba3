/*
 * Models a linear creative: its tracking events, video clicks and icons, on top of the id,
 * sequence and ad id handled by BaseCreative. The parser constructor reads the Linear element's
 * children into separate builders. buildLinear gives every part that never appeared an empty
 * builder before building. toBuilder() copies each part back into a builder for later change.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class LinearCreative extends BaseCreative implements Creative {

    static class LinearCreativeBuilder extends Builder {

        @Nullable
        private TrackingHolder.TrackingEventsBuilder trackingEventsBuilder;
        @Nullable
        private VideoClicks.VideoClicksBuilder videoClicksBuilder;
        @Nullable
        private Icons.Builder iconsBuilder;

        /**
         * Copies every part of an existing creative into fresh builders; the base part is copied
         * by the superclass constructor.
         */
        public LinearCreativeBuilder(@NonNull LinearCreative creative) {
            super(creative);
            trackingEventsBuilder = new TrackingHolder.TrackingEventsBuilder(creative.trackingEvents);
            videoClicksBuilder = creative.videoClicks.toBuilder();
            iconsBuilder = new Icons.Builder(creative.icons);
        }

        LinearCreativeBuilder(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, "Linear");
            // Loops until the Linear end tag. A repeated recognised element replaces the earlier
            // builder, and unknown children are skipped whole.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                final String name = parser.getName();
                if("TrackingEvents".equalsIgnoreCase(name)) {
                    trackingEventsBuilder = new TrackingHolder.TrackingEventsBuilder(parser);
                }
                else if("VideoClicks".equalsIgnoreCase(name)) {
                    videoClicksBuilder = new VideoClicks.VideoClicksBuilder(parser);
                }
                else if("Icons".equalsIgnoreCase(name)) {
                    iconsBuilder = new Icons.Builder(parser);
                }
                else {
                    XmlUtils.skip(parser);
                }
            }
        }

        @Override
        @NonNull
        Builder self() {
            return asLinearBuilder();
        }

        @NonNull
        LinearCreativeBuilder asLinearBuilder() {
            return this;
        }

        @Nullable
        protected LinearCreative buildLinear(@Nullable String id, @Nullable Integer sequence, @Nullable String adId) {
            if (trackingEventsBuilder == null) {
                trackingEventsBuilder = new TrackingHolder.TrackingEventsBuilder();
            }
            if (videoClicksBuilder == null) {
                videoClicksBuilder = new VideoClicks.VideoClicksBuilder();
            }
            if (iconsBuilder == null) {
                iconsBuilder = new Icons.Builder();
            }
            return new LinearCreative(
                id, adId, sequence,
                trackingEventsBuilder.build(),
                videoClicksBuilder.build(),
                iconsBuilder.build()
            );
        }

        @Nullable
        @Override
        protected BaseCreative createCreative(@Nullable String id, @Nullable Integer sequence, @Nullable String adId) {
            return buildLinear(id, sequence, adId);
        }
    }

    @NonNull
    final List<TrackingEntry> trackingEvents;

    @NonNull
    final VideoClicks videoClicks;

    @NonNull
    final List<Icon> icons;

    private LinearCreative(@Nullable String id,
                           @Nullable String adId,
                           @Nullable Integer sequence,
                           @NonNull List<TrackingEntry> trackingEvents,
                           @NonNull VideoClicks videoClicks,
                           @NonNull List<Icon> icons) {
        super(id, sequence, adId);
        // Both lists are kept as read-only views, so the creative cannot be changed through these
        // fields.
        this.trackingEvents = Collections.unmodifiableList(trackingEvents);
        this.videoClicks = videoClicks;
        this.icons = Collections.unmodifiableList(icons);
    }

    @NonNull
    LinearCreativeBuilder toBuilder() {
        return new LinearCreativeBuilder(this);
    }
}
