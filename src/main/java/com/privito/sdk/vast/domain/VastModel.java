/*
 * Holds the final, parcelable result made from a parsed Vast: an optional media model, tracking
 * events, an optional companion ad, and an optional icon. Processor.prepare builds it. It picks a
 * media file, sets the cache status from the file's delivery type, and gathers tracking events
 * from the linear creative, the icon, and the companion. Each event is tagged with a numeric type
 * code. prepare returns null when there is neither a non-empty media URL nor a companion. Builder
 * copies a model so its media part can be edited through a Setter callback. The parcel form writes
 * and reads the four parts in a fixed order.
 */
package com.privito.sdk.vast.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.privito.sdk.vast.util.ParcelUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Keep
public class VastModel implements Parcelable {

    @NonNull
    public static final Parcelable.Creator<VastModel> CREATOR = new ModelCreator();

    @Nullable
    public final VastMediaModel mediaModel;

    @NonNull
    public final List<TrackingEvent> trackings;

    @Nullable
    public final CompanionAd companionAdModel;

    @Nullable
    public final IconModel iconModel;

    @VisibleForTesting
    VastModel(@Nullable VastMediaModel mediaModel,
              @NonNull List<TrackingEvent> trackings,
              @Nullable CompanionAd companionAdModel,
              @Nullable IconModel iconModel) {
        this.mediaModel = mediaModel;
        // The list is wrapped, not copied, so a builder made from this model shares the same
        // read-only list.
        this.trackings = Collections.unmodifiableList(trackings);
        this.companionAdModel = companionAdModel;
        this.iconModel = iconModel;
    }

    /**
     * The read order mirrors writeToParcel. Each nullable part goes through ParcelUtils, and
     * VastMediaModel's creator may itself return null.
     */
    private VastModel(@NonNull Parcel source) {
        mediaModel = ParcelUtils.readParcelable(source, VastMediaModel.CREATOR);
        trackings = Collections.unmodifiableList(source.createTypedArrayList(TrackingEvent.CREATOR));
        companionAdModel = ParcelUtils.readParcelable(source, CompanionAd.CREATOR);
        iconModel = ParcelUtils.readParcelable(source, IconModel.CREATOR);
    }

    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean hasCompanionAd(){
        return companionAdModel != null;
    }

    public boolean hasVideo(){
        return mediaModel != null;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        ParcelUtils.writeParcelable(dest, flags, this.mediaModel);
        // Trackings sit between the media model and the companion, matching the Parcel
        // constructor.
        dest.writeTypedList(this.trackings);
        ParcelUtils.writeParcelable(dest, flags, this.companionAdModel);
        ParcelUtils.writeParcelable(dest, flags, this.iconModel);
    }

    @Keep
    public static final class Processor {

        private Processor() {
        }

