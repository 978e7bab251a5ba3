/*
 * Represents a VAST wrapper ad: the common ad fields, plus the URI of another VAST document and
 * any creatives parsed from the Wrapper element. The builder parses a Wrapper element, passing
 * AdSystem, Error and Impression to the base builder, and refuses to build without a tag URI.
 * resolve() loads the referenced document and reports load failures through this ad's error
 * element. It then returns each ad from that document, wrapped with this one and resolved.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.vast.util.VASTLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class WrapperAd extends BaseAd {

    static class WrapperAdBuilder extends BaseAdBuilder<WrapperAdBuilder, WrapperAd> {

        @Nullable
        private Creatives.CreativesBuilder creativesBuilder;

        @Nullable
        private String tagUri;

        WrapperAdBuilder(@NonNull WrapperAd wrapperAd) {
            super(wrapperAd);
            creativesBuilder = new Creatives.CreativesBuilder(wrapperAd.creatives);
            tagUri = wrapperAd.tagUri;
        }

        /**
         * The base builder's no-argument constructor runs implicitly, so all common fields start
         * unset.
         */
        WrapperAdBuilder(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, "Wrapper");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                // Common elements are tried first; only tags the base builder declines are checked
                // here, and unknown ones are skipped.
                if (!parseCommonElement(parser)) {
                    final String name = parser.getName();
                    if ("VASTAdTagURI".equalsIgnoreCase(name)) {
                        tagUri = XmlUtils.readTextElement(parser, name);
                        if (tagUri != null) {
                            tagUri = tagUri.trim();
                        }
                    } else if ("Creatives".equalsIgnoreCase(name)) {
                        creativesBuilder = new Creatives.CreativesBuilder(parser);
                    } else {
                        XmlUtils.skip(parser);
                    }
                }
            }
        }

        @Override
        @NonNull
        WrapperAdBuilder self() {
            return asWrapperBuilder();
        }

        @Override
        @Nullable
        protected WrapperAd buildAd(String adId, Integer sequence, AdSystem adSystem, Error error, List<Impression> impressions) {
            return buildWrapper(adId, sequence, adSystem, error, impressions);
        }

        @Nullable
        protected WrapperAd buildWrapper(String adId,
                                         Integer sequence,
                                         @NonNull AdSystem adSystem,
                                         @Nullable Error error,
                                         @NonNull List<Impression> impressions) {
            // A wrapper without a VASTAdTagURI is not built; for example, a Wrapper holding only
            // AdSystem yields null.
            if (tagUri == null) return null;
            if (creativesBuilder == null) {
                creativesBuilder = new Creatives.CreativesBuilder();
            }
            return new WrapperAd(adId, sequence, adSystem, error, impressions, tagUri, creativesBuilder.build());
        }

        @NonNull
        WrapperAdBuilder asWrapperBuilder() {
            return this;
        }
    }

    @NonNull
    final String tagUri;

    @NonNull
    final List<Creative> creatives;

    private WrapperAd(@Nullable String adId,
                      @Nullable Integer sequence,
                      @NonNull AdSystem adSystem,
                      @Nullable Error error,
                      @NonNull List<Impression> impressions,
                      @NonNull String tagUri,
                      @NonNull List<Creative> creatives) {
        super(adId, sequence, adSystem, error, impressions);
        this.tagUri = tagUri;
        this.creatives = Collections.unmodifiableList(creatives);
    }

    @Override
    public boolean isWrapper() {
        return true;
    }

    @NonNull
    @Override
    public List<AdSource> resolve() {
        Vast wrapped = null;
        try {
            // VastException extends IOException, so it must be caught first. A VastException
            // tracks code 100 and any other I/O failure tracks code 301, each only when an Error
            // element exists.
            wrapped = Vast.load(tagUri);
        } catch (VastException e) {
            VASTLog.e("Failed to parse VAST XML", e);
            if (error != null) {
                error.track(100);
            }
        } catch (IOException e) {
            VASTLog.e("Failed to follow VAST redirect <" + tagUri + ">", e);
            if (error != null) {
                error.track(301);
            }
        }

        // On any load failure the wrapper resolves to an empty list.
        if (wrapped == null) {
            return Collections.emptyList();
        }

        // A loaded document with no ads tracks code 303 on its own error element. Without an error
        // element, the empty loop below gives the same empty result.
        if (wrapped.ads.isEmpty() && wrapped.error != null) {
            wrapped.error.track(303);
            return Collections.emptyList();
        }

        final List<AdSource> adSources = new ArrayList<>(wrapped.ads.size());
        if (!wrapped.ads.isEmpty()) {
            for (AdSource source : wrapped.ads) {
                // Each inner ad is wrapped in an AdItem, given this wrapper through applyWrapper
                // and resolved; the output keeps the inner ads' order.
                source = new AdSource.AdItem(source).applyWrapper(this).resolve();
                adSources.add(source);
            }
        }
        return adSources;
    }

    @NonNull
    @Override
    public Collection<MediaFile> getMediaFiles() {
        // Always throws for a wrapper, as getCompanions does too.
        throw new UnsupportedOperationException();
    }

    @NonNull
    @Override
    public List<Companion> getCompanions() {
        throw new UnsupportedOperationException();
    }

    @NonNull
    public WrapperAdBuilder toBuilder() {
        return new WrapperAdBuilder(this);
    }
}
