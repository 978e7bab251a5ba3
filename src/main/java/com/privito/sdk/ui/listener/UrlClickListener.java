package com.privito.sdk.ui.listener;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.View;

import com.privito.sdk.logger.Logger;

/**
 * Opens a fixed URL in the app that handles it when the view is clicked.
 */
public class UrlClickListener implements View.OnClickListener {

    @NonNull
    private final String url;

    public UrlClickListener(@NonNull String url) {
        this.url = url;
    }

    @Override
    public void onClick(View v) {
        // NEW_TASK because the view's context may not be an activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A URL that no installed app can handle raises ActivityNotFoundException. The click then
        // only logs, so a bad link never crashes the host screen.
        try {
            v.getContext().startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            Logger.error("Cannot open " + url);
        }
    }
}
