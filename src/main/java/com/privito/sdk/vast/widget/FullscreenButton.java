/*
 * Image button that switches between an enter-fullscreen and an exit-fullscreen icon when asked,
 * and forwards clicks to a FullscreenListener. A click never changes the icon. The owner calls
 * showEnterFullscreenIcon or showExitFullscreenIcon after it handles onFullscreenButtonClicked.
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

public class FullscreenButton extends AppCompatImageButton {
    public FullscreenButton(@NonNull Context context) {
        super(context);
        // A new button starts with the enter icon.
        showEnterFullscreenIcon();
        setEnabled(true);
        setPadding(0, 0, 0, 0);
        setScaleType(ImageView.ScaleType.CENTER_CROP);
        setBackgroundColor(Color.TRANSPARENT);
        setId(R.id.amp_vast_fullscreen);
    }

    public void showEnterFullscreenIcon() {
        setImageDrawable(getResources().getDrawable(R.drawable.amp_vast_ic_fullscreen_24dp));
    }

    public void showExitFullscreenIcon() {
        setImageDrawable(getResources().getDrawable(R.drawable.amp_vast_ic_fullscreen_exit_24dp));
    }

    /**
     * A null listener removes the click listener rather than wrapping null, so clicks then do
     * nothing.
     */
    public void setListener(@Nullable FullscreenListener listener) {
        setOnClickListener(listener == null ? null : new FullscreenClickListener(listener));
    }

    interface FullscreenListener {

        void onFullscreenButtonClicked();
    }

    /**
     * Static nested class, so it holds a reference to the listener only and not to the button.
     */
    private static class FullscreenClickListener implements View.OnClickListener {
        @NonNull
        private final FullscreenListener listener;

        public FullscreenClickListener(@NonNull FullscreenListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(@NonNull final View view) {
            listener.onFullscreenButtonClicked();
        }
    }
}
