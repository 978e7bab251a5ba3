/*
 * Turns a Creative element into either a linear or a companion creative, carrying the element's
 * id, sequence and adID attributes onto whichever child builder it creates. The builder can also
 * be seeded from an existing creative of either kind.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

interface Creative {

    class CreativeBuilder {

        @Nullable
        private LinearCreative.LinearCreativeBuilder linearBuilder;
        @Nullable
        private CompanionCreative.Builder companionBuilder;

        /**
         * A creative that is neither linear nor companion leaves both builders null, so build()
         * later returns null for it.
         */
        CreativeBuilder(@NonNull Creative creative) {
            if (creative instanceof LinearCreative) {
                linearBuilder = ((LinearCreative) creative).toBuilder();
            }
            else if (creative instanceof CompanionCreative) {
                companionBuilder = ((CompanionCreative) creative).toBuilder();
            }
        }

        CreativeBuilder(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, "Creative");
            final String id = parser.getAttributeValue(null, "id");
            // A missing or non-numeric sequence attribute becomes null rather than failing the
            // parse.
            final Integer sequence = XmlUtils.readIntAttribute(parser, "sequence");
            final String adId = parser.getAttributeValue(null, "adID");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                final String name = parser.getName();
                if("Linear".equalsIgnoreCase(name)) {
                    // The chained setters give back the base builder type, hence the cast; a
                    // second Linear element would replace the first.
                    linearBuilder = (LinearCreative.LinearCreativeBuilder) new LinearCreative.LinearCreativeBuilder(parser)
                            .setId(id)
                            .setAdId(adId)
                            .setSequence(sequence);
                }
                else if ("CompanionAds".equalsIgnoreCase(name)) {
                    companionBuilder = new CompanionCreative.Builder(parser)
                            .setId(id)
                            .setAdId(adId)
                            .setSequence(sequence);
                }
                else {
                    // Unknown children are skipped whole, so the loop resumes at a sibling and
                    // ends on the Creative end tag.
                    XmlUtils.skip(parser);
                }
            }
        }

        @Nullable
        Creative build() {
            // a creative that holds both a linear and a companion part is dropped
            if (linearBuilder != null && companionBuilder != null) return null;
            if (linearBuilder != null) return (Creative) linearBuilder.build();
            if (companionBuilder != null) return companionBuilder.build();
            // A Creative with no recognised child gives no creative.
            return null;
        }
    }
}
