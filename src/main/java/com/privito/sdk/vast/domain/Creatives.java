/*
 * Collects the Creative children of a Creatives element into per-creative builders, then builds
 * them into a list, dropping every creative whose builder yields null. It can also be rebuilt from
 * an already built list.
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

abstract class Creatives {

    static class CreativesBuilder {

        /**
         * Stays null until the first Creative child; build() treats null and empty alike.
         */
        @Nullable
        private List<Creative.CreativeBuilder> creatives;

        CreativesBuilder() {
        }

        CreativesBuilder(@NonNull List<Creative> creatives) {
            this.creatives = new ArrayList<>(creatives.size());
            for (Creative creative : creatives) {
                this.creatives.add(new Creative.CreativeBuilder(creative));
            }
        }

        CreativesBuilder(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, "Creatives");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                final String name = parser.getName();
                if("Creative".equalsIgnoreCase(name)) {
                    if (creatives == null) {
                        creatives = new ArrayList<>();
                    }
                    // Each CreativeBuilder consumes its element up to the matching end tag, so the
                    // loop continues at the next sibling.
                    creatives.add(new Creative.CreativeBuilder(parser));
                }
                else {
                    XmlUtils.skip(parser);
                }
            }
        }

        @NonNull
        List<Creative> build() {
            if (creatives == null || creatives.isEmpty()) {
                return Collections.emptyList();
            }
            // The result can be shorter than the builder list: three Creative elements, one of
            // which has both Linear and CompanionAds, give two creatives.
            final List<Creative> result = new ArrayList<>(creatives.size());
            for (Creative.CreativeBuilder builder : creatives) {
                Creative creative = builder.build();
                if (creative != null) {
                    result.add(creative);
                }
            }
            return result;
        }
    }
}
