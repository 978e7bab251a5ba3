/*
 * Parses a VAST XML document into a version, an optional Error, and a list of ad sources.
 * VastBuilder reads the VAST root element and collects Error and Ad children into builders. Its
 * build() returns null when the version attribute is missing, and it drops ads that resolve to
 * null. The process methods parse the document and then call unwrap repeatedly, replacing each ad
 * with the list its resolve() returns, until no ad reports isWrapper. They throw
 * VastProcessException when nothing usable remains. The pickMediaFile and pickCompanion methods
 * gather candidates from unsequenced ads for a given picker, or take the first candidate when no
 * picker is given.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.privito.sdk.vast.util.UrlUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Vast {
    @NonNull
    final String version;
    @NonNull
    final List<AdSource> ads;
    @Nullable
    final Error error;

    private Vast(@NonNull String version,
                 @Nullable Error error,
                 @NonNull List<AdSource> ads) {
        this.version = version;
        this.error = error;
        this.ads = Collections.unmodifiableList(ads);
    }

    @Nullable
    public static Vast load(@NonNull String vastUrl) throws IOException {
        InputStream is = null;
        try {
            is = UrlUtils.openStream(vastUrl);
            return new Vast.VastBuilder(is).build();
        } catch (XmlPullParserException e) {
            throw new VastException(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // can't close the stream
                }
            }
        }
    }

    @NonNull
    public static Vast process(@NonNull InputStream is) throws IOException {
        Vast vast;
        try {
            vast = new VastBuilder(is).build();
        } catch (XmlPullParserException e) {
            throw new VastException(e);
        }
        if (vast != null) {
            // Stops once no ad reports isWrapper, or when unwrap yields null.
            while (vast.hasWrappers()) {
                vast = vast.unwrap();
                if (vast == null) {
                    break;
                }
            }
        }
        // A null here means the root element lacked a version attribute, because that is the only
        // case in which build() returns null.
        if (vast == null) {
            throw new VastProcessException("Cannot process VAST xml. Some of mandatory components are missing");
        }
        // When unwrapping leaves no ads, code 303 is sent to the document's Error element, if
        // there is one, before the exception is thrown.
        if (vast.ads.isEmpty()) {
            if (vast.error != null) {
                vast.error.track(303);
            }
            throw new VastProcessException("Cannot process VAST xml. Some of mandatory components are missing");
        }
        return vast;
    }

    @Nullable
    public static Vast process(@NonNull String vastXml) throws IOException {
        ByteArrayInputStream in = null;
        try {
            in = new ByteArrayInputStream(vastXml.getBytes(Charset.forName("UTF-8")));
            return process(in);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // can't close the stream
                }
            }
        }
    }

    @NonNull
    VastBuilder newBuilder() {
        return new VastBuilder(this);
    }

    /**
     * Returns true as soon as one ad is a wrapper; an empty list gives false.
     */
    boolean hasWrappers() {
        if (!ads.isEmpty()) {
            for (AdSource ad : ads) {
                if (ad.isWrapper()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Nullable
    Vast unwrap() {
        // Flattens the resolve() result of every ad, so one wrapper can turn into several ads or
        // into none.
        final List<AdSource> resolvedAds = new ArrayList<>(ads.size());
        if (!ads.isEmpty()) {
            for (AdSource ad : ads) {
                resolvedAds.addAll(ad.resolve());
            }
        }
        // The new Vast keeps this document's version and error; setAds replaces the ad list with
        // the resolved sources.
        return newBuilder().setAds(resolvedAds).build();
    }

    @Nullable
    public Companion pickCompanion(@Nullable Companion.Picker picker) {
        // Only unsequenced ads contribute. Without a picker, the first companion in ad order wins,
        // and an empty list gives null.
        final List<Companion> companions = new ArrayList<Companion>(ads.size());
        for (AdSource ad : ads) {
            if (!ad.isSequenced()) {
                companions.addAll(ad.getCompanions());
            }
        }
        return picker != null ? picker.pick(companions) :
                companions.isEmpty() ? null : companions.get(0);
    }

    @Nullable
    public MediaFile pickMediaFile(@Nullable MediaFiles.Picker picker) {
        // Follows the same rules as pickCompanion: only unsequenced ads count, and without a
        // picker the first media file wins or null is returned when there are none.
        final List<MediaFile> mediaFiles = new ArrayList<MediaFile>(ads.size());
        for (AdSource ad : ads) {
            if (!ad.isSequenced()) {
                mediaFiles.addAll(ad.getMediaFiles());
            }
        }
        return picker != null ? picker.pickMediaFile(mediaFiles) :
                mediaFiles.isEmpty() ? null : mediaFiles.get(0);
    }

    public static class VastBuilder {
        @Nullable
        private final String version;
        @Nullable
        private Error.Builder error;
        @Nullable
        private List<AdSource.AdItem> ads;

        /**
         * Copies the version and an error builder from the document. In unwrap, the ad list set up
         * here is replaced by setAds.
         */
        private VastBuilder(@NonNull Vast vast) {
            version = vast.version;
            error = vast.error == null ? null : vast.error.toBuilder();
            ads = new ArrayList<AdSource.AdItem>(vast.ads.size());
            for (AdSource ad : vast.ads) {
                if (ad instanceof com.privito.sdk.vast.domain.Error) {
                    ads.add(new AdSource.AdItem(ad));
                }
            }
        }

        public VastBuilder(@NonNull InputStream is) throws IOException, XmlPullParserException {
            this(XmlUtils.newParser(is));
        }

        public VastBuilder(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            // The parser must already sit on the VAST start tag, or require throws.
            parser.require(XmlPullParser.START_TAG, null, "VAST");
            // The version may be null here, which later makes build() return null.
            version = parser.getAttributeValue(null, "version");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String tagName = parser.getName();
                if ("Error".equalsIgnoreCase(tagName)) {
                    // A later Error element replaces an earlier one.
                    error = new Error.Builder(parser);
                } else if ("Ad".equalsIgnoreCase(tagName)) {
                    if (ads == null) {
                        ads = new ArrayList<AdSource.AdItem>();
                    }
                    ads.add(new AdSource.AdItem(parser));
                } else {
                    XmlUtils.skip(parser);
                }
            }
        }

        @NonNull
        public VastBuilder setAds(@Nullable List<AdSource> ads) {
            // Passing null clears the ads, and build() then produces an empty list.
            if (ads == null) {
                this.ads = null;
            } else {
                this.ads = new ArrayList<AdSource.AdItem>(ads.size());
                for (AdSource ad : ads) {
                    this.ads.add(new AdSource.AdItem(ad));
                }
            }
            return this;
        }

        @Nullable
        public Vast build() {
            // The version attribute is the one required part; the error and the ads may be
            // missing.
            return version != null ? new Vast(version,
                    error == null ? null : error.build(),
                    buildList()) : null;
        }

        private List<AdSource> buildList() {
            List<AdSource> result = new ArrayList<AdSource>(ads == null ? 0 : ads.size());
            if (ads != null && !ads.isEmpty()) {
                for (AdSource.AdItem ad : ads) {
                    // Items whose builders give no source, because both builders or neither were
                    // set, are left out.
                    final AdSource resolved = ad.resolve();
                    if (resolved != null) {
                        result.add(resolved);
                    }
                }
            }
            return result;
        }
    }

}
