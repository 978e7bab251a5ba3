/*
 * Wraps an Android MediaPlayer, records its lifecycle in a PlayerState reference, and forwards the
 * player's events to an optional PlaybackListener. The constructor registers the wrapper as every
 * MediaPlayer callback, and every synchronized block locks on the state reference so a player call
 * and the state it records change together. The expected order is setDataSource, then
 * prepareAsync. When preparation finishes, onPrepared records PREPARED, posts onVideoPrepared to
 * the main-looper handler and starts playback itself. Every callback except onPrepared first
 * checks that it runs on the main thread, and release frees both the player and any Surface it
 * created.
 */
package com.privito.sdk.vast.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

class MediaPlayerWrapper implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnVideoSizeChangedListener {

	private static void ensureMainThread() {
		if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
			throw new RuntimeException("Method call should happen from the main thread");
		}
	}

	/**
	 * getDuration reads this state to decide whether the player may be asked for its duration.
	 */
	static enum PlayerState {
		IDLE,    	//  	:MediaPlayer called reset(); was just created using constructor
		INITIALIZED,//		:MediaPlayer called setDataSource();
		PREPARING,	//		:MediaPlayer called prepare();
		PREPARED,	//		:Successful prepare() is executed.
		STARTED,	//      :MediaPlayer called start(). Is now playing
		PAUSED,		//      :MediaPlayer called pause(). Is now pause
		STOPPED,	//      :MediaPlayer called stop()
		PLAYBACK_COMPLETED,	//MediaPlayer reached the end of content to play
		END,		//MediaPlayer was release()d
		ERROR		//Any Error on MediaPlayer
	}

	/**
	 * Also serves as the lock object for every synchronized block in this class.
	 */
	@NonNull
	private final AtomicReference<PlayerState> state = new AtomicReference<PlayerState>();
	@NonNull
	private final MediaPlayer mediaPlayer;
	/**
	 * Created from a SurfaceTexture and kept so that release() can free it.
	 */
	@Nullable
	private Surface surface;
	@Nullable
	private PlaybackListener listener;
	/**
	 * Bound to the main looper and used only to post onVideoPrepared.
	 */
	@NonNull
	private final Handler handler;

	MediaPlayerWrapper() {
		this(new MediaPlayer(), new Handler(Looper.getMainLooper()));
	}

	private MediaPlayerWrapper(@NonNull MediaPlayer mediaPlayer, @NonNull Handler handler) {
		this.mediaPlayer = mediaPlayer;
		this.handler = handler;
		// A new MediaPlayer starts idle, so the first setDataSource call needs no reset.
		state.set(PlayerState.IDLE);

		this.mediaPlayer.setOnVideoSizeChangedListener(this);
		this.mediaPlayer.setOnCompletionListener(this);
		this.mediaPlayer.setOnErrorListener(this);
		this.mediaPlayer.setOnBufferingUpdateListener(this);
		this.mediaPlayer.setOnInfoListener(this);
		this.mediaPlayer.setOnPreparedListener(this);

		this.mediaPlayer.setScreenOnWhilePlaying(true);
	}

	/**
	 * Holds the listener captured when onPrepared ran, so the posted call goes to that listener
	 * even if setListener replaces it before the post runs.
	 */
	private static class VideoPreparedTask implements Runnable {

		@NonNull
		private final PlaybackListener listener;

		private VideoPreparedTask(@NonNull PlaybackListener listener) {
			this.listener = listener;
		}

		@Override
		public void run() {
			listener.onVideoPrepared();
		}
	}

	public interface PlaybackListener {
		@MainThread
		void onVideoPrepared();

		@MainThread
		void onPlaybackCompleted();

		@MainThread
		void onVideoSizeChanged(int width, int height);

		@MainThread
		void onBufferingUpdate(int percent);

		@MainThread
		void onError(int what, int extra);

		@MainThread
		void onInfo(int what);
	}

	// Core methods

	public void prepareAsync() {
		synchronized (state) {
			// The state is not changed here; PREPARED is recorded only when onPrepared fires.
			mediaPlayer.prepareAsync();
		}
	}

	void setVolume(float leftVolume, float rightVolume) {
		mediaPlayer.setVolume(leftVolume, rightVolume);
	}

	public void seekTo(int msec) {
		synchronized (state) {
			mediaPlayer.seekTo(msec);
		}
	}

	void setDataSource(@NonNull Context context, @NonNull Uri videoUri) throws IOException {
		synchronized (state) {
			// MediaPlayer accepts a data source only when idle, so a reused player is reset first,
			// for example after PLAYBACK_COMPLETED. If setDataSource throws IOException,
			// INITIALIZED is not recorded.
			if (state.get() != PlayerState.IDLE)
				mediaPlayer.reset();
			mediaPlayer.setDataSource(context, videoUri);
			state.set(PlayerState.INITIALIZED);
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	void setSurfaceTexture(@Nullable SurfaceTexture surfaceTexture) {
		// A non-null texture is wrapped in a new Surface kept for release(); null detaches video
		// output.
		if (surfaceTexture != null) {
			surface = new Surface(surfaceTexture);
			mediaPlayer.setSurface(surface);
		} else {
			mediaPlayer.setSurface(null);
		}
	}

	void setSurfaceHolder(@Nullable SurfaceHolder surfaceHolder) {
		mediaPlayer.setDisplay(surfaceHolder);
	}

	void setSeekCompleteListener(@Nullable MediaPlayer.OnSeekCompleteListener listener) {
		mediaPlayer.setOnSeekCompleteListener(listener);
	}

	public void setListener(@Nullable PlaybackListener listener) {
		this.listener = listener;
	}

	public void start() {
		synchronized (state) {
			mediaPlayer.start();
			state.set(PlayerState.STARTED);
		}
	}

	void stop() {
		synchronized (state) {
			mediaPlayer.stop();
			state.set(PlayerState.STOPPED);
		}
	}

	public void pause() {
		synchronized (state) {
			mediaPlayer.pause();
			state.set(PlayerState.PAUSED);
		}
	}

	/**
	 * The player is released under the lock and the Surface after it; nulling the field makes a
	 * second release skip the Surface.
	 */
	public void release() {
		synchronized (state) {
			mediaPlayer.release();
			state.set(PlayerState.END);
		}
		if (surface != null) {
			surface.release();
			surface = null;
		}
	}

	void reset() {
		synchronized (state) {
			mediaPlayer.reset();
			state.set(PlayerState.IDLE);
		}
	}

	public boolean isPlaying() {
		// isPlaying throws IllegalStateException in some player states; those cases report false.
		try {
			return mediaPlayer.isPlaying();
		} catch (IllegalStateException ignored) {
		}
		return false;
	}

	public int getCurrentPosition() {
		try {
			return mediaPlayer.getCurrentPosition();
		} catch (Exception ignored) {
		}
		return 0;
	}

	public int getDuration() {
		synchronized (state) {
			// Only the listed states ask the player; IDLE, INITIALIZED, PREPARING and END return
			// 0. For example, before onPrepared the state is INITIALIZED, so the result is 0.
			switch (state.get()) {
				case ERROR:
				case PREPARED:
				case STARTED:
				case PAUSED:
				case STOPPED:
				case PLAYBACK_COMPLETED:
					// An exception falls out of the switch and also yields 0.
					try {
						return mediaPlayer.getDuration();
					} catch (Exception ignored) {
					}
			}
			return 0;
		}
	}

	// Clear methods

	void clearListeners() {
		// Detaches every player callback, including seek-complete, so no further events reach this
		// wrapper; the PlaybackListener field is left as it is.
		synchronized (state) {
			mediaPlayer.setOnVideoSizeChangedListener(null);
			mediaPlayer.setOnCompletionListener(null);
			mediaPlayer.setOnErrorListener(null);
			mediaPlayer.setOnBufferingUpdateListener(null);
			mediaPlayer.setOnInfoListener(null);
			mediaPlayer.setOnPreparedListener(null);
			mediaPlayer.setOnSeekCompleteListener(null);
		}
	}

	// Getters & Setters

	@NonNull
	PlayerState getState() {
		synchronized (state) {
			return state.get();
		}
	}

	// MediaPlayer listeners

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		ensureMainThread();
		if (listener != null) listener.onBufferingUpdate(percent);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		ensureMainThread();
		synchronized (state) {
			state.set(PlayerState.PLAYBACK_COMPLETED);
		}
		if (listener != null) listener.onPlaybackCompleted();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		ensureMainThread();
		synchronized (state) {
			state.set(PlayerState.ERROR);
		}

		// Only unknown and server-died errors reach the listener; other codes just record ERROR.
		if ((what == MediaPlayer.MEDIA_ERROR_UNKNOWN || what == MediaPlayer.MEDIA_ERROR_SERVER_DIED)) {
			if (listener != null) listener.onError(what, extra);
		}

		// Returning true marks the error as handled, so MediaPlayer does not follow it with
		// onCompletion.
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		ensureMainThread();

		if (listener != null) listener.onInfo(what);

		// Returning false leaves the info event unhandled and does not affect playback.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		state.set(PlayerState.PREPARED);

		// The post runs on a later main-looper pass, so when this callback runs on the main
		// thread, onVideoPrepared arrives after start() below has recorded STARTED.
		if (listener != null) handler.post(new VideoPreparedTask(listener));

		// Playback begins automatically once preparation completes.
		start();

	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		ensureMainThread();
		if (listener != null) listener.onVideoSizeChanged(width, height);
	}

}
