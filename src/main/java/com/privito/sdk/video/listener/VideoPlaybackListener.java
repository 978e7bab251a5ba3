package com.privito.sdk.video.listener;

/**
 * Playback events of an ad's video: shown when it starts, and completed.
 */
public interface VideoPlaybackListener {
    /**
     * Fired as the video starts; that is when the banner counts as shown.
     */
    void onBannerShown();

    void onVideoCompleted();
}
