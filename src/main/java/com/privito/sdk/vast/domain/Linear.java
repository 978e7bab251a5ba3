/*
 * Models a linear video creative: its playable media files, tracking events, optional skip offset,
 * click data, icons, and an optional InLine that supplies companions. Its Builder is filled from a
 * Linear XML element or from an existing Linear through toBuilder, or extended with merge. It
 * yields a Linear only when at least one media file survives. The finished object hands itself to
 * MediaFiles.filter so the kept media files can refer back to it. Its pick methods delegate
 * companion choice to the InLine and icon choice to an optional picker.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class Linear extends BaseCreative implements CreativeContainer {
    @NonNull
    final List<MediaFile> mediaFiles;
    @NonNull
    final List<TrackingEntry> trackingEvents;
    @Nullable
    final Restriction offset;
    @Nullable
    final VideoClicks videoClicks;
    @NonNull
    final List<Icon> icons;
    @Nullable
    final InLine companions;

    Linear(final @Nullable String id,
           final @Nullable String adId,
           final @Nullable Integer sequence,
           final @Nullable Restriction offset,
           final @NonNull List<MediaFile> mediaFiles,
           final @NonNull List<TrackingEntry> trackingEvents,
           final @Nullable VideoClicks videoClicks,
           final @NonNull List<Icon> icons,
           final @Nullable InLine companions) {
        super(id, sequence, adId);

        this.offset = offset;
        this.companions = companions;
        this.trackingEvents = Collections.unmodifiableList(trackingEvents);
        this.videoClicks = videoClicks;
        this.icons = Collections.unmodifiableList(icons);
        // mediaFiles is assigned last because this is passed to MediaFiles.filter while still
        // under construction. At that point every other field is already set, but mediaFiles is
        // still null.
        this.mediaFiles = Collections.unmodifiableList(MediaFiles.filter(mediaFiles, this));
    }

    @Nullable
    public Companion pickCompanion(final @Nullable Companion.Picker picker) {
        // No InLine means no companion, whatever the picker.
        return companions != null ? companions.pickCompanion(picker) : null;
    }

    public Icon pickIcon(final @Nullable Icon.Picker picker) {
        Icon icon = null;
        // Null when there are no icons; without a picker the first icon is chosen.
        if (!icons.isEmpty()) {
            if (picker != null) {
                icon = picker.pick(icons);
            } else {
                icon = icons.get(0);
            }
        }
        return icon;
    }

    @NonNull
    @Override
    public List<MediaFile> getMediaFiles() {
        return mediaFiles;
    }

    @NonNull
    @Override
    public List<Companion> getCompanions() {
        // Attached companions are not listed with the creative itself.
        return Collections.emptyList();
    }

    //region Builder
    @NonNull
    Builder toBuilder() {
        return new Builder(this);
    }

    static class Builder extends BaseCreative.Builder<Builder, Linear> {
        @Nullable
        private final Restriction.OffsetBuilder offsetBuilder;
        @Nullable
        private MediaFiles.Builder mediaFilesBuilder;
        @Nullable
        private TrackingHolder.TrackingEventsBuilder trackingBuilder;
        @Nullable
        private VideoClicks.VideoClicksBuilder videoClicksBuilder;
        @Nullable
        private Icons.Builder iconsBuilder;
        @Nullable
        private InLine companions;

        /**
         * Every part is copied back into its own builder except companions, which stays null until
         * setCompanions is called; resolveCreatives makes that call to reattach an InLine.
         */
        private Builder(final @NonNull Linear creative) {
            super(creative);
            offsetBuilder = creative.offset == null ? null : creative.offset.toBuilder();
            mediaFilesBuilder = new MediaFiles.Builder(creative.mediaFiles);
            trackingBuilder = new TrackingHolder.TrackingEventsBuilder(creative.trackingEvents);
            videoClicksBuilder = creative.videoClicks == null ? null : creative.videoClicks.toBuilder();
            iconsBuilder = new Icons.Builder(creative.icons);
        }

        Builder(final @NonNull XmlPullParser element) throws IOException, XmlPullParserException {
            // An offset builder is made even when skipoffset is absent, and its toOffset then
            // gives null. A child element that appears twice replaces the builder read earlier,
            // and unknown children are skipped so the loop ends on the Linear end tag.
            element.require(XmlPullParser.START_TAG, null, "Linear");
            offsetBuilder = new Restriction.OffsetBuilder(element.getAttributeValue(null, "skipoffset"));
            while (element.next() != XmlPullParser.END_TAG) {
                if (element.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                final String nodeName = element.getName();
                if ("MediaFiles".equalsIgnoreCase(nodeName)) {
                    mediaFilesBuilder = new MediaFiles.Builder(element);
                } else if ("TrackingEvents".equalsIgnoreCase(nodeName)) {
                    trackingBuilder = new TrackingHolder.TrackingEventsBuilder(element);
                } else if ("VideoClicks".equalsIgnoreCase(nodeName)) {
                    videoClicksBuilder = new VideoClicks.VideoClicksBuilder(element);
                } else if ("Icons".equalsIgnoreCase(nodeName)) {
                    iconsBuilder = new Icons.Builder(element);
                } else {
                    XmlUtils.skip(element);
                }
            }
        }

        @Override
        @NonNull
        Builder self() {
            return this;
        }

        @NonNull
        Builder merge(final @NonNull LinearCreative creative) {
            // Tracking events and icons from the other creative are appended after the ones held
            // here. Its click data is merged into a click builder, which is created if missing.
            if (!creative.trackingEvents.isEmpty()) {
                if (trackingBuilder == null) {
                    trackingBuilder = new TrackingHolder.TrackingEventsBuilder();
                }
                for (TrackingEntry event : creative.trackingEvents) {
                    trackingBuilder.addTracking(event.toBuilder());
                }
            }

            if (videoClicksBuilder == null) {
                videoClicksBuilder = new VideoClicks.VideoClicksBuilder();
            }
            videoClicksBuilder.mergeFrom(creative.videoClicks);

            if (!creative.icons.isEmpty()) {
                if (iconsBuilder == null) {
                    iconsBuilder = new Icons.Builder(Collections.<Icon>emptyList());
                }
                for(Icon icon : creative.icons){
                    iconsBuilder.addIcon(icon.toBuilder());
                }
            }

            return this;
        }

        @NonNull
        Builder setCompanions(final @Nullable InLine companions) {
            // Passing null detaches companions, so pickCompanion on the result gives null.
            this.companions = companions;
            return this;
        }

        @Nullable
        protected Linear buildLinear(final @Nullable String id, final @Nullable Integer sequence,
                                     final @Nullable String adId) {
            // Returns null when no media files were read or none built. Tracking and icons fall
            // back to new builders, while offset and clicks stay null when absent.
            final List<MediaFile> mediaFiles = mediaFilesBuilder == null ? null : mediaFilesBuilder.build();
            Linear linear = null;
            if (mediaFiles != null && !mediaFiles.isEmpty()) {
                if (trackingBuilder == null) {
                    trackingBuilder = new TrackingHolder.TrackingEventsBuilder();
                }
                if (iconsBuilder == null) {
                    iconsBuilder = new Icons.Builder();
                }
                linear = new Linear(
                        id,
                        adId,
                        sequence,
                        offsetBuilder == null ? null : offsetBuilder.toOffset(),
                        mediaFiles,
                        trackingBuilder.build(),
                        videoClicksBuilder == null ? null : videoClicksBuilder.build(),
                        iconsBuilder.build(),
                        companions
                );
            }
            return linear;
        }

        @Override
        @Nullable
        protected Linear createCreative(final @Nullable String id, final @Nullable Integer sequence,
                                           final @Nullable String adId) {
            // Every Linear made through the shared base builder goes through buildLinear, so a
            // missing media file makes the whole creative null.
            return buildLinear(id, sequence, adId);
        }
    }
    //endregion
}
