/*
 * Bottom control bar with a centred mute button, replay on its left and fullscreen on its right.
 * Each measure pass recomputes button size and spacing from the space offered, and keeps every
 * square button between 48 and 96 dp. Clicks from all three buttons reach one VastControlsListener
 * through small adapters. The bar can hide itself after three seconds through a main-thread
 * handler that all instances share.
 */
package com.privito.sdk.vast.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageButton;
import android.widget.RelativeLayout;

public class VastControlsView extends RelativeLayout {
    /**
     * Bound to the main looper, so auto-hide runs on the UI thread. Callbacks are removed by their
     * runnable, so one instance never cancels another instance's task.
     */
    @NonNull
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    @NonNull
    private final MuteButton muteButton;
    @NonNull
    private final ReplayButton replayButton;
    @NonNull
    private final FullscreenButton fullscreenButton;
    @Nullable
    private Runnable hideTask;

    public VastControlsView(@NonNull Context context) {
        super(context);
        muteButton = new MuteButton(context);
        // The bar starts muted, and no listener is notified.
        muteButton.mute();
        // Added without layout params, so RelativeLayout assigns its default LayoutParams.
        // layoutButton relies on that when it casts getLayoutParams.
        addView(muteButton);

        replayButton = new ReplayButton(context);
        addView(replayButton);

        fullscreenButton = new FullscreenButton(context);
        addView(fullscreenButton);
    }

    // A sixth of the given size in dp, kept between 48 and 96 dp.
    private int computeButtonSize(int size) {
        // Density is truncated to an int of at least 1, so a 0.75, 1.5 or 2.625 screen is treated
        // as 1, 1 or 2.
        int scaledDensity = Math.max(1, (int) getResources().getDisplayMetrics().density);
        // Example: a size of 1080 at density 3.0 gives 1080/6 = 180, then 180/3 = 60 dp, which is
        // in range, so the method returns 60*3 = 180 px.
        int newSize = size / 6 / scaledDensity;

        if (newSize < 48) {
            newSize = 48;
        } else if (newSize > 96) {
            newSize = 96;
        }

        return newSize * scaledDensity;
    }

    /**
     * Makes the button a size-by-size square, anchors it with the given rule and to the parent's
     * bottom, and splits the leftover width into side margins. Example: width 900 and size 144
     * leave (900-432)/3 = 156, so each button gets 78 px on both sides. If the buttons fill the
     * width, the margins are left as they were.
     */
    private void layoutButton(int width, @NonNull AppCompatImageButton button,
                              int size, int rule, int anchor) {
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) button.getLayoutParams();
        layoutParams.height = size;
        layoutParams.width = size;
        layoutParams.addRule(rule, anchor);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

        int margin = (width - size * 3) / 3;
        if (margin > 0) {
            layoutParams.setMargins(margin / 2, 0, margin / 2, 0);
        }
        button.setLayoutParams(layoutParams);
    }

    /**
     * Uses the same truncated density as computeButtonSize, so these 48 and 96 dp bounds match
     * that clamp.
     */
    private void setLimitSizes(@NonNull AppCompatImageButton button) {
        int densityScale = Math.max(1, (int) getResources().getDisplayMetrics().density);
        button.setMaxWidth(96 * densityScale);
        button.setMaxHeight(96 * densityScale);
        button.setMinimumHeight(48 * densityScale);
        button.setMinimumWidth(48 * densityScale);
    }

    void show() {
        setVisibility(VISIBLE);
    }

    void hide() {
        // INVISIBLE keeps the bar's space, so the surrounding layout does not shift.
        setVisibility(INVISIBLE);
    }

    void showReplay() {
        // The whole bar is shown too, because a child of an invisible parent is not drawn.
        show();
        replayButton.setVisibility(VISIBLE);
    }

    void hideReplay() {
        replayButton.setVisibility(INVISIBLE);
    }

    void mute() {
        muteButton.mute();
    }

    void unmute() {
        muteButton.unmute();
    }

    public void showFullscreenIcon() {
        fullscreenButton.showEnterFullscreenIcon();
    }

    public void showExitFullscreenIcon() {
        fullscreenButton.showExitFullscreenIcon();
    }

    /**
     * Cancels any pending hide first, so calling this again restarts the three-second timer
     * instead of queueing several hides.
     */
    void scheduleAutoHide() {
        cancelAutoHide();
        hideTask = new Runnable() {
            @Override
            public void run() {
                hide();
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

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The smaller offered dimension drives the size, so a wide, short bar gets buttons sized
        // to its height.
        int newButtonSize = computeButtonSize(Math.min(width, MeasureSpec.getSize(heightMeasureSpec)));
        setLimitSizes(muteButton);
        setLimitSizes(fullscreenButton);
        setLimitSizes(replayButton);

        // Mute is centred first, and the other two are anchored to mute's id.
        layoutButton(width, muteButton, newButtonSize, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        layoutButton(width, fullscreenButton, newButtonSize, RelativeLayout.RIGHT_OF, muteButton.getId());
        layoutButton(width, replayButton, newButtonSize, RelativeLayout.LEFT_OF, muteButton.getId());

        setMeasuredDimension(width, MeasureSpec.getSize(heightMeasureSpec));
        // Runs after the params are updated, so the children are measured at the new size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    void setListener(@Nullable VastControlsListener listener) {
        if (listener != null) {
            muteButton.setListener(new MuteListenerAdapter(listener));
            fullscreenButton.setListener(new FullscreenListenerAdapter(listener));
            replayButton.setListener(new ReplayListenerAdapter(listener));
        } else {
            muteButton.setListener(null);
            fullscreenButton.setListener(null);
            replayButton.setListener(null);
        }
    }

    interface VastControlsListener {

        /**
         * enabled is true when the click muted playback and false when it unmuted it.
         */
        void onMuteClicked(boolean enabled);

        void onReplayClicked();

        void onFullscreenClicked();
    }

    private static class ReplayListenerAdapter implements ReplayButton.ReplayListener {
        @NonNull
        private final VastControlsListener listener;

        private ReplayListenerAdapter(@NonNull VastControlsListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReplayButtonClicked() {
            listener.onReplayClicked();
        }
    }

    private static class FullscreenListenerAdapter implements FullscreenButton.FullscreenListener {
        @NonNull
        private final VastControlsListener listener;

        private FullscreenListenerAdapter(@NonNull VastControlsListener listener) {
            this.listener = listener;
        }

        @Override
        public void onFullscreenButtonClicked() {
            listener.onFullscreenClicked();
        }
    }

    private static class MuteListenerAdapter implements MuteButton.MuteListener {
        @NonNull
        private final VastControlsListener listener;

        private MuteListenerAdapter(@NonNull VastControlsListener listener) {
            this.listener = listener;
        }

        @Override
        public void onMuted() {
            listener.onMuteClicked(true);
        }

        @Override
        public void onUnmuted() {
            listener.onMuteClicked(false);
        }
    }
}