        @Nullable
        public static VastModel prepare(@NonNull Vast vast, @Nullable MediaFiles.Picker mediaPicker,
                                        @Nullable Icon.Picker iconPicker, @Nullable Companion.Picker companionPicker) {
            // The media file is picked first; whether one is found decides where the icon and the
            // companion come from.
            final MediaFile mediaFile = vast.pickMediaFile(mediaPicker);
            final List<TrackingEvent> trackingList = new ArrayList<TrackingEvent>();
            final VastMediaModel mediaModel;

            if (mediaFile != null) {
                // STREAMING delivery gives a STREAMING status, and any other delivery gives
                // IS_LOADING, which makes isVastEventSubscriberRequired return true.
                final CacheStatus cacheStatus = mediaFile.delivery == MediaFile.DeliveryType.STREAMING ?
                        new CacheStatus(CacheStatus.Status.STREAMING) :
                        new CacheStatus(CacheStatus.Status.IS_LOADING);
                mediaModel = new VastMediaModel(mediaFile, cacheStatus);

                if (mediaFile.linearCreative != null) {
                    if (mediaFile.linearCreative.companions != null) {
                        // Among the events built here, only the companion error event is created
                        // with true as its last argument.
                        if (mediaFile.linearCreative.companions.error != null) {
                            trackingList.add(new TrackingEvent(
                                    1, mediaFile.linearCreative.companions.error.url, null, true));
                        }
                        for (Impression impression : mediaFile.linearCreative.companions.impressions) {
                            trackingList.add(new TrackingEvent(
                                    2, impression.url, null, false));
                        }
                    }
                    if (mediaFile.linearCreative.videoClicks != null) {
                        for (Tracking tracking : mediaFile.linearCreative.videoClicks.clickTrackings) {
                            trackingList.add(new TrackingEvent(
                                    3, tracking.url, null, false));
                        }
                    }
                    if (!mediaFile.linearCreative.trackingEvents.isEmpty()) {
                        for (TrackingEntry tracking : mediaFile.linearCreative.trackingEvents) {
                            // Raw entries are converted by TrackingEvent.fromRaw rather than given
                            // a fixed code.
                            trackingList.add(TrackingEvent.fromRaw(tracking));
                        }
                    }
                }
            } else {
                mediaModel = null;
            }

            // Icons come only from the media file, so without a media file there is never an icon.
            final Icon icon = mediaFile == null ? null : mediaFile.pickIcon(iconPicker);
            final IconModel iconModel = icon == null ? null : new IconModel(icon);
            // With a media file, its own companions are used. Without one, the choice falls back
            // to the companions of all unsequenced ads.
            final Companion companion = mediaFile == null ? vast.pickCompanion(companionPicker) :
                    mediaFile.pickCompanion(companionPicker);
            final CompanionAd companionAdModel = companion == null ? null : new CompanionAd(companion);

            // Events are appended in this order: companion error and impressions, video clicks,
            // linear tracking, icon views, icon clicks, companion views, companion clicks.
            if (iconModel != null) {
                for (String impression : iconModel.viewTrackingUrls) {
                    trackingList.add(new TrackingEvent(
                            4, impression, null, false));
                }

                for (String click : iconModel.iconClickTrackingUrls) {
                    trackingList.add(new TrackingEvent(
                            5, click, null, false));
                }
            }

            if (companionAdModel != null) {
                for (String view : companionAdModel.trackingUrls) {
                    trackingList.add(new TrackingEvent(
                            19, view, null, false));
                }

                for (String url : companionAdModel.clickTrackingUrls) {
                    trackingList.add(new TrackingEvent(
                            6, url, null, false));
                }
            }

            // A companion alone is enough. A media file with an empty URL and no companion gives
            // null, even though a media model was built for it.
            return !TextUtils.isEmpty(mediaFile == null ? null : mediaFile.url) || companionAdModel != null ?
                    new VastModel(mediaModel, trackingList, companionAdModel, iconModel) : null;
        }

    }

    /**
     * The callback receives the current builder and returns the builder to keep, which may be a
     * different instance.
     */
    public interface Setter<T> {
        T set(@NonNull T builder);
    }

    public static class Builder {
        @Nullable
        private VastMediaModel.Builder mediaModelBuilder;
        @Nullable
        private List<TrackingEvent> trackings;
        @Nullable
        private IconModel iconModel;
        @Nullable
        private CompanionAd companionAdModel;

        public Builder() {
        }

        /**
         * The icon, the companion, and the read-only trackings list are shared with the source
         * model; only the media part gets its own builder.
         */
        Builder(@NonNull VastModel model) {
            if (model.mediaModel != null) {
                mediaModelBuilder = model.mediaModel.newBuilder();
            }
            trackings = model.trackings;
            iconModel = model.iconModel;
            companionAdModel = model.companionAdModel;
        }

        @Nullable
        public VastModel build() {
            // trackings stays null only for a builder made with the no-argument constructor, so
            // such a builder always builds null. A media builder that returns null yields a model
            // without video.
            return trackings != null ?
                    new VastModel(mediaModelBuilder != null ? mediaModelBuilder.build() : null,
                            trackings, companionAdModel, iconModel) : null;
        }

        @NonNull
        public Builder setVastMediaModel(@NonNull Setter<VastMediaModel.Builder> setter) {
            // A fresh media builder is created on first use; whatever the setter returns then
            // replaces it.
            if (mediaModelBuilder == null) {
                mediaModelBuilder = new VastMediaModel.Builder();
            }
            mediaModelBuilder = setter.set(mediaModelBuilder);
            return this;
        }

    }

    private static class ModelCreator implements Parcelable.Creator<VastModel> {
        @Override
        @NonNull
        public VastModel createFromParcel(@NonNull Parcel source) {
            return new VastModel(source);
        }

        @Override
        @NonNull
        public VastModel[] newArray(int size) {
            return new VastModel[size];
        }
    }

}
