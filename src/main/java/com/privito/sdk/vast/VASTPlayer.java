/*
 * Loads a VAST XML document into a VastModel and shows it. prepareVastModel parses and prepares
 * the model on a new thread, then reports vastReady or vastError to the listener on the UI thread,
 * and play starts VASTActivity with the prepared model. The constructor also registers a
 * VastPlayerEventReceiver for local broadcasts with the VAST_PLAYER_EVENTS action, which passes
 * playback messages to the same listener. play needs a successful prepareVastModel first; without
 * a model it reports ERROR_VIDEO_OPEN_OR_READ.
 */
package com.privito.sdk.vast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.v4.content.LocalBroadcastManager;

import com.privito.sdk.vast.activity.VASTActivity;
import com.privito.sdk.vast.domain.CompanionAdPicker;
import com.privito.sdk.vast.domain.IconPicker;
import com.privito.sdk.vast.domain.MediaPicker;
import com.privito.sdk.vast.domain.Vast;
import com.privito.sdk.vast.domain.VastModel;
import com.privito.sdk.vast.domain.VastProcessException;
import com.privito.sdk.vast.domain.VastException;
import com.privito.sdk.vast.util.VASTLog;
import com.privito.sdk.vast.util.NetworkUtils;

import java.io.IOException;

public class VASTPlayer {

    /**
     * Codes given to vastError. This class raises NO_NETWORK, XML_OPEN_OR_READ, XML_PARSE,
     * SCHEMA_VALIDATION, POST_VALIDATION and VIDEO_OPEN_OR_READ, and VastPlayerEventReceiver
     * raises VIDEO_PLAYBACK.
     */
    public static final int ERROR_NONE = 0;
    public static final int ERROR_NO_NETWORK = 1;
    public static final int ERROR_XML_OPEN_OR_READ = 2;
    public static final int ERROR_XML_PARSE = 3;
    public static final int ERROR_SCHEMA_VALIDATION = 4;
    public static final int ERROR_POST_VALIDATION = 5;
    public static final int ERROR_EXCEEDED_WRAPPER_LIMIT = 6;
    public static final int ERROR_VIDEO_PLAYBACK = 7;
    public static final int ERROR_VIDEO_LOAD = 8;
    public static final int ERROR_VIDEO_OPEN_OR_READ = 9;

    /**
     * Broadcast action the constructor's receiver listens for; a sender must use this exact value
     * to reach the listener.
     */
    @NonNull
    public static final String VAST_PLAYER_EVENTS = "vast_player_events";

    @NonNull
    private final Context context;

    /**
     * Written by the loading thread and read by play. It stays null until a load succeeds.
     */
    @Nullable
    @VisibleForTesting
    VastModel vastModel;

    @Nullable
    private final VASTPlayerListener listener;

    private final boolean skippable;

    public VASTPlayer(@NonNull Context context, boolean skippable, @Nullable VASTPlayerListener listener) {
        this.context = context;
        this.listener = listener;
        this.skippable = skippable;
        // Each player registers a new receiver, which stays registered until it gets a
        // "video_closed" message and then unregisters itself.
        LocalBroadcastManager.getInstance(context).registerReceiver(new VastPlayerEventReceiver(this.listener),
                new IntentFilter(VAST_PLAYER_EVENTS));
    }

    /**
     * Posts to the UI thread because prepareVastModel calls this from its own thread. The cast
     * requires context to be an Activity whenever a listener is set.
     */
    @VisibleForTesting
    void notifyReady() {
        VASTLog.d("VASTPlayer", "sendReady");
        if (listener != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.vastReady();
                }
            });
        }
    }

    /**
     * Uses the same UI-thread posting as notifyReady, and still posts when play or
     * prepareVastModel call it on the caller's own thread.
     */
    @VisibleForTesting
    void notifyError(final int errorCode) {
        VASTLog.d("VASTPlayer", "sendError[" + errorCode + "]");
        if (listener != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.vastError(errorCode);
                }
            });
        }
    }

    public void play() {
        VASTLog.d("VASTPlayer", "play");
        // With no model the result is ERROR_VIDEO_OPEN_OR_READ, whatever the network state; with a
        // model but no network it is ERROR_NO_NETWORK.
        if (vastModel != null) {
            if (NetworkUtils.isNetworkAvailable(context)) {
                if (listener != null) {
                    // Called directly on the caller's thread before the activity starts, unlike
                    // ready and error, which are posted to the UI thread.
                    listener.vastShow();
                }
                Intent intent = VASTActivity.createIntent(context, vastModel, skippable);
                context.startActivity(intent);
            } else {
                notifyError(ERROR_NO_NETWORK);
            }
        } else {
            notifyError(ERROR_VIDEO_OPEN_OR_READ);
        }
    }

    public void prepareVastModel(@NonNull final String xml) {
        VASTLog.v("VASTPlayer",
                "loadVideoWithData" + System.getProperty("line.separator") + xml);
        // Cleared first, so a play call during loading or after a failed load reports an error
        // instead of showing the previous model.
        vastModel = null;
        if (NetworkUtils.isNetworkAvailable(context)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Vast vast = Vast.process(xml);
                        vastModel = VastModel.Processor.prepare(
                                vast,
                                new MediaPicker(context),
                                new IconPicker(),
                                new CompanionAdPicker(context)
                        );
                        // No playable media and no companion gives no model, which is an error.
                        if (vastModel != null) {
                            notifyReady();
                        } else {
                            notifyError(ERROR_POST_VALIDATION);
                        }
                    } catch (VastProcessException e) {
                        VASTLog.e(e.getMessage(), e);
                        // Each failure type has its own code: VastProcessException gives
                        // SCHEMA_VALIDATION, VastException gives XML_PARSE and IOException gives
                        // XML_OPEN_OR_READ.
                        notifyError(ERROR_SCHEMA_VALIDATION);
                    } catch (VastException e) {
                        VASTLog.e(e.getMessage(), e);
                        notifyError(ERROR_XML_PARSE);
                    } catch (IOException e) {
                        VASTLog.e(e.getMessage(), e);
                        notifyError(ERROR_XML_OPEN_OR_READ);
                    }
                }
            }).start();
        } else {
            notifyError(ERROR_NO_NETWORK);
        }
    }

    /**
     * This class calls vastReady, vastError and vastShow, and VastPlayerEventReceiver calls
     * vastShow, vastError, vastComplete, vastClose and vastClick.
     */
    public interface VASTPlayerListener {
        void vastReady();
        void vastShow();
        void vastClick();
        void vastDismiss();
        void vastError(int errorType);
        void vastClose();
        void vastComplete();
    }
}
