/*
 * Decides whether a playback position has passed a skip or tracking offset, given either as a
 * clock time or as a percentage of the video. OffsetBuilder parses the offset text into one of two
 * conditions and wraps it in a Restriction, and isReached forwards the check to that condition.
 * Restriction and both conditions are Parcelable. Each condition is written through its own
 * CREATOR, so the concrete kind is restored when read back.
 */
package com.privito.sdk.vast.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.regex.Pattern;

class Restriction implements Parcelable {
    @NonNull
    private final OffsetCondition condition;

    private Restriction(final @NonNull OffsetCondition condition) {
        this.condition = condition;
    }

    //region Builder
    static class OffsetBuilder {
        @NonNull
        private static final Pattern percentPattern = Pattern.compile("((\\d{1,2})|(100))%");
        @NonNull
        private static final Pattern timePattern = Pattern.compile("\\d{2}:\\d{2}:\\d{2}(.\\d{3})?");

        @Nullable
        private OffsetCondition offset;

        /**
         * Empty, null or unmatched text leaves offset null, so toOffset gives null. The clock form
         * is tried first, then the percent form; for example, 25% gives a fraction of 0.25 and
         * 100% gives 1.0.
         */
        OffsetBuilder(final @Nullable String skipoffset) {
            if (!TextUtils.isEmpty(skipoffset)) {
                if (timePattern.matcher(skipoffset).matches()) {
                    offset = parseTime(skipoffset);
                } else if (percentPattern.matcher(skipoffset).matches()) {
                    offset = new PercentOffset(Float.parseFloat(skipoffset.replace("%", "")) / 100);
                }
            }
        }

        @Nullable
        private static AbsoluteOffset parseTime(final @NonNull String skipoffset) {
            AbsoluteOffset offset = null;
            // Hours and minutes count as whole numbers, while seconds may carry a fraction. For
            // example, 01:02:05.500 splits into 01, 02 and 05.500, giving 3600000 + 120000 + 5500
            // = 3725500 milliseconds.
            final String[] items = skipoffset.split(":");
            if (items.length == 3) {
                final int milliseconds = Integer.parseInt(items[0]) * 60 * 60 * 1000 +
                        Integer.parseInt(items[1]) * 60 * 1000 +
                        (int) (Float.parseFloat(items[2]) * 1000);
                offset = new AbsoluteOffset(milliseconds);
            }
            return offset;
        }

        /**
         * Shares the condition object rather than copying it; conditions hold only final fields.
         */
        public OffsetBuilder(final @NonNull Restriction offset) {
            this.offset = offset.condition;
        }

        @Nullable
        Restriction toOffset() {
            return offset == null ? null : new Restriction(offset);
        }
    }

    @NonNull
    OffsetBuilder toBuilder() {
        return new OffsetBuilder(this);
    }
    //endregion

    //region Parcelable
    public boolean isReached(final int videoDuration, final int currentVideoPosition) {
        return condition.isReached(videoDuration, currentVideoPosition);
    }

    private Restriction(final @NonNull Parcel in) {
        // Reads back whichever condition was written, using the class loader of OffsetCondition.
        condition = (OffsetCondition) in.readParcelable(OffsetCondition.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable records the condition's class name, which lets the reader pick
        // AbsoluteOffset or PercentOffset.
        dest.writeParcelable(condition, flags);
    }

    @NonNull
    public static final Creator<Restriction> CREATOR = new OffsetCreator();

    private static class OffsetCreator implements Creator<Restriction> {
        @Override
        public Restriction createFromParcel(Parcel source) {
            return new Restriction(source);
        }

        @Override
        public Restriction[] newArray(int size) {
            return new Restriction[size];
        }
    }
    //endregion

    //region OffsetCondition
    interface OffsetCondition extends Parcelable {
        boolean isReached(int videoDuration, int currentVideoPosition);
    }

    private static class AbsoluteOffset implements OffsetCondition {
        private final int millis;

        private AbsoluteOffset(final int offset) {
            this.millis = offset;
        }

        @Override
        public boolean isReached(final int videoDuration, final int currentVideoPosition) {
            // The comparison is strictly greater: with an offset of 5500 ms, position 5500 is not
            // yet reached but 5501 is.
            return currentVideoPosition > millis;
        }

        //region Parcelable
        AbsoluteOffset(@NonNull Parcel in) {
            this.millis = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            dest.writeInt(millis);
        }

        public static final Parcelable.Creator<AbsoluteOffset> CREATOR = new AbsoluteCreator();

        private static class AbsoluteCreator implements Creator<AbsoluteOffset> {
            @NonNull
            @Override
            public AbsoluteOffset createFromParcel(@NonNull Parcel source) {
                return new AbsoluteOffset(source);
            }

            @NonNull
            @Override
            public AbsoluteOffset[] newArray(int size) {
                return new AbsoluteOffset[size];
            }
        }
        //endregion
    }

    private static class PercentOffset implements OffsetCondition {
        private final float fraction;

        private PercentOffset(final float fraction) {
            this.fraction = fraction;
        }

        @Override
        public boolean isReached(final int videoDuration, final int currentVideoPosition) {
            // The left side uses integer division and is truncated, while the right side is a
            // float. For example, with duration 10000 and offset 0.25, position 2600 gives 26 >
            // 25.0 and is reached, while 2599 gives 25 and is not. videoDuration must not be zero,
            // or the division throws ArithmeticException.
            return (currentVideoPosition * 100) / videoDuration > fraction * 100;
        }

        //region Parcelable
        PercentOffset(@NonNull Parcel in) {
            fraction = in.readFloat();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            dest.writeFloat(fraction);
        }

        @NonNull
        public static final Parcelable.Creator<PercentOffset> CREATOR = new PercentCreator();

        private static class PercentCreator implements Creator<PercentOffset> {
            @NonNull
            @Override
            public PercentOffset createFromParcel(@NonNull Parcel source) {
                return new PercentOffset(source);
            }

            @NonNull
            @Override
            public PercentOffset[] newArray(int size) {
                return new PercentOffset[size];
            }
        }
        //endregion
    }
    //endregion
}
