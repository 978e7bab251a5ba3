package com.privito.sdk.mraid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.privito.sdk.mraid.internal.MRAIDLog;

/**
 * Registers itself for the local broadcasts of {@link MraidActivity} and forwards its show, click
 * and hide messages to the listener until unregistered.
 */
public class MRAIDBroadcastReceiver extends BroadcastReceiver {

    static final String ACTION = "com.privito.sdk.mraid.MRAID_EVENTS";
    static final String EXTRA_MESSAGE = "message";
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

    public MRAIDBroadcastReceiver(@NonNull Context context, @NonNull Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter(ACTION));
    }

    public void unregister() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    static void send(@NonNull Context context, @NonNull String message) {
        LocalBroadcastManager.getInstance(context.getApplicationContext())
                .sendBroadcast(new Intent(ACTION).putExtra(EXTRA_MESSAGE, message));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String message = intent.getStringExtra(EXTRA_MESSAGE);
        if (SHOW.equals(message)) {
            listener.mraidInterstitialShow();
        } else if (CLICK.equals(message)) {
            listener.mraidInterstitialClick();
        } else if (HIDE.equals(message)) {
            listener.mraidInterstitialHide();
        } else {
            MRAIDLog.d("Unknown message [" + message + "]");
        }
    }
}
