/*
 * Shows a VAST ad full screen. onCreate reads the model and skip flag from the intent built by
 * createIntent, stacks a control overlay over the video view in a FrameLayout, and hands the model
 * to the view. Callbacks from the view and the overlay update the started, completed, pausedByUser
 * and closed flags, send broadcasts and track clicks through the event dispatcher. Leaving goes
 * through close or onDestroy, which share sendClosed, so the closed message goes out at most once.
 */
package com.privito.sdk.vast.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.privito.sdk.vast.R;
import com.privito.sdk.vast.VASTPlayer;
import com.privito.sdk.vast.domain.CacheStatus;
import com.privito.sdk.vast.domain.VastMediaModel;
import com.privito.sdk.vast.domain.VastModel;
import com.privito.sdk.vast.util.VASTLog;
import com.privito.sdk.vast.widget.NativeVastView;
import com.privito.sdk.vast.widget.VastEventDispatcher;
import com.privito.sdk.vast.widget.VastPlaybackOverlay;

/**
 * Full-screen player for a VastModel. It reports by local broadcasts on VAST_PLAYER_EVENTS, which
 * every registered VASTPlayer receives:
 * "video_showed", "video_clicked", "video_completed", "video_failed" and, once, "video_closed".
 */
public class VASTActivity extends Activity implements NativeVastView.Listener,
        VastPlaybackOverlay.OverlayListener {

    /**
     * Intent extra keys shared by createIntent and onCreate.
     */
    @NonNull
    private static final String EXTRA_MODEL = "vast_model";
    @NonNull
    private static final String EXTRA_SKIPPABLE = "vast_skippable";

    /**
     * Stays null when onCreate finds no model, which is why every later use checks it.
     */
    @Nullable
    private NativeVastView vastView;
    @Nullable
    private VastPlaybackOverlay overlay;
    @NonNull
    private final VastEventDispatcher eventDispatcher = new VastEventDispatcher();
    @Nullable
    private VastModel model;
    /**
     * From the intent; lets back and close work before the video has completed.
     */
    private boolean skippable;
    /**
     * Guards video_showed so it is sent on the first start only.
     */
    private boolean started;
    /**
     * Set on the first completion; after that back and close always work.
     */
    private boolean completed;
    /**
     * True while the user has paused with the overlay button, so onResume does not restart
     * playback behind their back.
     */
    private boolean pausedByUser;
    /**
     * Set by sendClosed so video_closed goes out once across close and onDestroy.
     */
    private boolean closed;

    @NonNull
    public static Intent createIntent(@NonNull Context context, @NonNull VastModel vastModel, boolean skippable) {
        return new Intent(context, VASTActivity.class)
                .putExtra(EXTRA_MODEL, vastModel)
                .putExtra(EXTRA_SKIPPABLE, skippable);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        skippable = intent.getBooleanExtra(EXTRA_SKIPPABLE, false);
        // A missing model is reported as video_failed and the activity finishes before any view is
        // created, so vastView and overlay stay null.
        model = streamed((VastModel) intent.getParcelableExtra(EXTRA_MODEL));
        if (model == null) {
            send("video_failed");
            close();
            return;
        }
        // The dispatcher needs the model before any click is tracked.
        eventDispatcher.setVast(model);

        final FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(getResources().getColor(R.color.amp_vast_fullscreen_background));
        vastView = new NativeVastView(this);
        vastView.setListener(this);
        root.addView(vastView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        overlay = new VastPlaybackOverlay(this);
        // Without a video there is nothing to wait for, so the ad can always be closed.
        overlay.setCloseEnabled(skippable || !model.hasVideo());
        if (model.iconModel != null) {
            overlay.setInfoUrl(model.iconModel.iconClickThroughUrl);
        }
        overlay.setListener(this);
        // The overlay covers the whole video, so taps on it are routed to onClick as taps on the
        // video.
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VASTActivity.this.onClick();
            }
        });
        root.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // Playback setup starts only once both views are in the layout and their listeners are
        // set.
        vastView.setVast(model);
    }

    /**
     * Nothing caches progressive media on this path, so it is streamed from its URL.
     */
    @Nullable
    private static VastModel streamed(@Nullable VastModel model) {
        // Only media still in IS_LOADING is rewritten; a null model, a model without media, or
        // media already LOADED, STREAMING or ERROR passes through as is.
        if (model == null || model.mediaModel == null
                || model.mediaModel.cacheStatus.status != CacheStatus.Status.IS_LOADING) {
            return model;
        }
        // The media builder gets a new cache status, so IS_LOADING becomes STREAMING with no path.
        return model.newBuilder().setVastMediaModel(new VastModel.Setter<VastMediaModel.Builder>() {
            @Override
            public VastMediaModel.Builder set(@NonNull VastMediaModel.Builder builder) {
                return builder.setCacheStatus(new CacheStatus(CacheStatus.Status.STREAMING));
            }
        }).build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A video the user paused stays paused when the activity returns to the foreground.
        if (vastView != null && !pausedByUser) {
            vastView.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (vastView != null) {
            vastView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Covers finishes not started by close, such as the system ending the activity; the closed
        // flag keeps the broadcast to one.
        sendClosed();
        if (vastView != null) {
            vastView.destroy();
            vastView.clear();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // An ad that may not be skipped can only be left once its video has completed.
        if (skippable || completed || model == null || !model.hasVideo()) {
            close();
        }
    }

    // region NativeVastView.Listener
    @Override
    public void onStarted() {
        // Only the first call sends video_showed; every call still unmutes and updates the button.
        if (!started) {
            started = true;
            send("video_showed");
        }
        if (vastView != null) {
            // The inline player starts muted; a full-screen ad plays with sound.
            vastView.onMuteClicked(false);
        }
        if (overlay != null) {
            // The button shows the action it offers: pause while playing.
            overlay.pause();
        }
    }

    @Override
    public void onCompleted() {
        // Only the first completion sends video_completed; every call enables close and sets the
        // button to play.
        if (!completed) {
            completed = true;
            send("video_completed");
        }
        if (overlay != null) {
            // Even an ad that may not be skipped can be closed once its video has ended.
            overlay.setCloseEnabled(true);
            overlay.play();
        }
    }

    @Override
    public void onError() {
        // Any playback error ends the ad: video_failed, then video_closed from close.
        send("video_failed");
        close();
    }

    /**
     * A tap on the video opens its click-through.
     */
    @Override
    public void onClick() {
        // No model, no media or an empty click-through URL makes the tap do nothing: no tracking,
        // no broadcast.
        final String url = model == null || model.mediaModel == null ? null : model.mediaModel.videoClickThroughUrl;
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Tracking and the broadcast happen before the browser opens, while this activity is still
        // in front.
        eventDispatcher.trackClick();
        send("video_clicked");
        open(url);
    }
    // endregion

    // region VastPlaybackOverlay.OverlayListener
    @Override
    public void closeClicked() {
        close();
    }

    @Override
    public void infoClicked(@NonNull String infoUrl) {
        // The icon click is tracked before the info URL opens.
        eventDispatcher.trackIconClick();
        open(infoUrl);
    }

    @Override
    public void playbackClicked() {
        if (vastView == null || overlay == null) {
            return;
        }
        // Each tap flips the state: the first pauses and shows play, the next resumes and shows
        // pause.
        pausedByUser = !pausedByUser;
        if (pausedByUser) {
            vastView.onPause();
            overlay.play();
        } else {
            vastView.onResume();
            overlay.pause();
        }
    }
    // endregion

    private void open(@NonNull String url) {
        try {
            // No NEW_TASK flag is needed because this is an activity context; when no app handles
            // the URL, the failure is only logged.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            VASTLog.e("No activity to open <" + url + ">", e);
        }
    }

    private void close() {
        // video_closed goes out before finish, so receivers hear it even though onDestroy runs
        // later.
        sendClosed();
        finish();
    }

    /**
     * The player stops listening after "video_closed", so it is sent once.
     */
    private void sendClosed() {
        if (!closed) {
            closed = true;
            send("video_closed");
        }
    }

    private void send(@NonNull String message) {
        // sendBroadcastSync runs the registered receivers before it returns, so each message is
        // handled before the next step here.
        LocalBroadcastManager.getInstance(this)
                .sendBroadcastSync(new Intent(VASTPlayer.VAST_PLAYER_EVENTS).putExtra("message", message));
    }
}
