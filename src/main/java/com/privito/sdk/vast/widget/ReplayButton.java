/*
 * Image button that starts as GONE, taking no space, and forwards clicks to a ReplayListener. The
 * owner decides when to show it, and nothing here hides it again after a click.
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

public class ReplayButton extends AppCompatImageButton {
    public ReplayButton(@NonNull Context context) {
        super(context);
        setVisibility(GONE);
        setImageDrawable(context.getResources()
                .getDrawable(R.drawable.amp_vast_ic_replay_24dp));
        setScaleType(ImageView.ScaleType.CENTER_CROP);
        setPadding(0, 0, 0, 0);
        setBackgroundColor(Color.TRANSPARENT);
        setId(R.id.amp_vast_replay);
    }

    /**
     * Passing null removes the click listener, so clicks then do nothing.
     */
    public void setListener(@Nullable ReplayListener listener) {
        setOnClickListener(listener != null ? new ReplayClickListener(listener) : null);
    }

    interface ReplayListener {
        void onReplayButtonClicked();
    }

    /**
     * Static, so it keeps a reference to the listener only and not to the button.
     */
    private static class ReplayClickListener implements View.OnClickListener {
        @NonNull
        private final ReplayListener listener;

        private ReplayClickListener(
                @NonNull ReplayListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(@NonNull final View view) {
            listener.onReplayButtonClicked();
        }
    }
}
