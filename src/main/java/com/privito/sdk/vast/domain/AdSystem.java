/*
 * Parses the AdSystem element into an immutable name and optional version, and offers a builder
 * that can also be seeded from an existing instance through toBuilder().
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class AdSystem {

    static class AdSystemBuilder {

        @Nullable
        private final String version;

        @Nullable
        private final String name;

        private AdSystemBuilder(@NonNull AdSystem adSystem) {
            version = adSystem.version;
            name = adSystem.name;
        }

        AdSystemBuilder(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null,"AdSystem");
            version = parser.getAttributeValue(null, "version");
            // readText leaves the parser on the end tag when the element holds text or is empty,
            // which is what the following require checks.
            name = XmlUtils.readText(parser);
            parser.require(XmlPullParser.END_TAG, null, "AdSystem");
        }

        @Nullable
        AdSystem build() {
            // Element text is mandatory: an empty AdSystem element yields no object, which in turn
            // makes BaseAdBuilder.build() drop the whole ad.
            return name == null ? null : new AdSystem(name, version);
        }
    }

    @NonNull
    final String name;

    @Nullable
    final String version;

    private AdSystem(@NonNull String name, @Nullable String version) {
        this.name = name;
        this.version = version;
    }

    @NonNull
    AdSystemBuilder toBuilder() {
        return new AdSystemBuilder(this);
    }
}
