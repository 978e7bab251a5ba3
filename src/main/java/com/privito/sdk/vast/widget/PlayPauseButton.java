/*
 * Image button that loads a play and a pause drawable once and switches between them when asked.
 * It has no click handling of its own, so owners attach an OnClickListener to it directly.
 */
package com.privito.sdk.vast.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageButton;
import android.widget.ImageView;

import com.privito.sdk.vast.R;

public class PlayPauseButton extends AppCompatImageButton {
    /**
     * Field initializers run after super(context) returns, so getResources already works here.
     * Both drawables are loaded once per button and reused on every switch.
     */
    @Nullable
    private final Drawable pauseDrawable =
            getResources().getDrawable(R.drawable.amp_vast_ic_pause_circle_outline_24dp);
    @Nullable
    private final Drawable playDrawable =
            getResources().getDrawable(R.drawable.amp_vast_ic_play_circle_outline_24dp);

    public PlayPauseButton(@NonNull Context context) {
        super(context);
        setEnabled(true);
        setPadding(0, 0, 0, 0);
        setScaleType(ImageView.ScaleType.CENTER_CROP);
        setBackgroundColor(Color.TRANSPARENT);
        // A new button shows the pause icon.
        setImageDrawable(pauseDrawable);
        setId(R.id.amp_vast_play_pause);
    }

    public void showPlayIcon() {
        setImageDrawable(playDrawable);
    }

    public void showPauseIcon() {
        setImageDrawable(pauseDrawable);
    }
}
