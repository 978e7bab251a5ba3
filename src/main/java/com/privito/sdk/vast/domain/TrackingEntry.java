/*
 * Represents one tracking event: which event it reports, the address to call and an optional
 * offset from Restriction. The Builder reads it from a Tracking element or copies an existing
 * entry. It builds only when both the event and the address are present.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class TrackingEntry {
    @NonNull
    public final TrackingEventType event;
    @NonNull
    public final String url;
    @Nullable
    public final Restriction offset;

    private TrackingEntry(final @NonNull TrackingEventType event, final @NonNull String url,
                      final @Nullable Restriction offset) {
        this.event = event;
        this.url = url;
        this.offset = offset;
    }

    //region Builder
    @NonNull
    Builder toBuilder() {
        return new Builder(this);
    }

    static class Builder {
        @Nullable
        private final TrackingEventType event;
        @Nullable
        private final String url;
        @Nullable
        private final Restriction.OffsetBuilder offset;

        private Builder(final @NonNull TrackingEntry tracking) {
            event = tracking.event;
            url = tracking.url;
            // The offset is copied through its builder, which shares the same condition.
            offset = tracking.offset == null ? null : tracking.offset.toBuilder();
        }

        Builder(final @NonNull XmlPullParser element) throws IOException, XmlPullParserException {
            element.require(XmlPullParser.START_TAG, null, "Tracking");
            // An offset builder is always made; without an offset attribute it yields a null
            // Restriction. The closing require checks that the parser ends on the Tracking end
            // tag.
            event = TrackingEventType.fromValue(element.getAttributeValue(null, "event"));
            offset = new Restriction.OffsetBuilder(element.getAttributeValue(null, "offset"));
            url = XmlUtils.readText(element);
            element.require(XmlPullParser.END_TAG, null, "Tracking");
        }

        @Nullable
        TrackingEntry build() {
            return url != null && event != null ?
                    new TrackingEntry(event
                            , url
                            , offset == null ? null : offset.toOffset()) :
                    null;
        }
    }
    //endregion
}
