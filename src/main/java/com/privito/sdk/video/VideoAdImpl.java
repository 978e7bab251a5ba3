/*
 * Implements a video ad on the shared banner machinery. reloadAd and reloadAndShowAd set
 * showWhenLoaded and start the base load. The base class's event hooks go to the optional
 * VideoAdCallback, and a loaded flag is kept alongside. For each mediation command, createAdapter
 * makes a VideoAdListener and a VideoAdFactory; the factory's build overloads cover client, server
 * and show (VAST) commands, all with the same listener and close button setting. If a load
 * succeeds while showWhenLoaded is set, showWhenLoadedTask is posted and calls showAd on the main
 * thread. Video completion goes both to the callback and to the server.
 */
package com.privito.sdk.video;

import android.app.Activity;
import android.os.Handler;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.privito.sdk.adapter.ServerVideoAdAdapter;
import com.privito.sdk.adapter.VideoAdAdapter;
import com.privito.sdk.banner.AbstractBanner;
import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.banner.BannerState;
import com.privito.sdk.banner.ClientAdCommand;
import com.privito.sdk.banner.MediationCommand;
import com.privito.sdk.banner.ServerAdCommand;
import com.privito.sdk.banner.ShowAdCommand;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.device.DeviceInfo;
import com.privito.sdk.listeners.VideoAdCallback;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.mediation.AdRequestData;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.mediation.MediationAdapterFactory;
import com.privito.sdk.mediation.MediationAdapterRegistry;
import com.privito.sdk.mediation.MediationConfig;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.mediation.VideoMediationAdapter;
import com.privito.sdk.mediation.VideoMediationListener;
import com.privito.sdk.network.GetAdCall;
import com.privito.sdk.network.GetAdLoader;
import com.privito.sdk.network.VideoCompleteRequest;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.user.UserDataStorage;

class VideoAdImpl extends AbstractBanner implements VideoAd {
    /**
     * Fixed at construction. It is passed to every adapter the factory builds and is what
     * VideoAdMatcher compares when deciding whether a cached ad can be reused.
     */
    private final boolean closeButtonEnabled;
    @Nullable
    private VideoAdCallback callback;
    /**
     * Read only in onAdLoaded: true means a successful load queues showWhenLoadedTask.
     */
    public boolean showWhenLoaded;
    /**
     * Set by onAdLoaded and cleared by a failed load result or by the ad being shown; it gates
     * showWhenLoadedTask.
     */
    private boolean loaded;
    /**
     * Created lazily on the first auto-show. The no-argument Handler binds to the looper of the
     * thread running onAdLoaded.
     */
    @Nullable
    private Handler handler;

    // Shows the ad on the main thread once it has been loaded
    @NonNull
    private final Runnable showWhenLoadedTask = new Runnable() {
        @Override
        public void run() {
            // If the ad is no longer loaded, the task does nothing and is not posted again.
            if (loaded) {
                // showAd goes through mainHandler, so it runs on the main thread even if handler
                // is bound to another looper.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showAd();
                    }
                });

