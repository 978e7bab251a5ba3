/*
 * Overlay with play/pause at the bottom left, close at the bottom right and info at the bottom
 * centre. The buttons are sized once from the screen's shorter side, not from the space the layout
 * receives. closeEnabled is shared state: setCloseEnabled applies it at once, and showControls
 * uses it to decide whether close reappears. scheduleAutoHide hides the controls after three
 * seconds through a main-thread handler shared by all instances.
 */
package com.privito.sdk.vast.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

public class VastPlaybackOverlay extends RelativeLayout {
    @NonNull
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    @NonNull
    private final PlayPauseButton playPauseButton;
    @NonNull
    private final CloseButton closeButton;
    @NonNull
    private final InfoButton infoButton;
    @Nullable
    private Runnable hideTask;
    private boolean closeEnabled = true;

    public VastPlaybackOverlay(@NonNull Context context) {
        super(context);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Example: a 1080x1920 screen gives minSize 1080, so 108 px of side padding and 162 px
        // square buttons.
        int minSize = Math.min(metrics.widthPixels, metrics.heightPixels);
        int horizontalPadding = (int) (minSize * 0.1);
        int buttonSize = (int) (minSize * 0.15);

        playPauseButton = new PlayPauseButton(context);
        addView(
                playPauseButton,
                new LayoutParamsBuilder().setWidth(buttonSize).setHeight(buttonSize)
                        .addRule(ALIGN_PARENT_LEFT).addRule(ALIGN_PARENT_BOTTOM).build()
        );

        closeButton = new CloseButton(context);
        addView(
                closeButton,
                new LayoutParamsBuilder().setWidth(buttonSize).setHeight(buttonSize)
                        .addRule(ALIGN_PARENT_RIGHT).addRule(ALIGN_PARENT_BOTTOM).build()
        );

        infoButton = new InfoButton(context);
        addView(
                infoButton,
                new LayoutParamsBuilder().setWidth(buttonSize).setHeight(buttonSize)
                        .addRule(CENTER_HORIZONTAL).addRule(ALIGN_PARENT_BOTTOM).build()
        );

        // Left and right padding only, which moves the two side buttons inward by a tenth of the
        // shorter screen side.
        setPadding(horizontalPadding, 0, horizontalPadding, 0);
    }

    /**
     * Only the icon changes here; the listener's playbackClicked handles the click itself.
     */
    public void play() {
        playPauseButton.showPlayIcon();
    }

    public void pause() {
        playPauseButton.showPauseIcon();
    }

    void showControls() {
        playPauseButton.setVisibility(VISIBLE);
        // The info button is made visible whether or not a URL is set, and without one it has no
        // click handler.
        infoButton.setVisibility(VISIBLE);
        closeButton.setVisibility(closeEnabled ? VISIBLE : GONE);
    }

    /**
     * GONE rather than INVISIBLE; showControls shows the close button again only while close is
     * enabled.
     */
    void hideControls() {
        playPauseButton.setVisibility(GONE);
        infoButton.setVisibility(GONE);
        closeButton.setVisibility(GONE);
    }

    /**
     * Any pending hide is removed before a new one is posted, so repeated calls restart the timer.
     * Callbacks are removed by their runnable, so one overlay never cancels another overlay's
     * task.
     */
    void scheduleAutoHide() {
        cancelAutoHide();
        hideTask = new Runnable() {
            @Override
            public void run() {
                hideControls();
            }
        };
        mainHandler.postDelayed(hideTask, 3000L);
    }

    void cancelAutoHide() {
        if (hideTask != null) {
            mainHandler.removeCallbacks(hideTask);
            hideTask = null;
        }
    }

    public void setCloseEnabled(boolean closeEnabled) {
        this.closeEnabled = closeEnabled;
        // The change takes effect immediately, even while the other controls are hidden.
        closeButton.setVisibility(closeEnabled ? VISIBLE : GONE);
    }

    public void setInfoUrl(String infoUrl) {
        infoButton.setInfoUrl(infoUrl);
    }

    /**
     * Null detaches all three buttons. Play/pause and close get direct OnClickListeners. Info goes
     * through InfoButton.setListener, so its clicks are wired only once a non-empty URL is also
     * set.
     */
    public void setListener(@Nullable OverlayListener listener) {
        if (listener != null) {
            playPauseButton.setOnClickListener(new PlaybackClickListener(listener));
            closeButton.setOnClickListener(new CloseClickListener(listener));
            infoButton.setListener(new InfoListenerAdapter(listener));
        } else {
            playPauseButton.setOnClickListener(null);
            closeButton.setOnClickListener(null);
            infoButton.setListener(null);
        }
    }

    public interface OverlayListener {

        void closeClicked();

        void infoClicked(@NonNull String infoUrl);

        void playbackClicked();
    }

    private static class PlaybackClickListener implements OnClickListener {
        @NonNull
        private final OverlayListener listener;

        private PlaybackClickListener(@NonNull OverlayListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View view) {
            listener.playbackClicked();
        }
    }

    private static class CloseClickListener implements OnClickListener {
        @NonNull
        private final OverlayListener listener;

        private CloseClickListener(@NonNull OverlayListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View view) {
            listener.closeClicked();
        }
    }

    /**
     * Passes through the URL that InfoButton captured when it built its click handler.
     */
    private static class InfoListenerAdapter implements InfoButton.InfoListener {
        @NonNull
        private final OverlayListener listener;

        private InfoListenerAdapter(@NonNull OverlayListener listener) {
            this.listener = listener;
        }

        @Override
        public void onInfoClicked(@NonNull String infoUrl) {
            listener.infoClicked(infoUrl);
        }
    }
}
