/*
 * Shared base for VAST ad entries: it holds the ad id, sequence, ad system, error element and
 * impressions, plus a self-typed generic builder that subclasses extend. Subclass builders hand
 * each child start tag to parseCommonElement first and handle only the tags it declines. build()
 * then assembles the common parts and passes them to the subclass's buildAd. A builder can also be
 * made from an existing ad, copying each part into its own builder so it can be changed and built
 * again.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

abstract class BaseAd implements AdSource {

    /**
     * T is the concrete builder type, so the setters can return it through self() and chained
     * calls keep the subclass type.
     */
    abstract static class BaseAdBuilder<T extends BaseAdBuilder<T, R>, R extends BaseAd> {

        @Nullable
        private String adId;

        @Nullable
        private Integer sequence;

        @Nullable
        private AdSystem.AdSystemBuilder adSystemBuilder;

        @Nullable
        private Error.Builder errorBuilder;

        @Nullable
        private ImpressionList.Builder impressionsBuilder;

        BaseAdBuilder() {
        }

        BaseAdBuilder(@NonNull BaseAd baseAd) {
            adId = baseAd.adId;
            sequence = baseAd.sequence;
            // adSystem is non-null on any built ad, so unlike error it needs no null check here.
            adSystemBuilder = baseAd.adSystem.toBuilder();
            errorBuilder = baseAd.error == null ? null : baseAd.error.toBuilder();
            impressionsBuilder = new ImpressionList.Builder(baseAd.impressions);
        }

        @NonNull
        abstract T self();

        @NonNull
        public T setSequence(@Nullable Integer sequence) {
            this.sequence = sequence;
            return self();
        }

        @NonNull
        public T setAdId(@Nullable String adId) {
            this.adId = adId;
            return self();
        }

        @Nullable
        protected abstract R buildAd(@Nullable String adId, @Nullable Integer sequence, @NonNull AdSystem adSystem, @Nullable Error error, @NonNull List<Impression> impressions);

        /**
         * Creates the impression list on first use, so an ad without Impression elements allocates
         * no list builder until build().
         */
        protected void addImpression(@NonNull Impression.Builder impressionBuilder) {
            if (impressionsBuilder == null) {
                impressionsBuilder = new ImpressionList.Builder(Collections.<Impression>emptyList());
            }
            impressionsBuilder.addImpression(impressionBuilder);
        }

        /**
         * Returns true when the current start tag was consumed as AdSystem, Error or Impression. A
         * repeated AdSystem or Error replaces the earlier one, while impressions accumulate. On
         * false the parser has not moved, so the caller can handle or skip the tag itself.
         */
        protected boolean parseCommonElement(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            boolean result = true;
            final String name = parser.getName();
            if("AdSystem".equalsIgnoreCase(name)) {
                adSystemBuilder = new AdSystem.AdSystemBuilder(parser);
            }
            else if("Error".equalsIgnoreCase(name)) {
                errorBuilder = new Error.Builder(parser);
            }
            else if("Impression".equalsIgnoreCase(name)) {
                addImpression(new Impression.Builder(parser));
            }
            else {
                result = false;
            }
            return result;
        }

        @SuppressWarnings("ConstantConditions")
        @Nullable
        R build() {
            // An ad without a buildable AdSystem, for example a missing or empty AdSystem element,
            // is rejected as null before buildAd is called.
            final AdSystem adSystem = adSystemBuilder == null ? null : adSystemBuilder.build();
            if (adSystem == null) return null;
            final List<Impression> builtImpressions = impressionsBuilder == null ? Collections.<Impression>emptyList() : impressionsBuilder.build();
            return buildAd(adId, sequence, adSystem, errorBuilder == null ? null : errorBuilder.build(), builtImpressions);
        }
    }

    @Nullable
    final String adId;

    @Nullable
    final Integer sequence;

    @NonNull
    final AdSystem adSystem;

    @Nullable
    final Error error;

    @NonNull
    final List<Impression> impressions;

    protected BaseAd( @Nullable String adId,
                      @Nullable Integer sequence,
                      @NonNull AdSystem adSystem,
                      @Nullable Error error,
                      @NonNull List<Impression> impressions) {
        this.adId = adId;
        this.sequence = sequence;
        this.adSystem = adSystem;
        this.error = error;
        this.impressions = Collections.unmodifiableList(impressions);
    }

    @Override
    public boolean isSequenced() {
        // Only a sequence of 2 or more counts: null, 0 or 1 give false, and 2 gives true.
        return sequence != null && sequence >= 2;
    }
}
