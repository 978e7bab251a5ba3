/*
 * Turns local broadcasts that carry a "message" string extra into VASTPlayerListener calls, one
 * callback per message, with ERROR_VIDEO_PLAYBACK as the code for a failed video. On
 * "video_closed" it unregisters itself from LocalBroadcastManager, so it handles no further
 * messages after the close.
 */
package com.privito.sdk.vast;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.privito.sdk.vast.util.VASTLog;

/**
 * Forwards player broadcast messages to a {@link VASTPlayer.VASTPlayerListener}.
 */
@SuppressLint("Registered")
public class VastPlayerEventReceiver extends BroadcastReceiver {

    /**
     * May be null. Each case still runs its other steps, so a null listener does not stop the
     * receiver from unregistering on close.
     */
    @Nullable
    private final VASTPlayer.VASTPlayerListener listener;

    public VastPlayerEventReceiver(@Nullable VASTPlayer.VASTPlayerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        // Every broadcast must carry this extra, because switching on a null String throws
        // NullPointerException.
        String message = intent.getStringExtra("message");
        switch (message) {
            case "video_showed":
                if (listener != null) {
                    listener.vastShow();
                }
                break;

            case "video_failed":
                if (listener != null) {
                    listener.vastError(VASTPlayer.ERROR_VIDEO_PLAYBACK);
                }
                break;

            case "video_completed":
                if (listener != null) {
                    listener.vastComplete();
                }
                break;

            case "video_closed":
                if (listener != null) {
                    listener.vastClose();
                }
                // Undoes the registration made in the VASTPlayer constructor, after the listener
                // has been told of the close.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                break;

            case "video_clicked":
                if (listener != null) {
                    listener.vastClick();
                }
                break;

            default:
                VASTLog.d("Unknown message [" + message + "]");
                break;
        }
    }
}
