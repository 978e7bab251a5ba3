/*
 * Implements the interstitial ad on top of the shared banner loading and mediation machinery,
 * adding a ShowController that decides when a loaded ad is displayed. The three reload methods set
 * the controller's show-requested and delayed flags before starting a load. When mediation starts,
 * the server's delay interval goes to the controller, and when the ad loads the controller is
 * marked ready and asked to show. Lifecycle hooks forward each event to the optional callback and
 * keep the controller's ready flag in step. An inner factory builds a client-network, server
 * follow-up or MRAID HTML adapter depending on which command overload is called.
 */
package com.privito.sdk.interstitial;

import static android.Manifest.permission.INTERNET;

import android.app.Activity;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.annotation.UiThread;
import android.text.TextUtils;

import com.privito.sdk.adapter.InterstitialAdAdapter;
import com.privito.sdk.adapter.MraidInterstitialAdapter;
import com.privito.sdk.banner.AbstractBanner;
import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.banner.ClientAdCommand;
import com.privito.sdk.banner.MediationCommand;
import com.privito.sdk.banner.ServerAdCommand;
import com.privito.sdk.banner.ShowAdCommand;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.device.DeviceInfo;
import com.privito.sdk.listeners.InterstitialAdCallback;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.mediation.AdRequestData;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.mediation.InterstitialMediationAdapter;
import com.privito.sdk.mediation.InterstitialMediationListener;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.mediation.MediationAdapterFactory;
import com.privito.sdk.mediation.MediationAdapterRegistry;
import com.privito.sdk.mediation.MediationConfig;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.network.GetAdCall;
import com.privito.sdk.network.GetAdLoader;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.network.response.MediationCallResponse;
import com.privito.sdk.user.UserDataStorage;

class InterstitialAdImpl extends AbstractBanner implements InterstitialAd, ShowController.ShowListener {

    /**
     * Each ad needs its own controller, since the constructor makes this ad its listener and
     * setListener replaces any earlier listener; show triggers come back through onShowTriggered.
     */
    @NonNull
    private final ShowController showController;

    private @Nullable
    InterstitialAdCallback callback;

    InterstitialAdImpl(@NonNull Activity context, @NonNull String adUnitId,
                       @NonNull ShowController showController) {
        super(context, adUnitId, AdType.INTERSTITIAL, BannerSize.BANNER_SIZE_INTERSTITIAL, false,
                AdUnitStorage.getInstance(adUnitId, AdType.INTERSTITIAL));
        this.showController = showController;
        showController.setListener(this);
    }

    @CallSuper
    @Override
    @UiThread
    public void onActivityPaused() {
        super.onActivityPaused();
        // Drops a delayed show still waiting when the activity pauses; the show-requested and
        // delayed flags stay as they were, so only a later load can post a new delayed show.
        showController.cancelDelayedShow();
    }

    @RequiresPermission(INTERNET)
    @UiThread
    @Override
    public void reloadAd() {
        // Clearing both flags means onAdLoaded will not show the ad; the caller must call showAd
        // once it is loaded.
        showController.setShowRequested(false);
        showController.setDelayed(false);
        super.loadAd();
    }

    @RequiresPermission(INTERNET)
    @UiThread
    @Override
    public void reloadAndShowAd() {
        // With delayed false, showIfReady calls the listener directly on load instead of posting a
        // delayed run.
        showController.setShowRequested(true);
        showController.setDelayed(false);
        super.loadAd();
    }

    @RequiresPermission(INTERNET)
    @UiThread
    @Override
    public void reloadAndShowAdWithDelay() {
        // With both flags set, a finished load posts the show after the server interval, for
        // example 5 seconds becomes postDelayed of 5000 ms.
        showController.setShowRequested(true);
        showController.setDelayed(true);
        super.loadAd();
    }

    @Nullable
    @Override
    public InterstitialAdCallback getCallback() {
        return callback;
    }

    @Override
    public void setCallback(@Nullable InterstitialAdCallback callback) {
        this.callback = callback;
    }

    @UiThread
    @Override
    public void showAd() {
        // Does nothing but log unless the base class reports ready; the cast relies on
        // createAdapter here returning interstitial adapters.
        if (isReady()) {
            if (adapter != null) {
                ((InterstitialMediationAdapter) adapter).showAd();
            }
        } else {
            Logger.info("Can't show ad ID: " + adUnitId + ". Cause it's not ready. State is " + state);
        }
    }

    @Override
    protected void startMediation(@NonNull MediationCallResponse data) {
        // The server's delay interval is the delay in seconds before a delayed show; negatives
        // are clamped to 0 by the controller.
        showController.setDelayIntervalSec(data.getDelayInterval());
        // The interval is stored before base mediation starts, so a load finishing during
        // mediation already sees the new value.
        super.startMediation(data);
    }

    @Override
    protected void onAdLoaded() {
        if (callback != null) {
            callback.onAdLoaded(this);
        }
        // Callback runs first, then the controller is marked ready and may trigger a show; if no
        // show was requested nothing more happens.
        showController.setBannerReady(true);
        showController.showIfReady();
    }

