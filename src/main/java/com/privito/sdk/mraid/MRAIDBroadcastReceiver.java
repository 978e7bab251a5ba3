/*
 * Links an ad object to the MraidActivity it starts, using local broadcasts. Every receiver
 * registers for the same ACTION, so each one carries a random id and ignores broadcasts that carry
 * a different id. The id goes into the activity's intent, and the activity sends show, click and
 * hide through send. The receiver stays registered until unregister is called.
 */
package com.privito.sdk.mraid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.privito.sdk.mraid.internal.MRAIDLog;

import java.util.UUID;

/**
 * Registers itself for the local broadcasts of {@link MraidActivity} and forwards the show, click
 * and hide messages of the activity started with its id to the listener until unregistered.
 */
public class MRAIDBroadcastReceiver extends BroadcastReceiver {

    /**
     * One action shared by every receiver and activity; EXTRA_ID tells apart which receiver a
     * broadcast is meant for.
     */
    static final String ACTION = "com.privito.sdk.mraid.MRAID_EVENTS";
    static final String EXTRA_MESSAGE = "message";
    static final String EXTRA_ID = "id";
    static final String SHOW = "show";
    static final String CLICK = "click";
    static final String HIDE = "hide";

    public interface Listener {
        void mraidInterstitialShow();

        void mraidInterstitialHide();

        void mraidInterstitialClick();
    }

    @NonNull
    private final Context context;
    @NonNull
    private final Listener listener;
    @NonNull
    private final String id = UUID.randomUUID().toString();

    public MRAIDBroadcastReceiver(@NonNull Context context, @NonNull Listener listener) {
        // Keeps the application context, so a registered receiver does not keep an Activity alive.
        this.context = context.getApplicationContext();
        this.listener = listener;
        // Registration happens in the constructor, so a receiver hears events as soon as its id is
        // handed to an activity.
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter(ACTION));
    }

    public void unregister() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @NonNull
    public String getId() {
        return id;
    }

    /**
     * A null id matches no receiver, because onReceive compares its own non-null id against it.
     */
    static void send(@NonNull Context context, @Nullable String id, @NonNull String message) {
        LocalBroadcastManager.getInstance(context.getApplicationContext())
                .sendBroadcast(new Intent(ACTION).putExtra(EXTRA_ID, id).putExtra(EXTRA_MESSAGE, message));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String message = intent.getStringExtra(EXTRA_MESSAGE);
        // The id is checked before the message, so other receivers' broadcasts are not logged as
        // unknown messages.
        if (!id.equals(intent.getStringExtra(EXTRA_ID))) {
            return;
        }
        if (SHOW.equals(message)) {
            listener.mraidInterstitialShow();
        } else if (CLICK.equals(message)) {
            listener.mraidInterstitialClick();
        } else if (HIDE.equals(message)) {
            listener.mraidInterstitialHide();
        } else {
            // A message with the right id but an unknown value reaches no listener method and is
            // only logged.
            MRAIDLog.d("Unknown message [" + message + "]");
        }
    }
}
