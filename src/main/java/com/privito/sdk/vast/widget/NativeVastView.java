/*
 * Plays a VAST video ad inside a layout holding a texture-based player, a clickable overlay, a
 * bottom control bar and a loading indicator. setVast hands the model to an event dispatcher and
 * picks a source from the media cache status: a cached file, a stream URL, or a wait for a loading
 * event that later calls setVideoUri on the main thread. Player callbacks drive the indicator, the
 * controls and start, progress, complete and error tracking, and are forwarded to a Listener. A
 * visibility tracker made on preparation pauses and resumes playback, and fullscreen moves the
 * view into the window content and back.
 */
package com.privito.sdk.vast.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.privito.sdk.vast.EventManager;
import com.privito.sdk.vast.EventSubscriber;
import com.privito.sdk.vast.R;
import com.privito.sdk.vast.VastMediaLoadingEventSubscriber;
import com.privito.sdk.vast.domain.CacheStatus;
import com.privito.sdk.vast.domain.VastModel;
import com.privito.sdk.vast.widget.tracking.VastVisibilityOptions;
import com.privito.sdk.vast.widget.tracking.VastVisibilityTracker;

import java.io.File;
import java.io.IOException;

@RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class NativeVastView extends RelativeLayout implements TextureView.SurfaceTextureListener,
        PlayerTextureView.PlayerEventListener,
        VastControlsView.VastControlsListener,
        VastVisibilityTracker.VisibilityListener {

    // region Interfaces
    public interface Listener {
        void onStarted();

        void onCompleted();

        void onError();

        void onClick();
    }
    // endregion

    // region Constants and fields
    @NonNull
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    @NonNull
    private final PlayerTextureView videoView;
    @NonNull
    private final RelativeLayout overlayView;
    @NonNull
    private final VastControlsView controlsView;
    @NonNull
    private final ProgressIndicator loadingView;

    /**
     * Gets the VAST model in setVast and the player in onMediaPlayerCreated; every tracking call
     * in this class goes through it.
     */
    @NonNull
    private final VastEventDispatcher eventDispatcher;
    /**
     * Null until the first onVideoPrepared and again after clear; its listener is unset in
     * fullscreen and in onPause, so visibility changes neither pause nor resume playback then.
     */
    @Nullable
    private VastVisibilityTracker visibilityTracker;
    @Nullable
    private Listener listener;

    /**
     * originalWidth and originalHeight are copied from the layout params on entering fullscreen;
     * contentWidth and contentHeight are the video size stored in onVideoPrepared, 0 when unknown,
     * and feed resize.
     */
    protected int originalHeight;
    protected int originalWidth;
    protected int contentHeight;
    protected int contentWidth;

    /**
     * While true, onMeasure skips its 16:9 fitting. parentContainer is set on the first entry into
     * fullscreen only and is reused on every later exit.
     */
    private boolean fullscreen;
    private ViewGroup parentContainer;
    private ViewGroup.LayoutParams originalLayoutParams;

    /**
     * paused makes pauseVideo and resumeVideo act once per pause; wasPlaying records whether the
     * player was playing when pauseVideo ran, so resumeVideo restarts only a video that was
     * playing; started records that start tracking was sent.
     */
    private boolean wasPlaying;
    private boolean started;
    private boolean paused;
    @Nullable
    private Uri videoUri;
    /**
     * The surface that a player kept through a move into or out of fullscreen draws into, until
     * the view is attached again.
     */
    @Nullable
    private SurfaceTexture keptSurface;
    /**
     * Last state chosen on the mute control; exiting fullscreen restores it, because entering
     * fullscreen unmutes without changing it.
     */
    private boolean muted = true;
    // endregion

    public NativeVastView(final @NonNull Context context) {
        // Children are added in drawing order: video, transparent overlay that takes clicks,
        // controls along the bottom (invisible until shown), then the centred loading indicator on
        // top.
        super(context);
        setId(R.id.amp_vast_native_view);
        setPadding(0, 0, 0, 0);
        setBackgroundColor(Color.BLACK);

        videoView = new PlayerTextureView(context);
        videoView.setId(R.id.amp_vast_surface);
        videoView.setListener(this);
        videoView.setSurfaceTextureListener(this);
        addView(videoView, new LayoutParamsBuilder().setHeight(LayoutParams.MATCH_PARENT).setWidth(LayoutParams.MATCH_PARENT).build());

        overlayView = new RelativeLayout(context);
        overlayView.setId(R.id.amp_vast_overlay_view);
        overlayView.setBackgroundColor(Color.TRANSPARENT);
        addView(overlayView, new LayoutParamsBuilder().setHeight(LayoutParams.MATCH_PARENT).setWidth(LayoutParams.MATCH_PARENT).build());

        controlsView = new VastControlsView(context);
        controlsView.setListener(this);
        controlsView.setVisibility(View.INVISIBLE);
        addView(controlsView, new LayoutParamsBuilder().setWidth(LayoutParams.MATCH_PARENT).setHeight(LayoutParams.WRAP_CONTENT).addRule(ALIGN_PARENT_BOTTOM).build());

        loadingView = new ProgressIndicator(context);
        addView(loadingView, new LayoutParamsBuilder()
                .setWidth(LayoutParams.WRAP_CONTENT)
                .setHeight(LayoutParams.WRAP_CONTENT)
                .addRule(CENTER_IN_PARENT)
                .build());

        eventDispatcher = new VastEventDispatcher();
    }

    // region Update methods
    public void resize() {
        // An unknown content size gives no ratio: the fields start at 0, and onVideoPrepared also
        // stores 0 when the size is unknown.
        if (contentHeight <= 0 || contentWidth <= 0) {
            return;
        }

        final View parentView = (View) getParent();
        if (parentView == null) {
            return;
        }

        // Fits the content ratio inside the parent: a video wider than the parent fills its width,
        // otherwise its height. Example: 1920x1080 content (ratio 1.78) in a 1000x1000 parent
        // gives 1000x562.
        final float aspectRatio = (float) contentWidth / (float) contentHeight;
        final int parentW = parentView.getWidth();
        final int parentH = parentView.getHeight();
        final int targetW;
        final int targetH;
        if (aspectRatio > (float) parentW / (float) parentH) {
            targetW = parentW;
            targetH = (int) (((float) parentW) / aspectRatio);
        } else {
            targetW = (int) (((float) parentH) * aspectRatio);
            targetH = parentH;
        }

        final LayoutParams lp = (LayoutParams) videoView.getLayoutParams();
        // No new layout is requested when the computed size matches the current params.
        if (lp.width == targetW && lp.height == targetH) {
            return;
        }
        lp.width = targetW;
        lp.height = targetH;
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoView.setLayoutParams(lp);
        // The texture size is recomputed only after the new params and scale type are in place.
        videoView.setScaleType(ScalableTextureView.ScaleType.CENTER_CROP);
        videoView.updateTextureViewSize();
    }
    // endregion

    // region Listener methods
    public void setListener(@Nullable final NativeVastView.Listener listener) {
        this.listener = listener;
    }

    // region MediaPlayer listener methods
    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
        final Uri uri = videoUri;
        // A player kept through a fullscreen move gets back the surface it draws into, in place of
        // the new one.
        if (keptSurface != null) {
            videoView.setSurfaceTexture(keptSurface);
            keptSurface = null;
        }
        // A URI stored while no player exists is prepared now that a surface is available.
        if (uri != null && videoView.mediaPlayer == null) {
            setVideoUri(uri);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(final SurfaceTexture surface, final int width, final int height) {
        // Do nothing
    }

    @Override
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
        final Uri uri = videoUri;
        // A destroyed surface with no player retries preparation. A player is only kept through a
        // fullscreen move, so its surface is kept for it; otherwise the loss is reported as an
        // error.
        if (uri != null && videoView.mediaPlayer == null) {
            setVideoUri(uri);
        } else if (videoView.mediaPlayer != null) {
            keptSurface = surface;
        } else {
            final Listener listener = this.listener;
            if (listener != null) {
                listener.onError();
            }
        }
        // Returning false tells TextureView not to release the surface itself, which keeps
        // keptSurface usable by the player after the view is attached again.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(final SurfaceTexture surface) {
        // Do nothing
    }

    @Override
    public void onMediaPlayerCreated(@NonNull final MediaPlayerWrapper mediaPlayer) {
        eventDispatcher.setMediaPlayer(mediaPlayer);
    }

    @Override
    public void onVideoPrepare() {
        loadingView.show();
        // A paused player is resumed when preparation begins, and progress tracking restarts only
        // if resume reports success.
        if (videoView.isPaused() && videoView.resume()) {
            eventDispatcher.startProgressTracking();
        }
    }

    @Override
    public void onVideoPrepared() {
        loadingView.hide();
        controlsView.scheduleAutoHide();

        // A new tracker is made on each preparation; the previous one is detached first so only
        // one reports to this view.
        if (visibilityTracker != null) {
            visibilityTracker.detach();
        }
        visibilityTracker = new VastVisibilityTracker(this, VastVisibilityOptions.getVastVisibilityOptions().minVisiblePercent);
        visibilityTracker.setListener(this);

        // A null content size means unknown and is stored as 0, which makes resize return without
        // changing anything.
        contentHeight = videoView.getContentHeight() == null ? 0 : videoView.getContentHeight();
        contentWidth = videoView.getContentWidth() == null ? 0 : videoView.getContentWidth();

        videoView.updateTextureViewSize();
    }

    @Override
    public void onVideoStarted() {
        // Lets resumeVideo tell whether start tracking was already sent.
        started = true;
        eventDispatcher.trackStart();
        eventDispatcher.startProgressTracking();

        final Listener listener = this.listener;
        if (listener != null) {
            listener.onStarted();
        }
    }

    @Override
    public void onPlaybackCompleted() {
        eventDispatcher.stopProgressTracking();
        loadingView.hide();
        controlsView.showReplay();

        // When preparation had failed, the replay control still shows but neither complete
        // tracking nor onCompleted happens.
        if (!videoView.isPrepareFailed()) {
            eventDispatcher.trackComplete();

            final Listener listener = this.listener;
            if (listener != null) {
                listener.onCompleted();
            }
        }
    }

    @Override
    public void onError() {
        eventDispatcher.trackError();

        final Listener listener = this.listener;
        if (listener != null) {
            listener.onError();
        }
    }
    // endregion

    // region VastVisibilityTracker listener methods
    @Override
    public void onVisibilityChanged(@NonNull final View view, final boolean isVisible) {
        // Visibility maps straight to resume or pause; repeated calls in the same direction are
        // absorbed by the paused flag.
        if (isVisible) {
            resumeVideo();
        } else {
            pauseVideo();
        }
    }
    // endregion

    // region Controls listener methods
    @Override
    public void onReplayClicked() {
        // Restarts from the player's current state and resumes progress tracking, which
        // onPlaybackCompleted stopped.
        videoView.start();
        controlsView.scheduleAutoHide();
        controlsView.hideReplay();
        eventDispatcher.startProgressTracking();
    }

    @Override
    public void onMuteClicked(final boolean isMute) {
        if (isMute) {
            videoView.mute();
        } else {
            videoView.unmute();
        }
        // Stored so onExitFullscreen can restore this state after fullscreen forced sound on.
        muted = isMute;
    }

    @Override
    public void onFullscreenClicked() {
        // Entering: the view leaves its parent and is added to the window's content view at full
        // size; the player is marked as detached by fullscreen before removal, matching the
        // kept-surface handling in onSurfaceTextureDestroyed.
        if (!fullscreen) {
            fullscreen = true;
            final View decorView = getRootView().findViewById(android.R.id.content);
            final ViewParent parent = getParent();
            if (parent instanceof ViewGroup) {
                final ViewGroup parentView = (ViewGroup) parent;
                // Recorded only on the first entry, so later entries keep pointing at the original
                // container.
                if (parentContainer == null) {
                    parentContainer = parentView;
                }
                videoView.setDetachedByFullscreen(true);
                // Kept so exiting fullscreen can put back the original size.
                originalLayoutParams = getLayoutParams();
                originalWidth = originalLayoutParams.width;
                originalHeight = originalLayoutParams.height;
                parentContainer.removeView(this);
            }
            if (decorView instanceof ViewGroup) {
                setBackgroundColor(getResources().getColor(R.color.amp_vast_fullscreen_background));
                final ViewGroup.LayoutParams fullscreenLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                ((ViewGroup) decorView).addView(this, fullscreenLayoutParams);
                resize();
            }
            onEnterFullscreen();
        } else {
            fullscreen = false;
            final ViewParent parent = getParent();
            if (parent instanceof ViewGroup) {
                final ViewGroup parentView = (ViewGroup) parent;
                // Only return to the original container while it is still attached
                final boolean reattach;
                // If the original container has itself left the hierarchy, the view is removed
                // from the content view and not added anywhere.
                if (parentContainer != null && parentContainer.getParent() != null) {
                    reattach = true;
                    videoView.setDetachedByFullscreen(true);
                } else {
                    reattach = false;
                }
                setBackgroundColor(Color.TRANSPARENT);
                parentView.removeView(this);
                if (reattach) {
                    parentContainer.addView(this);
                    // Replaces the params addView assigned with the size saved on entry.
                    setLayoutParams(originalLayoutParams);
                }
            }
            onExitFullscreen();
        }
    }

    /**
     * Visibility changes are ignored while in fullscreen, and sound is turned on in both player
     * and controls while muted keeps the earlier choice.
     */
    private void onEnterFullscreen() {
        if (visibilityTracker != null) {
            visibilityTracker.setListener(null);
        }
        videoView.unmute();
        controlsView.unmute();
        controlsView.showExitFullscreenIcon();
    }

    /**
     * Applies the saved mute choice to both player and controls, then lets visibility changes
     * drive playback again.
     */
    private void onExitFullscreen() {
        if (muted) {
            videoView.mute();
            controlsView.mute();
        } else {
            videoView.unmute();
            controlsView.unmute();
        }
        controlsView.showFullscreenIcon();
        if (visibilityTracker != null) {
            visibilityTracker.setListener(this);
        }
    }
    // endregion

    // endregion

    // region Methods
    void pauseVideo() {
        if (!paused) {
            paused = true;

            // Only a ready player is queried; otherwise wasPlaying keeps its earlier value.
            // Progress tracking stops in either case.
            if (videoView.isReady()) {
                wasPlaying = videoView.isPlaying();
                if (wasPlaying) {
                    videoView.pause();
                }
            }

            eventDispatcher.stopProgressTracking();
        }
    }

    void resumeVideo() {
        // Covers a player that is playing while onVideoStarted has not run, so start tracking and
        // onStarted still happen once.
        if (!started && videoView.isPlaying()) {
            onVideoStarted();
        }

        if (paused) {
            paused = false;

            // A video that was already paused before pauseVideo ran stays paused.
            if (wasPlaying) {
                if (videoView.resume()) {
                    eventDispatcher.startProgressTracking();
                }
            }
        }
    }
    // endregion

    // region Private methods
    @NonNull
    private EventSubscriber createMediaLoadingSubscriber(@NonNull final String mediaUrl) {
        final VastMediaLoadingEventSubscriber subscriber = new VastMediaLoadingEventSubscriber(mediaUrl);
        subscriber.setListener(new VastMediaLoadingEventSubscriber.Listener() {
            @Override
            public void onLoaded(@NonNull final String mediaUrl, @NonNull final String path) {
                // The subscriber removes itself on its first result, success or error, so only one
                // result is handled; mainHandler moves the work to the main thread.
                EventManager.getInstance().unsubscribe(subscriber);
                // Results arrive on the EventManager thread; the player and views need the main one.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setVideoUri(Uri.fromFile(new File(path)));
                    }
                });
            }

            @Override
            public void onError(@NonNull final String mediaUrl, @Nullable final String path) {
                EventManager.getInstance().unsubscribe(subscriber);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        NativeVastView.this.onError();
                    }
                });
            }
        });
        return subscriber;
    }
    // endregion

    // region Visible for tests methods
    @VisibleForTesting
    void setVideoUri(@NonNull final Uri uri) {
        // videoUri is set before preparing so surface callbacks can prepare it again; on
        // IOException it is cleared, stopping those retries, and the error is reported. A newly
        // set video starts muted.
        try {
            videoUri = uri;
            videoView.setVideoUri(uri);
            videoView.mute();
        } catch (final IOException e) {
            videoUri = null;
            onError();
        }
    }

    @VisibleForTesting
    void applyMeasuredSize(final int width, final int height) {
        setMeasuredDimension(width, height);
    }
    // endregion

    // region Lifecycle methods
    public void setVast(@NonNull final VastModel vast) {
        // Cleared so a resume before the new video plays does not restart anything from earlier
        // playback.
        wasPlaying = false;

        eventDispatcher.setVast(vast);

        // Add onClick listener for overlay view
        overlayView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(@NonNull final View view) {
                // Controls appear only once a player exists on an available surface and reports a
                // positive duration.
                if (videoView.isAvailable() && videoView.mediaPlayer != null && videoView.getDuration() > 0) {
                    controlsView.show();
                    controlsView.scheduleAutoHide();
                }
            }
        });

        // A model without video hides the player and indicator and sets no source.
        if (!vast.hasVideo()) {
            videoView.hide();
            loadingView.hide();
            return;
        }

        if (vast.mediaModel == null) {
            return;
        }

        // Apply cache status
        final CacheStatus status = vast.mediaModel.cacheStatus;
        // LOADED plays the cached file and throws if its path is empty; IS_LOADING shows the
        // indicator and waits for the loading event; ERROR reports at once; STREAMING plays the
        // remote URL; other statuses do nothing.
        switch (status.status) {
            case LOADED: {
                // In this case a cache file must exist
                if (TextUtils.isEmpty(status.url)) {
                    throw new IllegalStateException("Cache url is empty for status LOADED");
                }
                final Uri uri = Uri.fromFile(new File(status.url));
                setVideoUri(uri);
                break;
            }
            case IS_LOADING:
                loadingView.show();
                // Subscribed to the loading event actions; the result arrives through the
                // subscriber's listener.
                final EventSubscriber subscriber = createMediaLoadingSubscriber(vast.mediaModel.mediaUrl);
                EventManager.getInstance().subscribe(subscriber, VastMediaLoadingEventSubscriber.getEventActions());
                break;
            case ERROR:
                eventDispatcher.trackError();

                final Listener listener = this.listener;
                if (listener != null) {
                    listener.onError();
                }
                break;
            case STREAMING:
                setVideoUri(Uri.parse(vast.mediaModel.mediaUrl));
                break;
            default:
                break;
        }
    }
    // endregion

    public void clear() {
        // Detaches and drops the tracker, releases the player and forgets the listener; clearing
        // videoUri stops later surface callbacks from preparing the video again.
        if (visibilityTracker != null) {
            visibilityTracker.detach();
        }
        visibilityTracker = null;

        videoView.release();
        // Nor does a surface lost after the release prepare the video again.
        videoUri = null;

        listener = null;
    }

    /**
     * Pixel threshold below which onMeasure leaves the layout params alone, so 1px rounding
     * changes do not rewrite them.
     */
    private static final int MIN_SIZE_DIFFERENCE = 2;
    /**
     * Close and closeLinear are sent and the dispatcher released only when preparation did not
     * fail; the tracker is detached in either case. The player itself is released by clear, not
     * here.
     */
    public void destroy() {
        if (!videoView.isPrepareFailed()) {
            eventDispatcher.trackClose();
            eventDispatcher.trackCloseLinear();
            eventDispatcher.release();
        }

        if (visibilityTracker != null) {
            visibilityTracker.detach();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Outside fullscreen the view sizes itself to 16:9 within the given width and height.
        if (!fullscreen) {
            final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            final int currentWidth = getMeasuredWidth();
            final int currentHeight = getMeasuredHeight();

            // EXACTLY keeps the spec width, AT_MOST takes the smaller of spec and last measured
            // width, and UNSPECIFIED uses the last measured width, which is 0 before the first
            // measure.
            switch (widthMode) {
                case MeasureSpec.EXACTLY:
                    // If exactly width so we can't change the width
                    break;
                case MeasureSpec.AT_MOST:
                    // If at most width we can try to minimize the width
                    width = Math.min(width, currentWidth);
                    break;
                case MeasureSpec.UNSPECIFIED:
                default:
                    // If unspecified width so we take the current measured width
                    width = currentWidth;
            }

            // Keep a 16:9 ratio within the available height
            final int fittedHeight = (int) (width * .5625f);

            // Example: width 800 gives fittedHeight 450; with 400 px available, width becomes 711
            // and height stays 400; with 600 available, height becomes 450.
            if (height < fittedHeight) {
                width = (int) (height * 1.7777777777777777777777777777778f);
            } else {
                height = fittedHeight;
            }

            // Layout params change only when either dimension moves by 2 px or more.
            if (Math.abs(height - currentHeight) >= MIN_SIZE_DIFFERENCE
                    || Math.abs(width - currentWidth) >= MIN_SIZE_DIFFERENCE) {
                getLayoutParams().width = width;
                getLayoutParams().height = height;
            }

            applyMeasuredSize(width, height);
        }

        // Runs in both modes and measures the children with the original specs.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void onPause() {
        // The listener is detached first so a visibility change cannot resume the video while the
        // host is paused; onResume attaches it again before resuming.
        if (visibilityTracker != null) {
            visibilityTracker.setListener(null);
        }

        pauseVideo();
    }

    public void onResume() {
        if (visibilityTracker != null) {
            visibilityTracker.setListener(this);
        }

        resumeVideo();
    }
}
