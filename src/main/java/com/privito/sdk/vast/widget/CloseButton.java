/*
 * Builds a borderless, transparent image button that shows a close icon. Padding is removed and
 * the icon uses centre-crop scaling, so it fills whatever square size the parent gives it.
 */
package com.privito.sdk.vast.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageButton;
import android.widget.ImageView;

import com.privito.sdk.vast.R;

public class CloseButton extends AppCompatImageButton {
    public CloseButton(@NonNull Context context) {
        super(context);
        setImageDrawable(context.getResources()
                .getDrawable(R.drawable.amp_vast_ic_highlight_off_24dp));
        setScaleType(ImageView.ScaleType.CENTER_CROP);
        setPadding(0, 0, 0, 0);
        setBackgroundColor(Color.TRANSPARENT);
        setId(R.id.amp_vast_close);
    }
}
