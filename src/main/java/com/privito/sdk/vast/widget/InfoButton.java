/*
 * Image button that stays hidden until it gets a non-empty info URL, and then reports that URL to
 * an InfoListener on click. The URL and the listener can be set in either order. Each setter
 * rebuilds the click handler from both stored values, and a handler is attached only when both are
 * present.
 */
package com.privito.sdk.vast.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageButton;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.privito.sdk.vast.R;

public class InfoButton extends AppCompatImageButton {
    @Nullable
    private String infoUrl;
    @Nullable
    private InfoListener listener;

    public InfoButton(@NonNull Context context) {
        super(context);
        setImageDrawable(context.getResources()
                .getDrawable(R.drawable.amp_vast_ic_error_outline_24dp));
        setScaleType(ImageView.ScaleType.CENTER_CROP);
        setPadding(0, 0, 0, 0);
        setBackgroundColor(Color.TRANSPARENT);
        setVisibility(GONE);
        setId(R.id.amp_vast_info);
    }

    public void setInfoUrl(@Nullable String infoUrl) {
        this.infoUrl = infoUrl;
        // TextUtils.isEmpty treats null and "" the same way. An empty URL leaves visibility as it
        // was, so a button that is already shown stays shown.
        if (!TextUtils.isEmpty(this.infoUrl)) {
            setVisibility(VISIBLE);
        }
        // Re-applies the stored listener so the click handler picks up the new URL.
        setListener(listener);
    }

    public void setListener(@Nullable InfoListener listener) {
        this.listener = listener;
        if (!TextUtils.isEmpty(infoUrl) && this.listener != null) {
            setOnClickListener(new InfoUrlClickListener(infoUrl, this.listener));
        } else {
            setOnClickListener(null);
        }
    }

    interface InfoListener {
        void onInfoClicked(@NonNull String infoUrl);
    }

    /**
     * Holds the URL captured when the handler was built. A later setInfoUrl replaces the whole
     * handler rather than changing this one.
     */
    private static class InfoUrlClickListener implements View.OnClickListener {
        @NonNull
        private final String url;
        @NonNull
        private final InfoListener listener;

        private InfoUrlClickListener(@NonNull String url,
                                     @NonNull InfoListener listener) {
            this.url = url;
            this.listener = listener;
        }

        @Override
        public void onClick(View view) {
            listener.onInfoClicked(url);
        }
    }
}