    @Override
    protected void onAdLoadResult(@NonNull ResponseStatus status) {
        if (callback != null) {
            callback.onAdFailed(this, status);
        }
        // Clearing ready makes a delayed show that is still queued do nothing when it fires.
        showController.setBannerReady(false);
    }

    @Override
    protected void onAdShown() {
        if (callback != null) {
            callback.onAdOpened(this);
        }
        // A shown ad is consumed, so a delayed run still queued will not show it a second time.
        showController.setBannerReady(false);
    }

    @Override
    protected void onAdClicked() {
        if (callback != null) {
            callback.onAdClicked(this);
        }
    }

    @Override
    protected void onAdClosed() {
        if (callback != null) {
            callback.onAdClosed(this);
        }
    }

    @NonNull
    @Override
    @UiThread
    protected MediationAdapter createAdapter(@NonNull MediationCommand command)
            throws InvalidConfigurationException {
        return createInterstitialAdapter(command);
    }

    @NonNull
    @UiThread
    protected InterstitialMediationAdapter createInterstitialAdapter(
            @NonNull MediationCommand command) throws InvalidConfigurationException {
        final InterstitialMediationListener listener = new ListenerAdapter(command);
        return command.createAdapter(new InterstitialAdapterFactory(listener));
    }

    @Override
    public void onShowTriggered() {
        // Posting defers showAd to a separate message instead of running it inside the
        // controller's synchronized showIfReady.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showAd();
            }
        });
    }

    /**
     * Gives the inherited MediationEvents handling the interstitial listener type, one instance
     * per mediation command.
     */
    private class ListenerAdapter extends MediationEvents implements InterstitialMediationListener {
        private ListenerAdapter(@NonNull MediationCommand command) {
            super(command);
        }
    }

    private class InterstitialAdapterFactory extends MediationAdapterFactory<InterstitialMediationAdapter> {

        @NonNull
        private final InterstitialMediationListener listener;

        @NonNull
        private final Activity activity;

        private InterstitialAdapterFactory(@NonNull InterstitialMediationListener listener) {
            this.listener = listener;
            // The cast holds because the outer constructor only accepts an Activity as context.
            this.activity = (Activity) context;
        }

        @NonNull
        @Override
        public InterstitialMediationAdapter build(@NonNull ClientAdCommand command)
                throws InvalidConfigurationException {
            return createClientAdapter(command);
        }

        @NonNull
        @Override
        public InterstitialMediationAdapter build(@NonNull ServerAdCommand command)
                throws InvalidConfigurationException {
            // Server commands fetch the ad through a follow-up request that needs both request
            // data and a mediation token.
            return createServerAdapter(command);
        }

        @NonNull
        @Override
        public InterstitialMediationAdapter build(@NonNull ShowAdCommand command)
                throws InvalidConfigurationException {
            // Show commands carry ready HTML, so they get an MRAID adapter that needs no further
            // request.
            return createMraidAdapter(command);
        }


        @NonNull
        public InterstitialMediationAdapter createClientAdapter(
                @NonNull ClientAdCommand mediationCommand) throws InvalidConfigurationException {
            // Client adapters get the user profile, the fixed interstitial size, the last known
            // location and the command's server settings; the network's config is then looked up
            // by the command's ad network ID.
            final AdRequestData requestData = new AdRequestData.Builder()
                    .setUserProfile(UserDataStorage.getInstance().getUserData())
                    .setBannerSize(BannerSize.BANNER_SIZE_INTERSTITIAL)
                    .setLocation(DeviceInfo.getLastKnownLocation(activity.getApplicationContext()))
                    .setServerParameters(mediationCommand.getSettings())
                    .build();

            final MediationConfig mediationConfig = MediationAdapterRegistry.getMediationConfig(
                    mediationCommand.getAdNetworkId());
            return mediationConfig
                    .buildInterstitialAdAdapter(activity, requestData, listener, MediationLogger.LOGGER);
        }

        @NonNull
        public InterstitialMediationAdapter createMraidAdapter(@NonNull ShowAdCommand mediationCommand)
                throws InvalidConfigurationException {
            // The HTML and callbacks come straight from the show command; events go to the shared
            // listener.
            return new MraidInterstitialAdapter(activity, mediationCommand.getHtml(), mediationCommand.getCallbacks(), listener);
        }

        @NonNull
        public InterstitialMediationAdapter createServerAdapter(
                @NonNull ServerAdCommand mediationCommand)
                throws InvalidConfigurationException {
            String requestData = mediationCommand.getRequestData();
            String mediationToken = mediationCommand.getMediationToken();
            // A null or empty value in either field aborts adapter creation with
            // InvalidConfigurationException instead of sending an incomplete follow-up request.
            if (TextUtils.isEmpty(requestData) || TextUtils.isEmpty(mediationToken)) {
                throw new InvalidConfigurationException("Not all mandatory parameters are present");
            }
            // Each server adapter gets a new HttpClient and a call built from this ad's unit ID
            // and storage plus the command's token and request data.
            final GetAdCall call = new GetAdCall(adUnitId, false, AdType.INTERSTITIAL, BannerSize.BANNER_SIZE_INTERSTITIAL,
                    mediationToken, requestData, adUnitStorage, new HttpClient());
            return new InterstitialAdAdapter(activity, mediationCommand, new GetAdLoader(activity, call), listener);
        }

    }
}
