package com.privito.sdk.vast.widget;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

/**
 * Texture view that plays one video through a MediaPlayerWrapper. A player is created only once
 * the view's surface is available; it must be driven from the main thread.
 */
public class PlayerTextureView extends ScalableTextureView implements MediaPlayerWrapper.PlaybackListener {

    public interface PlayerEventListener {
        void onMediaPlayerCreated(@NonNull MediaPlayerWrapper mediaPlayer);

        void onVideoPrepare();

        void onVideoPrepared();

        void onVideoStarted();

        void onPlaybackCompleted();

        void onError();
    }

    /**
     * Null until setVideoUri finds a surface, and again after release.
     */
    @Nullable
    MediaPlayerWrapper mediaPlayer;
    @Nullable
    private PlayerEventListener listener;
    /**
     * True from onVideoPrepared until release, which setVideoUri also calls.
     */
    private boolean prepared;
    /**
     * Set only by an error that arrives before preparation completes. Cleared by setVideoUri.
     */
    private boolean prepareFailed;
    private boolean detachedByFullscreen;

    public PlayerTextureView(@NonNull Context context) {
        super(context);
    }

    public void setListener(@Nullable PlayerEventListener listener) {
        this.listener = listener;
    }

    /**
     * Without a surface nothing happens; the caller tries again once the surface is available.
     */
    public void setVideoUri(@NonNull Uri uri) throws IOException {
        if (!isAvailable()) {
            return;
        }
        // Releases any earlier player first, so at most one wrapper exists and the old one's
        // callbacks are detached.
        release();
        prepareFailed = false;
        final MediaPlayerWrapper player = new MediaPlayerWrapper();
        mediaPlayer = player;
        // The listener is told about the new player before the data source is set and preparation
        // starts. This lets it attach to the player before any events arrive.
        player.setListener(this);
        if (listener != null) listener.onMediaPlayerCreated(player);
        player.setSurfaceTexture(getSurfaceTexture());
        player.setDataSource(getContext(), uri);
        if (listener != null) listener.onVideoPrepare();
        // Preparation runs asynchronously. onVideoPrepared or onError arrives later through this
        // view's listener methods.
        player.prepareAsync();
    }

    /**
     * Plays again from the start.
     */
    public void start() {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
        }
    }

    public void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    /**
     * Returns true when a paused player started playing again.
     */
    public boolean resume() {
        // isPaused is true only with a non-null player, so the call below cannot hit null.
        if (isPaused()) {
            mediaPlayer.start();
            return true;
        }
        return false;
    }

    public void mute() {
        if (mediaPlayer != null) {
            // Volume runs from 0 to 1 per channel, so this is silence and the next method restores
            // full volume.
            mediaPlayer.setVolume(0, 0);
        }
    }

    public void unmute() {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(1, 1);
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public boolean isPaused() {
        return mediaPlayer != null && mediaPlayer.getState() == MediaPlayerWrapper.PlayerState.PAUSED;
    }

    public boolean isReady() {
        return mediaPlayer != null && prepared;
    }

    public boolean isPrepareFailed() {
        return prepareFailed;
    }

    public int getDuration() {
        return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
    }

    public void hide() {
        setVisibility(GONE);
    }

    /**
     * The listeners are removed before release so the released player reports nothing back.
     * Calling this again with no player only resets prepared.
     */
    public void release() {
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.setListener(null);
            mediaPlayer.clearListeners();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Marks the next detach as a move into or out of fullscreen, which keeps the player.
     */
    public void setDetachedByFullscreen(boolean detachedByFullscreen) {
        this.detachedByFullscreen = detachedByFullscreen;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The flag covers a single detach and is then reset. Any other detach releases the player.
        if (detachedByFullscreen) {
            detachedByFullscreen = false;
        } else {
            release();
        }
    }

    // region MediaPlayerWrapper.PlaybackListener
    @Override
    public void onVideoPrepared() {
        prepared = true;
        // The wrapper starts playback as soon as it is prepared.
        if (listener != null) {
            listener.onVideoPrepared();
            listener.onVideoStarted();
        }
    }

    @Override
    public void onPlaybackCompleted() {
        if (listener != null) listener.onPlaybackCompleted();
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        // Both sizes are stored before the transform is recomputed, because updateTextureViewSize
        // needs both.
        setContentWidth(width);
        setContentHeight(height);
        updateTextureViewSize();
    }

    @Override
    public void onBufferingUpdate(int percent) {
        // Do nothing
    }

    @Override
    public void onError(int what, int extra) {
        // Errors after preparation reach the listener but leave prepareFailed unchanged.
        if (!prepared) {
            prepareFailed = true;
        }
        if (listener != null) listener.onError();
    }

    @Override
    public void onInfo(int what) {
        // Do nothing
    }
    // endregion
}
