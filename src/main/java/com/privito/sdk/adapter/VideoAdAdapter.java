/*
 * Plays server VAST XML as a video ad through a VAST player and maps the player's callbacks to the
 * mediation listener. loadAd hands the XML to the player, readiness or failure comes back through
 * vastReady and vastError, and showAd starts playback. A destroyed flag is set by invalidateAd, by
 * activity destruction or by an interrupted load. Once set, it silences each callback that would
 * reach the listener.
 */
package com.privito.sdk.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextUtils;

import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.VideoMediationAdapter;
import com.privito.sdk.mediation.VideoMediationListener;
import com.privito.sdk.vast.VASTPlayer;

import java.util.Collections;

public class VideoAdAdapter implements VASTPlayer.VASTPlayerListener, VideoMediationAdapter {

    @NonNull
    private final VASTPlayer vastPlayer;
    @NonNull
    private final String vastXml;
    @NonNull
    private final VideoMediationListener videoListener;

    private boolean destroyed;

    public VideoAdAdapter(@NonNull Context context,
                          @Nullable String videoXml,
                          boolean useClose,
                          @NonNull VideoMediationListener listener) throws InvalidConfigurationException {

        // Null and empty XML are both rejected, so loadAd always has a non-empty string to parse.
        if (TextUtils.isEmpty(videoXml)) {
            throw new InvalidConfigurationException("Received wrong video url or html for server video controller");
        }

        vastXml = videoXml;
        videoListener = listener;
        // This adapter is the player's listener, so the vast callbacks below receive the player's
        // results.
        vastPlayer = new VASTPlayer(context, useClose, this);
    }

    @UiThread
    @Override
    public void onActivityPaused() {
        // ignore
    }

    @UiThread
    @Override
    public void onActivityResumed() {
        // ignore
    }

    @UiThread
    @Override
    public void onActivityDestroyed() {
        invalidateAd();
    }

    @UiThread
    @Override
    public void loadAd() {
        // Parsing outcome arrives as vastReady or vastError; the start lets the load time out.
        videoListener.onStartLoad();
        vastPlayer.prepareVastModel(vastXml);
    }

    @Override
    public void interruptLoadAd() {
        // Marks the adapter destroyed before reporting, so a parse result that arrives later is
        // not reported as well.
        if (!destroyed) {
            invalidateAd();
            videoListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @UiThread
    @Override
    public void showAd() {
        vastPlayer.play();
    }

    @Override
    public void invalidateAd() {
        destroyed = true;
    }

    @Override
    public void vastReady() {
        if (!destroyed) {
            videoListener.onBannerLoaded();
        }
    }

    @Override
    public void vastError(int errorCode) {
        if (!destroyed) {
            videoListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    public void vastShow() {
        if (!destroyed) {
            // The player supplies no tracking URLs, so show and click are reported with empty
            // lists.
            videoListener.onBannerShow(Collections.<String>emptyList());
        }
    }

    @Override
    public void vastClick() {
        if (!destroyed) {
            videoListener.onBannerClicked(Collections.<String>emptyList(), Collections.<String>emptyList());
        }
    }

    @Override
    public void vastComplete() {
        if (!destroyed) {
            videoListener.onVideoComplete();
        }
    }

    @Override
    public void vastDismiss() {

    }

    @Override
    public void vastClose() {
        if (!destroyed) {
            videoListener.onBannerClose();
        }
    }

}
