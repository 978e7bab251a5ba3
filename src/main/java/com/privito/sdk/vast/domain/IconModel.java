/*
 * Holds a flat, parcelable form of an Icon: its size, offset, HTML resource, and view tracking
 * URLs. It also keeps the optional click-through URL and the click tracking URLs from the icon's
 * clicks element. VastModel.Processor builds one for the chosen icon and turns both URL lists into
 * tracking events. The Parcel constructor restores the same fields that writeToParcel writes.
 */
package com.privito.sdk.vast.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.privito.sdk.vast.util.ParcelUtils;

public class IconModel implements Parcelable {

    @NonNull
    public static final Parcelable.Creator<IconModel> CREATOR = new IconModelCreator();

    public final int width;
    public final int height;
    public final int offset;
    @NonNull
    public final String resourceHtml;
    @NonNull
    public final List<String> viewTrackingUrls;
    @Nullable
    public final String iconClickThroughUrl;
    @NonNull
    public final List<String> iconClickTrackingUrls;

    IconModel(@NonNull Icon icon) {
        width = icon.width;
        height = icon.height;
        // A missing offset becomes 0. For example, an Icon whose offset is null yields an offset
        // of 0 here.
        offset = icon.offset != null ? icon.offset : 0;
        resourceHtml = icon.getResourceHtml();
        // Collections.unmodifiableList wraps rather than copies, so this is a read-only view of
        // the Icon's own list.
        viewTrackingUrls = Collections.unmodifiableList(icon.viewTrackings);
        // Without a clicks element, the click-through is null and the click list is empty rather
        // than null, so callers can loop over it without a null check.
        if (icon.clicks != null) {
            iconClickThroughUrl = icon.clicks.clickThrough;
            // Sized to the click tracking count; only each entry's url is kept.
            final List<String> iconClickTrackingUrls = new ArrayList<String>(icon.clicks.clickTrackings.size());
            for (Tracking click : icon.clicks.clickTrackings) {
                iconClickTrackingUrls.add(click.url);
            }
            this.iconClickTrackingUrls = Collections.unmodifiableList(iconClickTrackingUrls);
        } else {
            this.iconClickThroughUrl = null;
            this.iconClickTrackingUrls = Collections.emptyList();
        }
    }

    /**
     * Lists from createStringArrayList are wrapped unmodifiable, matching the lists built from an
     * Icon.
     */
    private IconModel(@NonNull Parcel source) {
        width = source.readInt();
        height = source.readInt();
        offset = source.readInt();
        resourceHtml = source.readString();
        viewTrackingUrls = Collections.unmodifiableList(source.createStringArrayList());
        iconClickThroughUrl = ParcelUtils.readNullableString(source);
        iconClickTrackingUrls = Collections.unmodifiableList(source.createStringArrayList());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order must match the Parcel constructor: three ints, resourceHtml, views,
     * click-through, clicks.
     */
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeInt(this.offset);
        dest.writeString(this.resourceHtml);
        dest.writeStringList(this.viewTrackingUrls);
        ParcelUtils.writeNullableString(dest, this.iconClickThroughUrl);
        dest.writeStringList(this.iconClickTrackingUrls);
    }

    /**
     * Reached through the public CREATOR field; it delegates to the private Parcel constructor.
     */
    private static class IconModelCreator implements Parcelable.Creator<IconModel> {
        @Override
        public IconModel createFromParcel(@NonNull Parcel source) {
            return new IconModel(source);
        }

        @Override
        public IconModel[] newArray(int size) {
            return new IconModel[size];
        }
    }



}
