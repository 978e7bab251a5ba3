/*
 * Models an ad from a VAST document as a source that either is final content or, when isWrapper()
 * is true, must be resolved into further sources. AdItem holds a builder for an InLine or a
 * Wrapper element. It is filled either from an existing source or by parsing an Ad element. Its
 * resolve() turns whichever builder is set back into an AdSource. Vast uses AdItem both while
 * parsing and when rebuilding its ad list after unwrapping.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

interface AdSource {

    boolean isWrapper();

    @NonNull
    List<AdSource> resolve();

    @NonNull
    Collection<MediaFile> getMediaFiles();

    @NonNull
    List<Companion> getCompanions();

    boolean isSequenced();

    class AdItem {

        @Nullable
        private InLine.Builder inLine;

        @Nullable
        private WrapperAd.WrapperAdBuilder wrapper;

        /**
         * Only InLine and WrapperAd are converted to builders; any other source leaves both
         * builders null, so resolve() later returns null for it.
         */
        AdItem(@NonNull AdSource source) {
            if (source instanceof InLine) {
                inLine = ((InLine) source).toBuilder();
            } else if (source instanceof WrapperAd) {
                wrapper = ((WrapperAd) source).toBuilder();
            }
        }

        AdItem(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, "Ad");
            int eventType;
            // The id and sequence attributes are read while the parser still sits on the Ad start
            // tag, because after next() any attributes belong to child elements.
            final String adId = parser.getAttributeValue(null, "id");
            final Integer sequence = XmlUtils.readIntAttribute(parser, "sequence");
            // The first END_TAG reached at this level closes the Ad element, which relies on each
            // builder and on skip consuming its child element through that child's own end tag.
            while ((eventType = parser.next()) != XmlPullParser.END_TAG) {
                if (eventType != XmlPullParser.START_TAG) {
                    continue;
                }
                String tagName = parser.getName();
                // If both InLine and Wrapper children appear, both builders end up set and
                // resolve() gives null; a repeated InLine replaces the earlier builder.
                if ("InLine".equalsIgnoreCase(tagName)) {
                    inLine = new InLine.Builder(parser)
                            .setAdId(adId).setSequence(sequence);
                } else if ("Wrapper".equalsIgnoreCase(tagName)) {
                    wrapper = new WrapperAd.WrapperAdBuilder(parser)
                            .setAdId(adId).setSequence(sequence);
                } else {
                    XmlUtils.skip(parser);
                }
            }
        }

        @NonNull
        AdItem applyWrapper(@NonNull WrapperAd wrapperAd) {
            // Only an inline builder takes the wrapper's data; a pending wrapper builder is left
            // as is, and the same item is returned for chaining.
            if (inLine != null) {
                inLine.merge(wrapperAd);
            }
            return this;
        }

        @Nullable
        AdSource resolve() {
            // Exactly one builder must be set to get a source; both set or neither set yields
            // null, which Vast.VastBuilder drops from its ad list.
            if (inLine != null && wrapper != null) {
                return null;
            } else if (inLine != null) {
                return inLine.build();
            } else if (wrapper != null) {
                return wrapper.build();
            } else {
                return null;
            }
        }
    }

}
