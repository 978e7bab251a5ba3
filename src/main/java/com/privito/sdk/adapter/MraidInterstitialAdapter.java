/*
 * Shows an MRAID HTML creative as a mediated interstitial inside MraidActivity. The constructor
 * creates a broadcast receiver with this adapter as its listener, and showAd passes the receiver's
 * id to the activity. The activity's show, hide and click events then come back through the
 * Listener methods. loadAd reports a load at once because the HTML is already held. invalidateAd
 * unregisters the receiver and sets a one-way flag that makes later calls no-ops.
 */
package com.privito.sdk.adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextUtils;

import com.privito.sdk.logger.Logger;
import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.InterstitialMediationAdapter;
import com.privito.sdk.mediation.InterstitialMediationListener;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mraid.MRAIDBroadcastReceiver;
import com.privito.sdk.mraid.MraidActivity;
import com.privito.sdk.network.response.TrackingUrls;

public class MraidInterstitialAdapter implements InterstitialMediationAdapter,
        MRAIDBroadcastReceiver.Listener {

    @NonNull
    private final Activity activity;
    @NonNull
    private final String html;
    @NonNull
    private final InterstitialMediationListener mediationListener;
    @NonNull
    private final TrackingUrls callbacks;
    @Nullable
    private MRAIDBroadcastReceiver broadcastReceiver;
    /**
     * Limits click reporting to the first click.
     */
    private boolean clickTracked;
    private boolean invalidated;

    public MraidInterstitialAdapter(@NonNull Activity activity,
                                    @Nullable String html,
                                    @NonNull TrackingUrls callbacks,
                                    @NonNull InterstitialMediationListener mediationListener) throws InvalidConfigurationException {
        this.activity = activity;
        if (TextUtils.isEmpty(html)) {
            throw new InvalidConfigurationException("MRAID controller received illegal one or more parameters");
        }
        this.html = html;
        this.callbacks = callbacks;
        this.mediationListener = mediationListener;
        // Its id links this adapter to the activity; it is unregistered and dropped in
        // invalidateAd.
        broadcastReceiver = new MRAIDBroadcastReceiver(activity, this);
    }

    @UiThread
    @Override
    public void onActivityResumed() {
    }

    @UiThread
    @Override
    public void onActivityPaused() {
    }

    @UiThread
    @Override
    public void onActivityDestroyed() {
        invalidateAd();
    }

    @UiThread
    @Override
    public void loadAd() {
        if (!invalidated) {
            mediationListener.onStartLoad();
            // There is no network or view step, so start and loaded are reported back to back.
            mediationListener.onBannerLoaded();
        }
    }

    @Override
    public void interruptLoadAd() {
        if (!invalidated) {
            invalidateAd();
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    public void invalidateAd() {
        invalidated = true;
        if (broadcastReceiver != null) {
            broadcastReceiver.unregister();
            broadcastReceiver = null;
        }
    }

    @UiThread
    @Override
    public void showAd() {
        try {
            // After invalidation the receiver is null, so a null id is passed and the activity's
            // events do not reach this adapter.
            activity.startActivity(MraidActivity.buildIntent(activity, html,
                    broadcastReceiver == null ? null : broadcastReceiver.getId()));
        } catch (ActivityNotFoundException e) {
            // Only a missing activity is caught; it is logged, and the listener receives no
            // callback for it.
            Logger.warn("MraidActivity not found. Did you declare MraidActivity in your manifest?");
        }
    }

    @Override
    public void mraidInterstitialShow() {
        if (!invalidated) {
            mediationListener.onBannerShow(callbacks.impressionUrls);
        }
    }

    @Override
    public void mraidInterstitialHide() {
        if (!invalidated) {
            // Invalidating first unregisters the receiver, so later show or click events are
            // ignored before close is reported.
            invalidateAd();
            mediationListener.onBannerClose();
        }
    }

    @Override
    public void mraidInterstitialClick() {
        if (!invalidated) {
            if (!clickTracked) {
                mediationListener.onBannerClicked(callbacks.clickUrls, callbacks.impressionUrls);
                clickTracked = true;
            }
        }
    }
}
