/*
 * Represents an inline VAST ad: a title and creative containers on top of the common ad data kept
 * by BaseAd. The builder parses an InLine element, letting the base builder take common elements
 * while it reads AdTitle and Creatives itself. merge() folds a wrapper ad's impressions and
 * creatives into the builder. build() goes through buildAd to createInLine, which returns null
 * unless a title and at least one creative exist. The getters flatten media files and companions
 * across all creatives.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class InLine extends BaseAd {
    @NonNull
    final String title;

    @NonNull
    final List<CreativeContainer> creatives;

    private InLine(@Nullable String adId, @Nullable Integer sequence, @NonNull AdSystem adSystem, @NonNull String title,
            @Nullable Error error, @NonNull List<Impression> impressions,
            @NonNull List<CreativeContainer> creatives)
    {
        super(adId, sequence, adSystem, error, impressions);
        this.title = title;
        // The creatives pass through CreativeList.resolveCreatives together with this ad before
        // being wrapped as unmodifiable, so the stored list is the resolved one.
        this.creatives = Collections.unmodifiableList(CreativeList.resolveCreatives(creatives, this));
    }

    @NonNull
    Builder toBuilder() {
        return new Builder(this);
    }

    @Nullable
    public Companion pickCompanion(@Nullable Companion.Picker picker) {
        // Gathers companions from every creative in order; without a picker the first gathered
        // companion is returned, and with no companions the result is null whatever the picker.
        final Collection<Companion> companions = new ArrayList<>();
        for (CreativeContainer creative : creatives) {
            companions.addAll(creative.getCompanions());
        }
        if (companions.isEmpty()) {
            return null;
        }
        return picker != null ? picker.pick(companions) : companions.iterator().next();
    }

    @Override
    public boolean isWrapper() {
        return false;
    }

    @NonNull
    @Override
    public List<AdSource> resolve() {
        // An inline ad is already its own source, so resolving yields only this ad.
        return Collections.<AdSource>singletonList(this);
    }

    @NonNull
    @Override
    public Collection<MediaFile> getMediaFiles() {
        // The initial capacity is only a guess from the creative count; each creative may add any
        // number of media files.
        final List<MediaFile> mediaFiles = new ArrayList<>(creatives.size());
        for (CreativeContainer it : creatives) {
            mediaFiles.addAll(it.getMediaFiles());
        }
        return mediaFiles;
    }

    @NonNull
    @Override
    public List<Companion> getCompanions() {
        final List<Companion> companions = new ArrayList<>(creatives.size());
        for (CreativeContainer it : creatives) {
            companions.addAll(it.getCompanions());
        }
        return companions;
    }

    static class Builder extends BaseAd.BaseAdBuilder<InLine.Builder, InLine> {
        @Nullable
        private String title;
        @Nullable
        private CreativeList.Builder creatives;

        Builder(@NonNull InLine inLine) {
            super(inLine);
            this.title = inLine.title;
            this.creatives = new CreativeList.Builder(inLine.creatives);
        }

        Builder(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            // Requires an InLine start tag and reads children until an end tag.
            parser.require(XmlPullParser.START_TAG, null, "InLine");

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                // Common ad elements are handled by the base builder; besides them only
                // <AdTitle> and <Creatives> are read, all other tags are skipped
                if (!parseCommonElement(parser)) {
                    final String name = parser.getName();
                    if ("AdTitle".equalsIgnoreCase(name)) {
                        title = XmlUtils.readTextElement(parser, name);
                    } else if ("Creatives".equalsIgnoreCase(name)) {
                        creatives = new CreativeList.Builder(parser);
                    } else {
                        XmlUtils.skip(parser);
                    }
                }
            }
        }

        @NonNull
        @Override
        InLine.Builder self() {
            return asBuilder();
        }

        /**
         * The impressions come from the base builder and are passed on unchanged.
         */
        @Nullable
        @Override
        protected InLine buildAd(String adId, Integer sequence, @NonNull AdSystem adSystem, @Nullable Error error, @NonNull List<Impression> impressions) {
            return createInLine(adId, sequence, adSystem, error, impressions);
        }

        @NonNull
        Builder merge(@NonNull WrapperAd ad) {
            // Wrapper impressions are appended after the inline ones, so both sets are kept.
            if (!ad.impressions.isEmpty()) {
                for (Impression it : ad.impressions) {
                    addImpression(it.toBuilder());
                }
            }
            // Wrapper creatives are merged only when this inline ad has a creative list; an InLine
            // without a Creatives element ignores them.
            if (!ad.creatives.isEmpty() && creatives != null) {
                creatives.addCompanions(ad.creatives);
            }
            return this;
        }

        @Nullable
        protected InLine createInLine(String adId, Integer sequence, @NonNull AdSystem adSystem, @Nullable Error error, @NonNull List<Impression> impressions) {
            final InLine inLine;
            // Example: an InLine with an AdTitle but an empty Creatives list builds to null, and
            // so does one that has creatives but no AdTitle.
            if (title == null) {
                inLine = null;
            } else {
                final List<CreativeContainer> creatives = this.creatives == null ? null : this.creatives.getCreatives();
                if (creatives == null || creatives.isEmpty()) {
                    inLine = null;
                } else {
                    inLine = new InLine(adId, sequence, adSystem, title, error, impressions, creatives);
                }
            }
            return inLine;
        }

        @NonNull
        InLine.Builder asBuilder() {
            return this;
        }
    }
}
