/*
 * Video form of the getAd load. After the response arrives, createAdapter builds a VideoAdAdapter
 * from the show command's VAST data, the close-button flag and the listener cast back to
 * VideoMediationListener, and showAd forwards to it. The activity is kept in its own field because
 * the base class holds it only as a Context.
 */
package com.privito.sdk.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import com.privito.sdk.banner.ServerAdCommand;
import com.privito.sdk.banner.ShowAdCommand;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.mediation.VideoMediationAdapter;
import com.privito.sdk.mediation.VideoMediationListener;
import com.privito.sdk.network.GetAdLoader;

/**
 * Video adapter for a server ad command: creates a VideoAdAdapter from the getAd answer.
 */
public class ServerVideoAdAdapter extends AbstractMediationAdapter implements VideoMediationAdapter {

    @NonNull
    private final Activity activity;

    /**
     * Passed unchanged to each VideoAdAdapter this adapter creates.
     */
    private final boolean closeButtonEnabled;

    public ServerVideoAdAdapter(@NonNull Activity activity,
                                @NonNull ServerAdCommand serverCommand,
                                boolean closeButtonEnabled,
                                @NonNull GetAdLoader loader,
                                @NonNull VideoMediationListener listener) {
        super(activity, serverCommand, loader, listener);
        this.activity = activity;
        this.closeButtonEnabled = closeButtonEnabled;
    }

    @NonNull
    @Override
    protected MediationAdapter createAdapter(@NonNull ShowAdCommand showAdCommand) throws InvalidConfigurationException {
        // The cast holds because the constructor only accepts a VideoMediationListener.
        return new VideoAdAdapter(activity, showAdCommand.getVast(), closeButtonEnabled,
                (VideoMediationListener) mediationListener);
    }

    @UiThread
    @Override
    public void showAd() {
        // Nothing happens until the getAd answer has built the inner adapter.
        if (adapter != null) {
            ((VideoAdAdapter) adapter).showAd();
        }
    }
}
