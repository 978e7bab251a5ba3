package com.privito.sdk.vast.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * One tracking URL bound to a numeric event id, with an optional playback offset restriction and
 * a fired flag.
 */
public class TrackingEvent implements Parcelable {

    public final int eventId;
    @NonNull
    public final String url;
    @Nullable
    public final Restriction restriction;
    private final boolean repeatable;

    public boolean fired;

    TrackingEvent(int eventId, @NonNull String url, @Nullable Restriction restriction, boolean repeatable) {
        this.eventId = eventId;
        this.url = url;
        this.restriction = restriction;
        this.repeatable = repeatable;
    }

    /**
     * Maps event types to fixed ids 7 to 18; any other type gives -1.
     */
    private static int eventIdOf(@NonNull TrackingEventType event) {
        switch (event) {
            case CREATIVE_VIEW: return 7;
            case START: return 8;
            case FIRST_QUARTILE: return 9;
            case MID_POINT: return 10;
            case THIRD_QUARTILE: return 11;
            case COMPLETE: return 12;
            case PAUSE: return 13;
            case RESUME: return 14;
            case CLOSE: return 15;
            case CLOSE_LINEAR: return 16;
            case PROGRESS: return 17;
            case SKIP: return 18;
            default: return -1;
        }
    }

    @Nullable
    public static TrackingEvent fromRaw(@NonNull TrackingEntry event) {
        final int eventId = eventIdOf(event.event);
        // Events with no mapped id are dropped by returning null; events built here are never
        // repeatable.
        return eventId == -1 ? null : new TrackingEvent(eventId, event.url, event.offset, false);
    }

    public boolean isReady() {
        // True only for a non-repeatable event that has already fired.
        return !repeatable && fired;
    }

    public boolean isAllowed(int videoDuration, int currentVideoPosition) {
        // With no restriction the event is allowed at any playback position.
        return restriction == null || restriction.isReached(videoDuration, currentVideoPosition);
    }

    /** Describe the kinds of special objects contained in this Parcelable's
     * marshaled representation
     * @return a bitmask indicating the set of special object types marshaled by this Parcelable object instance.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /** Flatten this object in to a Parcel
     * @param dest The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written. May be 0 or {@link #PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Field order here must match the order read in the Parcel constructor.
        dest.writeInt(eventId);
        dest.writeString(url);
        dest.writeParcelable(restriction, flags);
        dest.writeByte((byte) (repeatable ? 1 : 0));
        dest.writeByte((byte) (fired ? 1 : 0));
    }

    @SuppressWarnings("unused")
    @NonNull
    public static final Creator<TrackingEvent> CREATOR = new ParcelCreator();

    private TrackingEvent(@NonNull Parcel parcel) {
        eventId = parcel.readInt();
        url = parcel.readString();
        restriction = parcel.readParcelable(Restriction.class.getClassLoader());
        repeatable = parcel.readByte() != 0;
        fired = parcel.readByte() != 0;
    }

    private static class ParcelCreator implements Creator<TrackingEvent> {

        @Override
        @NonNull
        public TrackingEvent createFromParcel(@NonNull Parcel parcel) {
            return new TrackingEvent(parcel);
        }

        @Override
        @NonNull
        public TrackingEvent[] newArray(int capacity) {
            return new TrackingEvent[capacity];
        }
    }
}
