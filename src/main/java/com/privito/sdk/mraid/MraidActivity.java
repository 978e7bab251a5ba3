/*
 * Runs an MRAID interstitial full screen: an MRAIDView in interstitial mode with a 40dp close
 * button at the top end. It reports to its MRAIDBroadcastReceiver by the events id from its
 * intent. SHOW is sent when the creative's page loads, CLICK when it opens a browser link, and
 * HIDE once when the activity finishes. onDestroy frees the view and closes the WebViewPopup.
 */
package com.privito.sdk.mraid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.privito.sdk.vast.widget.CloseButton;

/**
 * Shows an MRAID interstitial full screen with a close control. It tells the
 * {@link MRAIDBroadcastReceiver} when the creative is shown, when it is clicked and when the
 * activity finishes (close control, mraid.close or back).
 */
public class MraidActivity extends Activity implements MRAIDViewListener, MRAIDNativeFeatureListener {

    private static final String EXTRA_HTML = "html";
    private static final String EXTRA_EVENTS_ID = "eventsId";

    private MRAIDView mraidView;
    /**
     * Makes sure HIDE is sent only once, even when the close button, mraid.close and back all lead
     * to finish.
     */
    private boolean hidden;

    /**
     * @param eventsId the {@link MRAIDBroadcastReceiver#getId()} that hears this activity's events
     */
    @NonNull
    public static Intent buildIntent(@NonNull Context context, @NonNull String html, @Nullable String eventsId) {
        // A null eventsId is allowed; the activity then runs, but no receiver hears its events.
        return new Intent(context, MraidActivity.class).putExtra(EXTRA_HTML, html).putExtra(EXTRA_EVENTS_ID, eventsId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final FrameLayout layout = new FrameLayout(this);
        // The true flag makes the creative's mraid.getPlacementType report "interstitial".
        mraidView = new MRAIDView(this, null, getIntent().getStringExtra(EXTRA_HTML), this, this, true);
        layout.addView(mraidView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        final CloseButton closeButton = new CloseButton(this);
        // The button's 40dp are converted to pixels for the current screen density.
        final int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                getResources().getDisplayMetrics());
        // Added after the MRAIDView, so the button draws above the creative in the FrameLayout.
        layout.addView(closeButton, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mraidView.onResume();
    }

    @Override
    protected void onPause() {
        // The WebView is paused before the framework pause, mirroring onResume, which resumes it
        // after the framework.
        mraidView.onPause();
        super.onPause();
    }

    @Override
    public void finish() {
        // HIDE is sent before super.finish, so the receiver hears it while the activity still
        // exists.
        if (!hidden) {
            hidden = true;
            send(MRAIDBroadcastReceiver.HIDE);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Destroying the view sets its destroyed flag, so creative callbacks still queued after
        // this are ignored.
        mraidView.destroy();
        WebViewPopup.close();
        super.onDestroy();
    }

    private void send(@NonNull String message) {
        MRAIDBroadcastReceiver.send(this, getIntent().getStringExtra(EXTRA_EVENTS_ID), message);
    }

    @Override
    public void mraidViewLoaded(MRAIDView mraidView) {
        send(MRAIDBroadcastReceiver.SHOW);
    }

    /**
     * The creative already fills the screen, so expand needs no action.
     */
    @Override
    public void mraidViewExpand(MRAIDView mraidView) {
    }

    @Override
    public void mraidViewClose(MRAIDView mraidView) {
        finish();
    }

    @Override
    public boolean mraidViewResize(MRAIDView mraidView, int width, int height, int offsetX, int offsetY) {
        // Resize is declined with false, and the interstitial stays full screen.
        return false;
    }

    @Override
    public void mraidNativeFeatureOpenBrowser(String url) {
        // A link the creative follows is shown in the popup, and only the browser case counts as a
        // click.
        WebViewPopup.show(this, url, null, null);
        send(MRAIDBroadcastReceiver.CLICK);
    }

    /**
     * Calls, calendar events, video, pictures and SMS have empty handlers here, so they send no
     * CLICK.
     */
    @Override
    public void mraidNativeFeatureCallTel(String url) {
    }

    @Override
    public void mraidNativeFeatureCreateCalendarEvent(String eventJSON) {
    }

    @Override
    public void mraidNativeFeaturePlayVideo(String url) {
    }

    @Override
    public void mraidNativeFeatureStorePicture(String url) {
    }

    @Override
    public void mraidNativeFeatureSendSms(String url) {
    }
}