                if (handler != null) {
                    // Here this is showWhenLoadedTask itself, so any extra pending posts of it are
                    // dropped. Two quick onAdLoaded calls therefore still lead to a single show.
                    handler.removeCallbacks(this);
                }
            }

        }
    };

    @NonNull
    @Override
    @UiThread
    protected MediationAdapter createAdapter(@NonNull MediationCommand command) throws InvalidConfigurationException {
        // Delegates so that the adapter is typed as a VideoMediationAdapter, which showAd later
        // casts to.
        return createVideoAdapter(command);
    }

    VideoAdImpl(@NonNull Activity activity, @NonNull String adUnitId,
                boolean closeButtonEnabled, @Nullable VideoAdCallback callback) {
        // Fixed video type and interstitial size. The storage is looked up by ad unit id and video
        // type, so ads on the same unit share it.
        super(activity, adUnitId, AdType.VIDEO, BannerSize.BANNER_SIZE_INTERSTITIAL,
                false, AdUnitStorage.getInstance(adUnitId, AdType.VIDEO));
        this.closeButtonEnabled = closeButtonEnabled;
        this.callback = callback;
    }

    @Override
    @UiThread
    public void onActivityResumed() {
        // A CLICK state left over from a click is reset to INITIAL before the base resume logic
        // runs, so that logic sees INITIAL.
        if (state == BannerState.CLICK) {
            setState(BannerState.INITIAL);
        }
        super.onActivityResumed();
    }

    @Override
    @UiThread
    @CallSuper
    public void onActivityPaused() {
        super.onActivityPaused();
        // Cancels a pending auto-show while paused. Resuming does not queue it again, because
        // showWhenLoaded is only checked in onAdLoaded.
        if (handler != null) {
            handler.removeCallbacks(showWhenLoadedTask);
        }
    }

    @Override
    @UiThread
    @RequiresPermission("android.permission.INTERNET")
    public void reloadAd() {
        // Clears any earlier auto-show request so this load will not show the ad by itself.
        showWhenLoaded = false;
        super.loadAd();
    }

    @Override
    @UiThread
    @RequiresPermission("android.permission.INTERNET")
    public void reloadAndShowAd() {
        showWhenLoaded = true;
        super.loadAd();
    }

    @Override
    public void setCallback(@Nullable VideoAdCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean isCloseButtonEnabled() {
        return closeButtonEnabled;
    }

    @Override
    @UiThread
    public void showAd() {
        // Shows only when ready. If ready but no adapter exists, nothing happens and nothing is
        // logged.
        if (isReady()) {
            if (adapter != null) {
                ((VideoMediationAdapter) adapter).showAd();
            }
        } else {
            Logger.info("Can't show ad ID: " + adUnitId
                    + ". Cause it's not ready. State is " + state);
        }
    }

    @NonNull
    @UiThread
    protected VideoMediationAdapter createVideoAdapter(@NonNull MediationCommand command)
            throws InvalidConfigurationException {
        // Each command gets its own listener, so events can be checked against the command that
        // produced them.
        VideoAdListener listener = new VideoAdListener(command);
        return command.createAdapter(new VideoAdFactory(listener));
    }

    @Override
    protected void onAdLoaded() {
        // The callback hears about the load first. The auto-show is posted rather than run, so it
        // happens after this method returns.
        if (callback != null) {
            callback.onAdLoaded(this);
        }
        loaded = true;
        if (showWhenLoaded) {
            if (handler == null) {
                handler = new Handler();
            }

            handler.post(showWhenLoadedTask);
        }
    }

    @Override
    protected void onAdLoadResult(@NonNull ResponseStatus result) {
        if (callback != null) {
            // Every result routed here is reported as onAdFailed with that status, and the ad
            // counts as not loaded.
            callback.onAdFailed(this, result);
        }
        loaded = false;
    }

    @Override
    protected void onAdShown() {
        if (callback != null) {
            callback.onAdOpened(this);
        }
        // Once shown, the ad needs a new load before showWhenLoadedTask will act again.
        loaded = false;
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

    /**
     * Reached through reportCompletion's post to mainHandler, so the callback runs on the main
     * thread.
     */
    private void notifyAdCompleted() {
        if (callback != null) {
            callback.onAdCompleted(this);
        }
    }

    @VisibleForTesting
    class VideoAdListener extends AbstractBanner<VideoMediationAdapter>.MediationEvents implements VideoMediationListener {

        @VisibleForTesting
        VideoAdListener(@NonNull MediationCommand mediationCommand) {
            super(mediationCommand);
        }

        @Override
        public final void onVideoComplete() {
            // Completion from a command that isStale reports as superseded is dropped: no callback
            // and no server request.
            if (!isStale(mediationCommand)) {
                reportCompletion(mediationCommand);
            }
        }

        /**
         * Logs the network id and token, posts the callback to the main thread, then sends a
         * completion request carrying the command's network id and mediation token.
         */
        @CallSuper
        final void reportCompletion(@NonNull MediationCommand command) {
            Logger.info(String.format("Ad video from [%s] network is completed", command.getAdNetworkId()));
            Logger.debug("With token: " + command.getMediationToken());

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyAdCompleted();
                }
            });

            // Sent with the application context rather than the activity.
            new VideoCompleteRequest()
                    .setAdUnitId(adUnitId)
                    .setDisableClientAdapters(false)
                    .setAdType(AdType.VIDEO)
                    .setAdNetworkId(command.getAdNetworkId())
                    .setMediationToken(command.getMediationToken())
                    .send(context.getApplicationContext());
        }
    }

    /**
     * Builds one adapter per command. All its adapters share this listener, the activity and
     * closeButtonEnabled.
     */
    @VisibleForTesting
    class VideoAdFactory extends MediationAdapterFactory<VideoMediationAdapter> {
        @NonNull
        private final VideoMediationListener listener;

        @NonNull
        private final Activity activity;

        @Override
        @NonNull
        public VideoMediationAdapter build(@NonNull ClientAdCommand command) throws InvalidConfigurationException {
            return buildClientAdapter(command);
        }

        @Override
        @NonNull
        public VideoMediationAdapter build(@NonNull ServerAdCommand command) throws InvalidConfigurationException {
            return buildServerAdapter(command);
        }

        @Override
        @NonNull
        public VideoMediationAdapter build(@NonNull ShowAdCommand command) throws InvalidConfigurationException {
            return buildVastAdapter(command);
        }

        @VisibleForTesting
        VideoAdFactory(@NonNull VideoMediationListener listener) {
            this.listener = listener;
            // The cast relies on the banner's context being the Activity passed to the VideoAdImpl
            // constructor; any other context type would throw ClassCastException here.
            this.activity = (Activity) VideoAdImpl.this.context;
        }

        @NonNull
        public VideoMediationAdapter buildClientAdapter(@NonNull ClientAdCommand command)
                throws InvalidConfigurationException {

            String networkId = command.getAdNetworkId();
            // The request combines the stored user profile, interstitial size, last known device
            // location and the command's server settings.
            AdRequestData requestData = new AdRequestData.Builder()
                    .setUserProfile(UserDataStorage.getInstance().getUserData())
                    .setBannerSize(BannerSize.BANNER_SIZE_INTERSTITIAL)
                    .setLocation(DeviceInfo.getLastKnownLocation(activity.getApplicationContext()))
                    .setServerParameters(command.getSettings()).build();

            // The mediation configuration is chosen by the command's ad network id and then builds
            // the video adapter.
            MediationConfig mediationConfig = MediationAdapterRegistry.getMediationConfig(networkId);

            return mediationConfig.buildVideoAdAdapter(activity, requestData, closeButtonEnabled,
                    listener, MediationLogger.LOGGER);
        }

        @NonNull
        public VideoMediationAdapter buildVastAdapter(@NonNull ShowAdCommand command)
                throws InvalidConfigurationException {
            // Plays the VAST carried by the show command directly, with no extra request.
            return new VideoAdAdapter(activity, command.getVast(), closeButtonEnabled, listener);
        }

        @NonNull
        public VideoMediationAdapter buildServerAdapter(@NonNull ServerAdCommand command)
                throws InvalidConfigurationException {
            String requestData = command.getRequestData();
            String mediationToken = command.getMediationToken();
            // Both the request data and the mediation token are required to build the server
            // request; missing either fails adapter creation.
            if (TextUtils.isEmpty(requestData) ||
                    TextUtils.isEmpty(mediationToken)) {
                throw new InvalidConfigurationException("Not all mandatory parameters are present");
            }

            // The server ad request uses the same ad unit id, video type, interstitial size and ad
            // unit storage as the banner, plus a fresh HttpClient; GetAdLoader runs it for the
            // server adapter.
            GetAdCall request = new GetAdCall(adUnitId, false, AdType.VIDEO, BannerSize.BANNER_SIZE_INTERSTITIAL,
                    mediationToken, requestData, adUnitStorage, new HttpClient());

            return new ServerVideoAdAdapter(activity, command, closeButtonEnabled, new GetAdLoader(activity, request), listener);
        }
    }
}
