/*
 * Holds one playable media file of a linear creative: its address, delivery mode, MIME type, pixel
 * size, and optional hints such as bitrate and scaling. Each file may point back to its Linear,
 * through which it answers companion, icon and click-through questions, giving null when there is
 * no such link. The Builder reads these values from a MediaFile element's attributes and text, or
 * copies them from an existing file. It builds only when the required values are present.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MediaFile {
    @Nullable
    final String mediaId;
    @NonNull
    final DeliveryType delivery;
    @NonNull
    final String url;
    @Nullable
    private final Integer bitrate;
    public final int width;
    public final int height;
    @NonNull
    public final String mimeType;

    @Nullable
    private final Boolean scalable;
    @Nullable
    private final Boolean maintainAspectRatio;
    /**
     * Back link set through Builder.setLinearCreative; null when not set.
     */
    @Nullable
    final Linear linearCreative;

    MediaFile(final @Nullable String mediaId,
              final @NonNull DeliveryType delivery,
              final @NonNull String mimeType,
              final @Nullable Integer bitrate,
              final int width,
              final int height,
              final @Nullable Boolean scalable, final @Nullable Boolean maintainAspectRatio,
              final @NonNull String url, final @Nullable Linear linearCreative) {
        this.mediaId = mediaId;
        this.delivery = delivery;
        this.url = url;
        this.mimeType = mimeType;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.scalable = scalable;
        this.maintainAspectRatio = maintainAspectRatio;
        this.linearCreative = linearCreative;
    }

    @Nullable
    Companion pickCompanion(final @Nullable Companion.Picker picker) {
        return linearCreative != null ? linearCreative.pickCompanion(picker) : null;
    }

    @Nullable
    Icon pickIcon(final @Nullable Icon.Picker picker) {
        return linearCreative != null ? linearCreative.pickIcon(picker) : null;
    }

    @Nullable
    String getClickThrough() {
        @Nullable
        String clickThrough = null;
        // The click-through address is taken only when the Linear has click data with a
        // click-through entry; any gap gives null.
        if (linearCreative != null) {
            final VideoClicks videoClicks = linearCreative.videoClicks;
            if (videoClicks != null && videoClicks.clickThrough != null) {
                clickThrough = videoClicks.clickThrough.url;
            }
        }
        return clickThrough;
    }

    //region Builder
    enum DeliveryType {
        STREAMING, PROGRESSIVE;

        @Nullable
        public static DeliveryType parse(final @Nullable String delivery) {
            // Matching ignores case, so progressive gives PROGRESSIVE. A null or unknown value
            // gives null, which later makes build return null.
            DeliveryType result = null;
            for (DeliveryType deliveryType : DeliveryType.values()) {
                if (deliveryType.name().equalsIgnoreCase(delivery)) {
                    result = deliveryType;
                    break;
                }
            }
            return result;
        }
    }

    @NonNull
    Builder toBuilder() {
        return new Builder(this);
    }

    static class Builder {
        @Nullable
        private final String mediaId;
        @Nullable
        private final DeliveryType delivery;
        @Nullable
        private final String mimeType;
        @Nullable
        private final Integer bitrate;
        @Nullable
        private final Integer width;
        @Nullable
        private final Integer height;

        @Nullable
        private final Boolean scalable;
        @Nullable
        private final Boolean maintainAspectRatio;
        @Nullable
        private final String url;

        @Nullable
        private Linear linearCreative;

        /**
         * Copies every value except linearCreative, so a copy has no back link until
         * setLinearCreative is called.
         */
        private Builder(final @NonNull MediaFile mediaFile) {
            mediaId = mediaFile.mediaId;
            delivery = mediaFile.delivery;
            mimeType = mediaFile.mimeType;
            bitrate = mediaFile.bitrate;
            width = mediaFile.width;
            height = mediaFile.height;
            scalable = mediaFile.scalable;
            maintainAspectRatio = mediaFile.maintainAspectRatio;
            url = mediaFile.url;
        }

        Builder(final @NonNull XmlPullParser element) throws IOException, XmlPullParserException {
            // Attributes are only available on the start tag, so they are read before readText.
            // The final require throws XmlPullParserException unless the parser ends on the
            // MediaFile end tag.
            element.require(XmlPullParser.START_TAG, null, "MediaFile");
            mediaId = element.getAttributeValue(null, "id");
            delivery = DeliveryType.parse(element.getAttributeValue(null, "delivery"));
            mimeType = element.getAttributeValue(null, "type");
            // width and height must be non-null for build; bitrate, id and the two flags may be
            // null.
            bitrate = XmlUtils.readIntAttribute(element, "bitrate");
            width = XmlUtils.readIntAttribute(element, "width");
            height = XmlUtils.readIntAttribute(element, "height");
            scalable = XmlUtils.readBooleanAttribute(element, "scalable");
            maintainAspectRatio = XmlUtils.readBooleanAttribute(element, "maintainAspectRatio");
            url = XmlUtils.readText(element);
            element.require(XmlPullParser.END_TAG, null, "MediaFile");
        }

        @NonNull
        public Builder setLinearCreative(final @Nullable Linear linearCreative) {
            this.linearCreative = linearCreative;
            return this;
        }

        @Nullable
        MediaFile build() {
            // Null unless url, delivery, mimeType, width and height are all present; width and
            // height are unboxed here.
            return url != null && delivery != null && mimeType != null && width != null && height != null ?
                    new MediaFile(mediaId, delivery, mimeType, bitrate, width, height, scalable, maintainAspectRatio, url, linearCreative) :
                    null;
        }
    }
    //endregion
}
