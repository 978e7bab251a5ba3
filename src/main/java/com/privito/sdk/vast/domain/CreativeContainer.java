/*
 * Gives InLine one view of media files and companions, whatever the creative kind. Its builder
 * reads a Creative element and passes the element's id, sequence and adID attributes to a Linear
 * or a CompanionCreative builder. addElements can merge LinearCreative entries into the linear
 * part. build() returns whichever single kind was found, or null.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

interface CreativeContainer {
    @NonNull
    List<MediaFile> getMediaFiles();

    @NonNull
    List<Companion> getCompanions();

    class Builder {
        @Nullable
        private Linear.Builder linear;
        @Nullable
        private CompanionCreative.Builder companionAds;

        Builder(@NonNull CreativeContainer creative) {
            // Only Linear and CompanionCreative are recognised; any other implementation leaves
            // both builders null, so build() returns null.
            if (creative instanceof Linear) {
                this.linear = ((Linear)creative).toBuilder();
            } else if (creative instanceof CompanionCreative) {
                this.companionAds = ((CompanionCreative)creative).toBuilder();
            }
        }

        Builder(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, "Creative");
            // The attributes are read before the loop because XmlPullParser gives attribute values
            // only while it sits on the start tag, and next() moves it away.
            final String id = parser.getAttributeValue(null, "id");
            final Integer sequence = XmlUtils.readIntAttribute(parser, "sequence");
            final String adId = parser.getAttributeValue(null, "adID");

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                final String name = parser.getName();
                // A second Linear or CompanionAds child replaces the earlier builder rather than
                // adding to it.
                if ("Linear".equalsIgnoreCase(name)) {
                    this.linear = new Linear.Builder(parser).setId(id).setAdId(adId).setSequence(sequence);
                } else if ("CompanionAds".equalsIgnoreCase(name)) {
                    this.companionAds = new CompanionCreative.Builder(parser).setId(id).setAdId(adId).setSequence(sequence);
                } else {
                    XmlUtils.skip(parser);
                }
            }
        }

        @NonNull
        Builder addElements(@NonNull List<Creative> elements) {
            // Merging happens only when a Linear child was parsed; a companion-only creative
            // ignores the list, and entries that are not LinearCreative are skipped.
            if (!elements.isEmpty() && linear != null) {
                for (Creative it : elements) {
                    if (it instanceof LinearCreative) {
                        linear.merge((LinearCreative)it);
                    }
                }
            }
            return this;
        }

        @Nullable
        CreativeContainer build() {
            final CreativeContainer creative;
            if (linear != null && companionAds != null) {
                // A creative holding both linear and companion ads is not supported
                creative = null;
            } else if (linear != null) {
                creative = linear.build();
            } else if (companionAds != null) {
                creative = companionAds.build();
            } else {
                creative = null;
            }
            return creative;
        }
    }
}
