/*
 * Describes the chosen media file for playback: its URL, an optional click-through URL, and a
 * CacheStatus. Builder copies a model so fields can be changed through setters. Its build()
 * applies two rules: an empty URL gives null, and a missing cache status defaults to STREAMING.
 * Unparceling goes through Builder, so a parcel holding an empty URL makes createFromParcel return
 * null.
 */
package com.privito.sdk.vast.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.privito.sdk.vast.util.ParcelUtils;

public class VastMediaModel implements Parcelable {

    @NonNull
    public static final Parcelable.Creator<VastMediaModel> CREATOR = new MediaModelCreator();

    @NonNull
    public final String mediaUrl;

    @Nullable
    public final String videoClickThroughUrl;

    @NonNull
    public final CacheStatus cacheStatus;

    VastMediaModel(@NonNull MediaFile video, @NonNull CacheStatus cacheStatus) {
        // Takes the URL and the click-through from the MediaFile itself.
        this(video.url, video.getClickThrough(), cacheStatus);
    }

    @VisibleForTesting
    VastMediaModel(@NonNull String mediaUrl, @Nullable String videoClickThroughUrl,
                   @NonNull CacheStatus cacheStatus) {
        this.mediaUrl = mediaUrl;
        this.videoClickThroughUrl = videoClickThroughUrl;
        this.cacheStatus = cacheStatus;
    }

    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns true only when the status is neither STREAMING nor LOADED, for example IS_LOADING,
     * which VastModel.Processor assigns to media files that are not streamed.
     */
    public boolean isVastEventSubscriberRequired() {
        return cacheStatus.status != CacheStatus.Status.STREAMING &&
                cacheStatus.status != CacheStatus.Status.LOADED;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Order must match Builder(Parcel): media URL, nullable click-through, then the cache
        // status.
        dest.writeString(this.mediaUrl);
        ParcelUtils.writeNullableString(dest, this.videoClickThroughUrl);
        ParcelUtils.writeParcelable(dest, flags, this.cacheStatus);
    }

    private static class MediaModelCreator implements Parcelable.Creator<VastMediaModel> {
        @Override
        public VastMediaModel createFromParcel(Parcel source) {
            // Goes through Builder so build()'s checks apply, which means the result can be null.
            return new Builder(source).build();
        }

        @Override
        public VastMediaModel[] newArray(int size) {
            return new VastMediaModel[size];
        }
    }

    public static class Builder {
        @Nullable
        private String mediaUrl;
        @Nullable
        private String videoClickThroughUrl;
        @Nullable
        private CacheStatus cacheStatus;

        Builder() {
        }

        Builder(@NonNull VastMediaModel videoModel) {
            mediaUrl = videoModel.mediaUrl;
            videoClickThroughUrl = videoModel.videoClickThroughUrl;
            cacheStatus = videoModel.cacheStatus;
        }

        /**
         * Reads the fields in the same order writeToParcel writes them.
         */
        private Builder(Parcel source) {
            mediaUrl = source.readString();
            videoClickThroughUrl = ParcelUtils.readNullableString(source);
            cacheStatus = ParcelUtils.readParcelable(source, CacheStatus.CREATOR);
        }

        @Nullable
        public VastMediaModel build() {
            // TextUtils.isEmpty treats null and an empty string alike, so either one gives no
            // model.
            if (TextUtils.isEmpty(mediaUrl)) {
                return null;
            }
            if (cacheStatus == null) {
                // The default is stored back in the builder, so later builds reuse the same
                // CacheStatus instance.
                cacheStatus = new CacheStatus(CacheStatus.Status.STREAMING);
            }
            return new VastMediaModel(mediaUrl, videoClickThroughUrl, cacheStatus);
        }

        @NonNull
        public Builder setCacheStatus(@NonNull CacheStatus cacheStatus) {
            this.cacheStatus = cacheStatus;
            return this;
        }

        @NonNull
        public Builder setMediaUrl(@NonNull String mediaUrl) {
            this.mediaUrl = mediaUrl;
            return this;
        }

        @NonNull
        public Builder setVideoClickThroughUrl(@NonNull String videoClickThroughUrl) {
            this.videoClickThroughUrl = videoClickThroughUrl;
            return this;
        }


    }

}
