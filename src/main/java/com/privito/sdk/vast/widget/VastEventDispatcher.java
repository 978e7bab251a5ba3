/*
 * Turns playback moments into tracking requests. Callers report start, completion, errors, closes
 * and clicks, and a main-thread task that re-posts itself reads the player's position for quartile
 * and progress events. Each report finds every tracking event of the VastModel with the matching
 * id and passes it to fire. fire builds the URL with the error code, playhead and media URL and
 * requests it on a new thread. setVast must come first, because every report is dropped while vast
 * is null. setMediaPlayer supplies the playhead, which is 0 without a player.
 */
package com.privito.sdk.vast.widget;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.vast.domain.TrackingEvent;
import com.privito.sdk.vast.domain.TrackingUrlBuilder;
import com.privito.sdk.vast.domain.VastModel;
import com.privito.sdk.vast.util.UrlUtils;
import com.privito.sdk.vast.util.VASTLog;

import java.io.IOException;
import java.io.InputStream;

/**
 * Fires the tracking URLs of a VastModel by event id, each non-repeatable one at most once; each
 * request runs on its own thread, and progress is polled on the main thread.
 */
public class VastEventDispatcher {
    /**
     * Event ids, matched against TrackingEvent.eventId when searching vast.trackings.
     */
    private static final int ERROR = 1;
    private static final int IMPRESSION = 2;
    private static final int CLICK = 3;
    private static final int ICON_CLICK = 5;
    private static final int CREATIVE_VIEW = 7;
    private static final int START = 8;
    private static final int FIRST_QUARTILE = 9;
    private static final int MIDPOINT = 10;
    private static final int THIRD_QUARTILE = 11;
    private static final int COMPLETE = 12;
    private static final int CLOSE = 15;
    private static final int CLOSE_LINEAR = 16;
    private static final int PROGRESS = 17;
    /**
     * VAST error code for a media file that could not be played.
     */
    private static final int ERROR_CODE_MEDIA = 405;
    /**
     * Time between progress checks. With a 10,000 ms video, a quartile is noticed at most 250 ms
     * after it is passed.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    @NonNull
    private final Handler handler = new Handler(Looper.getMainLooper());
    @Nullable
    private MediaPlayerWrapper mediaPlayer;
    @Nullable
    private VastModel vast;

    /**
     * Re-posts itself after each check, so one post keeps polling until stopProgressTracking
     * removes it.
     */
    @NonNull
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            trackProgress();
            handler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    public VastEventDispatcher() {
    }

    void setMediaPlayer(@Nullable MediaPlayerWrapper mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    public void setVast(@NonNull VastModel vast) {
        this.vast = vast;
    }

    /**
     * Reports impression, creative view and start in that order, all at the same playhead.
     */
    void trackStart() {
        track(IMPRESSION, null);
        track(CREATIVE_VIEW, null);
        track(START, null);
    }

    void startProgressTracking() {
        // Removing any pending run before posting keeps a single polling chain, even when start is
        // called twice.
        handler.removeCallbacks(progressTask);
        handler.post(progressTask);
    }

    void stopProgressTracking() {
        handler.removeCallbacks(progressTask);
    }

    void trackComplete() {
        track(COMPLETE, null);
    }

    void trackError() {
        track(ERROR, ERROR_CODE_MEDIA);
    }

    void trackClose() {
        track(CLOSE, null);
    }

    void trackCloseLinear() {
        track(CLOSE_LINEAR, null);
    }

    public void trackClick() {
        track(CLICK, null);
    }

    public void trackIconClick() {
        track(ICON_CLICK, null);
    }

    /**
     * Stops polling before dropping the player, so no queued check can read a released player.
     */
    void release() {
        stopProgressTracking();
        mediaPlayer = null;
    }

    private void trackProgress() {
        final MediaPlayerWrapper player = mediaPlayer;
        // A missing player counts as duration 0. That returns early, the same as a player not yet
        // prepared.
        final int duration = player == null ? 0 : player.getDuration();
        if (vast == null || duration <= 0) {
            return;
        }
        final int position = player.getCurrentPosition();
        // Integer division sets the thresholds: for a 10,000 ms video they are 2500, 5000 and 7500
        // ms. Every tick past a threshold calls track again, and fire's isReady check decides
        // whether the URL is sent again.
        if (position >= duration / 4) track(FIRST_QUARTILE, null);
        if (position >= duration / 2) track(MIDPOINT, null);
        if (position >= duration * 3 / 4) track(THIRD_QUARTILE, null);
        for (TrackingEvent event : vast.trackings) {
            // Progress events are filtered by their own isAllowed test against duration and
            // position, not by the quartile thresholds.
            if (event.eventId == PROGRESS && event.isAllowed(duration, position)) {
                fire(event, null, position);
            }
        }
    }

    private void track(int eventId, @Nullable Integer errorCode) {
        if (vast == null) {
            return;
        }
        // The playhead is read once, so every event of one report carries the same position.
        final int position = mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
        for (TrackingEvent event : vast.trackings) {
            if (event.eventId == eventId) {
                fire(event, errorCode, position);
            }
        }
    }

    /**
     * Only reached from track and trackProgress after both have checked that vast is not null, so
     * the later vast.mediaModel read does not need its own check.
     */
    private void fire(@NonNull TrackingEvent event, @Nullable Integer errorCode, int position) {
        if (event.isReady()) {
            return;
        }
        // Set before the request starts, so a second report of the same event during the request
        // sees it at once.
        event.fired = true;
        final String url = TrackingUrlBuilder.create(event.url)
                .setErrorCode(errorCode)
                .setContentPlayhead(position)
                .setAssetUri(vast.mediaModel == null ? null : vast.mediaModel.mediaUrl)
                .build();
        // Each request runs on its own thread and is not retried. The response body is not read,
        // and a failed request is only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final InputStream in = UrlUtils.openStream(url);
                    in.close();
                } catch (IOException e) {
                    VASTLog.d("Failed to hit tracking endpoint <" + url + ">");
                }
            }
        }).start();
    }
}
