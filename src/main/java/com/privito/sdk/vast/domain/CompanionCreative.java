/*
 * Models a creative made only of companion ads. Its builder reads a CompanionAds element into one
 * Companion builder per Companion child, and build() turns them into an unmodifiable list,
 * dropping any that fail to build. The id, sequence and ad id arrive through the inherited
 * setters, while the owning InLine is attached through setInLine or carried over by toBuilder.
 * When no companion survives, build() returns null, so callers must handle a missing creative.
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

class CompanionCreative extends BaseCreative implements Creative, CreativeContainer {
    @Nullable final InLine inLine;
    @NonNull final List<Companion> companions;

    private CompanionCreative(@Nullable String id, @Nullable String adId,
        @Nullable Integer sequence, @NonNull List<Companion> companions,
        @Nullable InLine inLine) {
        super(id, sequence, adId);
        this.inLine = inLine;
        this.companions = Collections.unmodifiableList(companions);
    }

    @NonNull
    Builder toBuilder() {
        return new Builder(this);
    }

    @NonNull
    @Override
    public List<MediaFile> getMediaFiles() {
        return Collections.emptyList();
    }

    @NonNull
    @Override
    public List<Companion> getCompanions() {
        return companions;
    }

    static class Builder extends BaseCreative.Builder<Builder, CompanionCreative> {
        @Nullable
        private List<Companion.Builder> companions;
        @Nullable
        private InLine inLine;

        /**
         * Rebuilds one Companion builder per stored companion, so a later build() reconstructs an
         * equivalent creative with the same InLine.
         */
        private Builder(@NonNull CompanionCreative creative) {
            super(creative);
            inLine = creative.inLine;
            companions = new ArrayList<>(creative.companions.size());
            for (Companion companion : creative.companions) {
                companions.add(companion.toBuilder());
            }
        }

        /**
         * Requires the parser on a CompanionAds start tag and loops until an end tag; this
         * constructor does not read the Creative attributes, so those must come through the
         * setters.
         */
        Builder(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, "CompanionAds");

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    final String name = parser.getName();
                    // Tag names are compared case-insensitively; the list is created lazily, so a
                    // CompanionAds element without any Companion child leaves it null.
                    if ("Companion".equalsIgnoreCase(name)) {
                        if (companions == null) {
                            companions = new ArrayList<>();
                        }
                        companions.add(new Companion.Builder(parser));
                    } else {
                        XmlUtils.skip(parser);
                    }
                }
            }
        }

        @NonNull
        Builder asBuilder() {
            return this;
        }

        @NonNull
        Builder setInLine(@Nullable InLine inLine) {
            this.inLine = inLine;
            return asBuilder();
        }


        @Nullable
        protected CompanionCreative createCompanionAds(@Nullable String id, @Nullable Integer sequence, @Nullable String adId) {
            final CompanionCreative companionCreative;
            // A null list and an empty list both count as no companions and both yield a null
            // creative.
            if (companions == null || companions.isEmpty()) {
                companionCreative = null;
            } else {
                final List<Companion> companions = new ArrayList<>(this.companions.size());
                for (Companion.Builder builder : this.companions) {
                    final Companion companion = builder.build();
                    if (companion != null) {
                        companions.add(companion);
                    }
                }
                // Example: three companion builders of which two return null leave one companion,
                // so a creative is built; if all three fail, the result is null.
                if (companions.isEmpty()) {
                    companionCreative = null;
                } else {
                    // inLine is set through setInLine or copied by toBuilder; parsing leaves it null.
                    companionCreative = new CompanionCreative(id, adId, sequence, companions, inLine);
                }
            }
            return companionCreative;
        }

        @NonNull
        @Override
        Builder self() {
            return asBuilder();
        }

        @Nullable
        @Override
        protected CompanionCreative createCreative(@Nullable String id, @Nullable Integer sequence, @Nullable String adId) {
            return createCompanionAds(id, sequence, adId);
        }
    }
}
