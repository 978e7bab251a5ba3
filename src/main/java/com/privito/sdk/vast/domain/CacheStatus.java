/*
 * Parcelable pair of a cache state and an optional path. writeToParcel and the private Parcel
 * constructor must use the same order: status ordinal first, then the nullable url.
 */
package com.privito.sdk.vast.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.vast.util.ParcelUtils;

/**
 * Caching state of a media file; once LOADED, url is the absolute path of the cached copy.
 */
public class CacheStatus implements Parcelable {

    /**
     * Android looks this field up by name to rebuild instances from a Parcel.
     */
    @NonNull
    public static final Parcelable.Creator<CacheStatus> CREATOR = new CacheStatusCreator();

    public enum Status { STREAMING, IS_LOADING, LOADED, ERROR }

    @NonNull
    public final Status status;
    @Nullable
    public final String url;

    public CacheStatus(@NonNull Status status) {
        this(status, null);
    }

    public CacheStatus(@NonNull Status status, @Nullable String url) {
        this.status = status;
        this.url = url;
    }

    private CacheStatus(@NonNull Parcel source) {
        // Read back by ordinal, so reordering Status changes how old parcels are read: with the
        // current order, ordinal 2 is LOADED.
        status = Status.values()[source.readInt()];
        url = ParcelUtils.readNullableString(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(status.ordinal());
        // Written with the same helper the reading constructor uses, so a null url comes back as
        // null.
        ParcelUtils.writeNullableString(dest, url);
    }

    private static class CacheStatusCreator implements Parcelable.Creator<CacheStatus> {
        @Override
        public CacheStatus createFromParcel(@NonNull Parcel source) {
            return new CacheStatus(source);
        }

        @Override
        public CacheStatus[] newArray(int size) {
            return new CacheStatus[size];
        }
    }
}
