/*
 * Chooses the one media file to play by its MIME type and size. Files whose type is not one of
 * three video types are skipped. Of the rest, the file whose pixel area is closest to the screen's
 * area wins.
 */
package com.privito.sdk.vast.domain;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Picks the media file that MediaPlayer can play and whose size is closest to the screen's.
 */
public class MediaPicker implements MediaFiles.Picker {
    /**
     * Compared against the lower-cased MIME type, so an upper-case type such as VIDEO/MP4 still
     * matches.
     */
    @NonNull
    private static final Collection<String> PLAYABLE_TYPES = Arrays.asList(
            "video/mp4", "video/3gpp", "video/webm");

    private final int screenArea;

    public MediaPicker(@NonNull Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Fixed at construction. Rotating the screen swaps width and height but keeps this
        // product, so for a 1080x1920 screen it stays 2,073,600.
        screenArea = metrics.widthPixels * metrics.heightPixels;
    }

    /**
     * Null when no file has a playable type.
     */
    @Nullable
    @Override
    public MediaFile pickMediaFile(@NonNull List<MediaFile> mediaFiles) {
        MediaFile best = null;
        long bestDistance = Long.MAX_VALUE;
        for (MediaFile mediaFile : mediaFiles) {
            if (!PLAYABLE_TYPES.contains(mediaFile.mimeType.toLowerCase(Locale.US))) {
                continue;
            }
            // The cast to long keeps the product of width and height from overflowing int. For
            // that screen, a 1280x720 file is 1,152,000 away and a 1920x1080 file is 0 away, so
            // the second wins. The strict less-than keeps the earlier file on a tie.
            final long distance = Math.abs((long) mediaFile.width * mediaFile.height - screenArea);
            if (distance < bestDistance) {
                best = mediaFile;
                bestDistance = distance;
            }
        }
        return best;
    }
}
