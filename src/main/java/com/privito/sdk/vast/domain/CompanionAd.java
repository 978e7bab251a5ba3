/*
 * Holds a flat, parcelable form of a Companion: its size, HTML resource, optional click-through
 * URL, and the bare URL strings taken from its tracking and click-tracking entries. One
 * constructor copies these from a Companion. The other rebuilds them from a Parcel in the exact
 * order writeToParcel writes them. VastModel.Processor creates one for the chosen companion and
 * turns both URL lists into tracking events.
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

public class CompanionAd implements Parcelable {

    @NonNull
    public static final Parcelable.Creator<CompanionAd> CREATOR = new CompanionAdCreator();

    public final int width;
    public final int height;
    @NonNull
    public final String resourceHtml;
    @Nullable
    public final String clickThroughUrl;
    @NonNull
    final List<String> clickTrackingUrls;
    @NonNull
    List<String> trackingUrls;

    CompanionAd(@NonNull Companion companion) {
        width = companion.width;
        height = companion.height;
        trackingUrls = new ArrayList<String>();
        resourceHtml = companion.getResourceHtml();
        // Only the url of each tracking entry is kept; the rest of the entry is not carried over.
        for (TrackingEntry tracking : companion.trackingEvents) {
            trackingUrls.add(tracking.url);
        }
        clickThroughUrl = companion.clickThrough;

        // Sized to the number of click trackings up front, then wrapped unmodifiable so code in
        // the package cannot change the final list.
        final List<String> clickTrackingUrls = new ArrayList<String>(companion.clickTrackings.size());
        for (Tracking tracking : companion.clickTrackings) {
            clickTrackingUrls.add(tracking.url);
        }
        this.clickTrackingUrls = Collections.unmodifiableList(clickTrackingUrls);
    }

    private CompanionAd(@NonNull Parcel source) {
        width = source.readInt();
        height = source.readInt();
        resourceHtml = source.readString();
        // Read with the nullable helper so it pairs with writeNullableString in writeToParcel; a
        // null click-through survives the round trip.
        clickThroughUrl = ParcelUtils.readNullableString(source);
        clickTrackingUrls = Collections.unmodifiableList(source.createStringArrayList());
        trackingUrls = Collections.unmodifiableList(source.createStringArrayList());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Order must match the Parcel constructor: width, height, resourceHtml, click-through,
        // click trackings, then trackings. Reordering any write corrupts every field read after
        // it.
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeString(this.resourceHtml);
        ParcelUtils.writeNullableString(dest, this.clickThroughUrl);
        dest.writeStringList(this.clickTrackingUrls);
        dest.writeStringList(this.trackingUrls);
    }

    /**
     * Reached through the public CREATOR field, which the Parcelable mechanism uses to rebuild
     * instances and arrays.
     */
    private static class CompanionAdCreator implements Parcelable.Creator<CompanionAd> {
        @Override
        public CompanionAd createFromParcel(@NonNull Parcel source) {
            return new CompanionAd(source);
        }

        @Override
        public CompanionAd[] newArray(int size) {
            return new CompanionAd[size];
        }
    }

}
