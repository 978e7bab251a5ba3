package com.privito.sdk.vast.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public final class ParcelUtils {

    /**
     * Writes parcelable object to {@code parcel}.
     * @param parcel parcel to write to
     * @param flags additional flags about how the object should be written
     * @param parcelable parcelable object to write
     */
    public static void writeParcelable(final @NonNull Parcel parcel, final int flags, final @Nullable Parcelable parcelable) {
        // A leading int flag, 0 for null and 1 otherwise, must be read back by readParcelable in
        // the same position.
        if (parcelable == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            parcelable.writeToParcel(parcel, flags);
        }
    }

    /**
     * Reads parcelable object from {@code parcel}.
     * @param parcel parcel to read from
     * @param creator creator for parcelable object
     * @param <T> parcelable object type
     * @return parcelable object of type {@code T} or {@code null}
     */
    public static <T> T readParcelable(final @NonNull Parcel parcel, final @NonNull Parcelable.Creator<T> creator) {
        // Any non-zero flag is treated as present, so the creator consumes the following bytes.
        final int isNotNull = parcel.readInt();
        return isNotNull == 0 ? null : creator.createFromParcel(parcel);
    }

    /**
     * Writes {@code nullable} string. The difference between original writeString method and this method is
     * that this method calls {@link Parcel#writeInt(int)} to check if the string is null.
     * @param parcel parcel where to write
     * @param value string to write
     */
    public static void writeNullableString(final @NonNull Parcel parcel, final @Nullable String value) {
        // Flag layout matches writeParcelable: 0 for null, 1 followed by the string.
        if(value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            parcel.writeString(value);
        }
    }

    /**
     * Reads {@code nullable} string from {@code parcel}. The difference between original readString method and this method is
     * that this method calls {@link Parcel#readInt()} to check if the string is null.
     * @param parcel parcel from which to read
     * @return a nullable string
     */
    @Nullable
    public static String readNullableString(final @NonNull Parcel parcel) {
        final int isString = parcel.readInt();
        // Only a flag of exactly 1 reads the string; any other value leaves the parcel position
        // after the flag.
        return isString == 1 ? parcel.readString() : null;
    }

}
