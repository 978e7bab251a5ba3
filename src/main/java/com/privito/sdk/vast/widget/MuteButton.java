/*
 * Image button whose selected state stands for "muted". mute and unmute set that state without
 * calling any listener, so the owner can mirror the player's state. A user click flips the state
 * and notifies a MuteListener.
 */
package com.privito.sdk.vast.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageButton;
import android.view.View;
import android.widget.ImageView;

import com.privito.sdk.vast.R;

public class MuteButton extends AppCompatImageButton {
    public MuteButton(@NonNull Context context) {
        super(context);
        setImageDrawable(context.getResources()
                .getDrawable(R.drawable.amp_vast_selector_mute));
        // Selection starts false here; the owner chooses the starting state through mute or
        // unmute.
        setEnabled(true);
        setPadding(0, 0, 0, 0);
        setScaleType(ImageView.ScaleType.CENTER_CROP);
        setBackgroundColor(Color.TRANSPARENT);
        setId(R.id.amp_vast_mute);
    }

    public void mute() {
        setSelected(true);
    }

    public void unmute() {
        setSelected(false);
    }

    public void setListener(@Nullable MuteListener listener) {
        setOnClickListener(listener != null ? new MuteClickListener(listener) : null);
    }

    interface MuteListener {
        void onMuted();

        void onUnmuted();
    }

    private static class MuteClickListener implements View.OnClickListener {
        @NonNull
        private final MuteListener listener;

        private MuteClickListener(@NonNull MuteListener listener) {
            this.listener = listener;
        }

        /**
         * The listener is told about the change from the state before the click. A selected
         * (muted) button calls onUnmuted and then clears selection, and an unselected one calls
         * onMuted and then sets it. The callback therefore runs before the state changes.
         */
        @Override
        public void onClick(@NonNull View view) {
            if (view.isSelected()) {
                listener.onUnmuted();
                view.setSelected(false);
            } else {
                listener.onMuted();
                view.setSelected(true);
            }
        }
    }
}
