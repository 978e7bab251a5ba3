package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holder for the builder of the media file list inside a MediaFiles element, and for the picker
 * that chooses one file to play.
 */
abstract class MediaFiles {

    /**
     * Rebuilds each file with a reference back to its owning Linear.
     */
    @NonNull
    static List<MediaFile> filter(@NonNull List<MediaFile> mediaFiles, @NonNull Linear owner) {
        // Files whose rebuilt form is null are dropped, so the result can be shorter than the
        // input. Order is kept.
        final List<MediaFile> result = new ArrayList<>(mediaFiles.size());
        for (MediaFile mediaFile : mediaFiles) {
            final MediaFile linked = mediaFile.toBuilder().setLinearCreative(owner).build();
            if (linked != null) {
                result.add(linked);
            }
        }
        return result;
    }

    interface Picker {
        @Nullable
        MediaFile pickMediaFile(@NonNull List<MediaFile> mediaFiles);
    }

    static class Builder {
        @NonNull
        private final List<MediaFile.Builder> mediaFiles = new ArrayList<>();

        /**
         * Builders from already built files, so a parsed list can be rebuilt.
         */
        Builder(@NonNull List<MediaFile> mediaFiles) {
            for (MediaFile mediaFile : mediaFiles) {
                this.mediaFiles.add(mediaFile.toBuilder());
            }
        }

        /**
         * Collects every MediaFile child and skips the rest; the parser starts on the MediaFiles
         * start tag and ends on its end tag.
         */
        Builder(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, "MediaFiles");
            // Each MediaFile builder consumes its element through its end tag, so the next END_TAG
            // at this level closes MediaFiles.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                // The tag name matches ignoring case. Any other child is skipped whole.
                if ("MediaFile".equalsIgnoreCase(parser.getName())) {
                    mediaFiles.add(new MediaFile.Builder(parser));
                } else {
                    XmlUtils.skip(parser);
                }
            }
        }

        /**
         * Never null; files that build to null are left out.
         */
        @NonNull
        List<MediaFile> build() {
            // Keeps the order in which the files were parsed.
            final List<MediaFile> result = new ArrayList<>(mediaFiles.size());
            for (MediaFile.Builder builder : mediaFiles) {
                final MediaFile mediaFile = builder.build();
                if (mediaFile != null) {
                    result.add(mediaFile);
                }
            }
            return result;
        }
    }
}
