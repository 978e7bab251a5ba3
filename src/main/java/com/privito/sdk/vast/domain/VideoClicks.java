/*
 * Holds a linear creative's click data as an immutable value built by VideoClicksBuilder: an
 * optional click-through, click-tracking entries and custom clicks. The builder is filled from a
 * VideoClicks element, from an existing instance via toBuilder(), or step by step through
 * addClickTracking, addCustomClick and mergeFrom. build() supplies empty lists for any list that
 * was never filled.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class VideoClicks {

    @Nullable
    final ClickThrough clickThrough;

    @NonNull
    final List<Tracking> clickTrackings;

    @NonNull
    final List<CustomClick> customClicks;


    static class VideoClicksBuilder {

        @Nullable
        private ClickThrough.Builder clickThrough;

        /**
         * The list builders stay null until the first entry is added or build() runs.
         */
        @Nullable
        private TrackingList.Builder clickTrackings;

        @Nullable
        private CustomClickList.Builder customClicks;

        VideoClicksBuilder() {
        }

        /**
         * The click-through is copied only when present, and both lists seed new list builders.
         */
        VideoClicksBuilder(@NonNull VideoClicks videoClicks) {
            clickThrough = videoClicks.clickThrough == null ? null : videoClicks.clickThrough.toBuilder();
            clickTrackings = new TrackingList.Builder(videoClicks.clickTrackings);
            customClicks = new CustomClickList.Builder(videoClicks.customClicks);
        }

        VideoClicksBuilder(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, "VideoClicks");
            // Repeated ClickThrough elements replace each other, while ClickTracking and
            // CustomClick entries accumulate in document order; other children are skipped whole.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                final String name = parser.getName();
                if("ClickThrough".equalsIgnoreCase(name)) {
                    clickThrough = new ClickThrough.Builder(parser);
                }
                else if("ClickTracking".equalsIgnoreCase(name)) {
                    addClickTracking(new Tracking.Builder(parser, "ClickTracking"));
                }
                else if("CustomClick".equalsIgnoreCase(name)) {
                    addCustomClick(new CustomClick.Builder(parser));
                }
                else {
                    XmlUtils.skip(parser);
                }
            }
        }

        @NonNull
        VideoClicksBuilder mergeFrom(@NonNull VideoClicks videoClicks) {
            if (!videoClicks.clickTrackings.isEmpty()) {
                for (Tracking tracking : videoClicks.clickTrackings) {
                    addClickTracking(tracking.toBuilder());
                }
            }
            return this;
        }

        @NonNull
        VideoClicksBuilder addClickTracking(@NonNull Tracking.Builder tracking) {
            if (clickTrackings == null) {
                clickTrackings = new TrackingList.Builder(Collections.<Tracking>emptyList());
            }
            clickTrackings.addTracking(tracking);
            return this;
        }

        @NonNull
        VideoClicksBuilder addCustomClick(CustomClick.Builder customClick) {
            if (customClicks == null) {
                customClicks = new CustomClickList.Builder(Collections.<CustomClick>emptyList());
            }
            customClicks.addCustomClick(customClick);
            return this;
        }

        @NonNull
        VideoClicks build() {
            if (clickTrackings == null) {
                clickTrackings = new TrackingList.Builder(Collections.<Tracking>emptyList());
            }
            if (customClicks == null) {
                customClicks = new CustomClickList.Builder(Collections.<CustomClick>emptyList());
            }
            return new VideoClicks(
                clickThrough == null ? null : clickThrough.build(),
                clickTrackings.build(),
                customClicks.build()
            );
        }
    }

    private VideoClicks(@Nullable ClickThrough clickThrough,
                        @NonNull List<Tracking> clickTrackings,
                        @NonNull List<CustomClick> customClicks) {
        this.clickThrough = clickThrough;
        // Read-only views over the built lists.
        this.clickTrackings = Collections.unmodifiableList(clickTrackings);
        this.customClicks = Collections.unmodifiableList(customClicks);
    }

    @NonNull
    VideoClicksBuilder toBuilder() {
        return new VideoClicksBuilder(this);
    }
}
