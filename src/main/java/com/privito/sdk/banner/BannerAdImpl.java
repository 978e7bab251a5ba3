/*
 * Drives one banner placement inside an activity's container view. It loads through mediation,
 * builds a network, server or MRAID adapter for each mediation command, and reports results to an
 * optional BannerAdCallback. An impression is registered only once the container is visible,
 * either at load time or later through a ViewVisibilityTracker. The AutoRefreshController takes
 * its interval from the mediation response and calls back into reloadAd. It is started when an
 * impression is attempted or a load fails, paused when the container hides or the activity pauses,
 * and resumed with the activity. Every ad event first destroys any pending tracker so a stale one
 * cannot fire.
 */
package com.privito.sdk.banner;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.privito.sdk.adapter.BannerAdAdapter;
import com.privito.sdk.adapter.MraidBannerAdapter;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.device.DeviceInfo;
import com.privito.sdk.listeners.BannerAdCallback;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.mediation.AdRequestData;
import com.privito.sdk.mediation.BannerMediationAdapter;
import com.privito.sdk.mediation.BannerMediationListener;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.mediation.HierarchyVisibilityChecker;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.mediation.MediationAdapterFactory;
import com.privito.sdk.mediation.MediationAdapterRegistry;
import com.privito.sdk.mediation.MediationConfig;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.mediation.ViewVisibilityTracker;
import com.privito.sdk.mediation.VisibilityOptions;
import com.privito.sdk.network.GetAdCall;
import com.privito.sdk.network.GetAdLoader;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.network.response.MediationCallResponse;
import com.privito.sdk.user.UserDataStorage;

class BannerAdImpl extends AbstractBanner implements BannerAd, AutoRefreshController.RefreshListener, ViewVisibilityTracker.Listener {
    /**
     * Both the checker and the options are static, so every banner instance shares them. They are
     * used for the immediate check in onAdLoaded and to build trackers.
     */
    @NonNull
    private static final HierarchyVisibilityChecker visibilityChecker = new HierarchyVisibilityChecker();
    @NonNull
    private static final VisibilityOptions visibilityOptions = new VisibilityOptions(1);
    @NonNull
    private final ViewGroup containerView;
    @NonNull
    private final AutoRefreshController refreshController;
    @Nullable
    private BannerAdCallback callback;
    /**
     * Non-null only while a loaded ad waits for its container to become visible; destroyTracker
     * clears it.
     */
    @Nullable
    @VisibleForTesting
    ViewVisibilityTracker visibilityTracker;

    BannerAdImpl(@NonNull Activity context,
                 @NonNull ViewGroup containerView, @NonNull String adUnitId, @NonNull BannerSize bannerSize,
                 @NonNull AutoRefreshController refreshController,
                 @NonNull AdUnitStorage adUnitStorage) {
        super(context, adUnitId, AdType.BANNER, bannerSize, false, adUnitStorage);
        this.containerView = containerView;
        this.refreshController = refreshController;
        // Registers this banner so the controller's refresh ticks arrive at onRefresh.
        refreshController.setListener(this);
    }

    @Override
    @UiThread
    public void onActivityResumed() {
        super.onActivityResumed();
        if (state == BannerState.CLICK) {
            refreshController.setRefreshInterval(0);
            // After click we need refresh banner immediately
            reloadAd();
        }
        refreshController.onResume();
        if (visibilityTracker != null) {
            visibilityTracker.resume();
        }
    }

    @Override
    @UiThread
    public void onActivityPaused() {
        super.onActivityPaused();
        // The tracker is only stopped here, not destroyed, so onActivityResumed can restart the
        // same tracker.
        refreshController.onPause();
        if (visibilityTracker != null) {
            visibilityTracker.stop();
        }
    }

    @Override
    @UiThread
    public void onActivityDestroyed() {
        super.onActivityDestroyed();
        // Destroy pauses refresh the same way as onActivityPaused, then releases the tracker and
        // nulls the field.
        refreshController.onPause();
        destroyTracker();
    }

    @Override
    public boolean isAutoRefreshEnabled() {
        return refreshController.isEnabled();
    }

    @Override
    public void setAutoRefreshEnabled(boolean enableAutoRefresh) {
        refreshController.setEnabled(enableAutoRefresh);
        Logger.debug("Auto refresh for banner set to " + enableAutoRefresh);
    }

    @Nullable
    @Override
    public BannerAdCallback getCallback() {
        return callback;
    }

    @Override
    public void setCallback(@Nullable BannerAdCallback callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public ViewGroup getContainerView() {
        return containerView;
    }

    @NonNull
    @Override
    public BannerSize getBannerSize() {
        return bannerSize;
    }

    @Override
    protected void startMediation(@NonNull MediationCallResponse mediationResponse) {
        // The refresh interval is in seconds and the controller takes milliseconds; an interval of
        // 30 gives 30000.
        refreshController.setRefreshInterval(mediationResponse.getRefreshInterval() * 1000);
        // The interval is set before mediation starts, so it is already in place when a later load
        // result or impression starts the controller.
        super.startMediation(mediationResponse);
    }

    @NonNull
    @Override
    @UiThread
    protected MediationAdapter createAdapter(@NonNull MediationCommand mediationCommand) throws InvalidConfigurationException {
        return createMediationAdapter(mediationCommand);
    }

    @NonNull
    @UiThread
    protected BannerMediationAdapter createMediationAdapter(@NonNull MediationCommand mediationCommand) throws InvalidConfigurationException {
        // Each adapter gets a listener bound to its own command, so mediation events are reported
        // against the command that produced that adapter.
        final BannerMediationListener mediationListener =
                new MediationCallbackAdapter(mediationCommand);
        // The factory has one build overload per command kind: network client, server-fetched, or
        // MRAID HTML. It throws InvalidConfigurationException when an adapter cannot be
        // configured.
        return mediationCommand.createAdapter(new BannerAdapterFactory(mediationListener));
    }

    @Override
    protected void onAdLoaded() {
        // Drops any tracker left from an earlier load before deciding how this load's impression
        // will be registered.
        destroyTracker();
        // A visible container registers the impression now; otherwise a tracker waits for the
        // container to become visible. If no tracker can be made, the load is reported as an
        // error instead of loaded.
        if (visibilityChecker.isVisible(containerView, visibilityOptions)) {
            tryRegisterImpression();
        } else {
            visibilityTracker = ViewVisibilityTracker.from(containerView, visibilityOptions, visibilityChecker);
            if (visibilityTracker != null) {
                visibilityTracker.setListener(this);
            } else {
                onAdLoadResult(ResponseStatus.ERROR);
                return;
            }
        }
        // Reached on both the visible and the tracked path, so onAdLoaded is reported even while
        // the impression is still waiting for visibility.
        if (callback != null) {
            callback.onAdLoaded(this);
        }
    }

    @Override
    protected void onAdLoadResult(@NonNull ResponseStatus responseStatus) {
        // Used for failed loads: refresh is started so the controller's schedule later triggers
        // another load, and the callback receives onAdFailed with the status.
        destroyTracker();
        refreshController.onStart();
        if (callback != null) {
            callback.onAdFailed(this, responseStatus);
        }
    }

    @Override
    protected void onAdShown() {
        destroyTracker();
        refreshController.updateSchedule();
        if (callback != null) {
            callback.onAdOpened(this);
        }
    }

    @Override
    protected void onAdClicked() {
        destroyTracker();
        if (callback != null) {
            callback.onAdClicked(this);
        }
    }

    @Override
    protected void onAdClosed() {
        destroyTracker();
        if (callback != null) {
            callback.onAdClosed(this);
        }
    }

    @Override
    public void onRefresh() {
        reloadAd();
    }

    @Override
    public void onViewVisible(@NonNull View containerView) {
        tryRegisterImpression();
    }

    @Override
    public void onViewInvisible(@NonNull View containerView) {
        // Refresh pauses while the banner is off screen. It starts again through
        // tryRegisterImpression when the tracker reports the container visible.
        refreshController.onPause();
    }

    @VisibleForTesting
    void tryRegisterImpression() {
        // Refresh starts even when the ad is not ready, so a banner that cannot register an
        // impression is still reloaded on schedule.
        refreshController.onStart();
        // The cast assumes the adapter came from createMediationAdapter, which returns only
        // BannerMediationAdapter instances.
        if (isReady() && adapter != null) {
            ((BannerMediationAdapter) adapter).registerImpression();
        } else {
            Logger.info("Can't show ad ID: " + adUnitId + ". Cause it's not ready. State is " + state);
        }
    }

    /**
     * Calling this repeatedly is harmless, because a second call finds the field null and does
     * nothing.
     */
    private void destroyTracker() {
        if (visibilityTracker != null) {
            visibilityTracker.destroy();
            visibilityTracker = null;
        }
    }

    @Override
    public void reloadAd() {
        // Refresh ticks, the reload after a click and external reload calls all go through loadAd.
        loadAd();
    }

    /**
     * Reuses the base class's mediation event handling as the BannerMediationListener each adapter
     * reports to, and adds no behaviour of its own.
     */
    private final class MediationCallbackAdapter extends AbstractBanner<BannerMediationAdapter>.MediationEvents implements BannerMediationListener {
        private MediationCallbackAdapter(@NonNull MediationCommand mediationCommand) {
            super(mediationCommand);
        }
    }

    @VisibleForTesting
    class BannerAdapterFactory extends MediationAdapterFactory<BannerMediationAdapter> {
        @NonNull
        private final Activity activity;
        @NonNull
        private final BannerMediationListener listener;

        private BannerAdapterFactory(@NonNull BannerMediationListener listener) {
            this.listener = listener;
            // The cast relies on context being the Activity given to the BannerAdImpl constructor.
            activity = (Activity) context;
        }

        @Override
        @NonNull
        public BannerMediationAdapter build(@NonNull ClientAdCommand clientAdCommand) throws InvalidConfigurationException {
            return buildClientAdapter(clientAdCommand);
        }

        @Override
        @NonNull
        public BannerMediationAdapter build(@NonNull ServerAdCommand serverAdCommand) throws InvalidConfigurationException {
            return buildServerAdapter(serverAdCommand);
        }

        @Override
        @NonNull
        public BannerMediationAdapter build(@NonNull ShowAdCommand showAdCommand) throws InvalidConfigurationException {
            return buildMraidAdapter(showAdCommand);
        }

        @NonNull
        public BannerMediationAdapter buildClientAdapter(@NonNull ClientAdCommand clientAdCommand) throws InvalidConfigurationException {
            final String adNetworkId = clientAdCommand.getAdNetworkId();
            // Request data combines the stored user profile, this banner's size, the last known
            // device location and the command's server settings.
            final AdRequestData adRequestData = new AdRequestData.Builder()
                    .setUserProfile(UserDataStorage.getInstance().getUserData())
                    .setBannerSize(bannerSize)
                    .setLocation(DeviceInfo.getLastKnownLocation(BannerAdImpl.this.context.getApplicationContext()))
                    .setServerParameters(clientAdCommand.getSettings())
                    .build();
            // The ad network's config is looked up by its id, and that config builds the adapter
            // into this banner's container view.
            MediationConfig mediationConfig = MediationAdapterRegistry.getMediationConfig(adNetworkId);
            return mediationConfig.buildBannerAdAdapter(activity, containerView, adRequestData, listener, MediationLogger.LOGGER);
        }

        @NonNull
        public BannerMediationAdapter buildMraidAdapter(@NonNull ShowAdCommand showAdCommand) throws InvalidConfigurationException {
            return new MraidBannerAdapter(
                    activity, containerView, showAdCommand.getHtml(), showAdCommand.getCallbacks(), listener);
        }

        @NonNull
        public BannerMediationAdapter buildServerAdapter(@NonNull ServerAdCommand serverAdCommand) throws InvalidConfigurationException {
            final String requestData = serverAdCommand.getRequestData();
            final String mediationToken = serverAdCommand.getMediationToken();
            // Both values must be non-empty. A null or empty value for either aborts with
            // InvalidConfigurationException before any request object is built.
            if (TextUtils.isEmpty(requestData) || TextUtils.isEmpty(mediationToken)) {
                throw new InvalidConfigurationException("Not all mandatory parameters are present");
            }
            // Each server adapter gets its own HttpClient and GetAdLoader, and the call carries
            // this banner's ad unit id, type and size.
            final GetAdCall getAdCall = new GetAdCall(adUnitId, false, AdType.BANNER, bannerSize, mediationToken, requestData,
                    adUnitStorage, new HttpClient());
            final GetAdLoader getAdLoader = new GetAdLoader(activity, getAdCall);
            return new BannerAdAdapter(activity, containerView, serverAdCommand, getAdLoader, listener);
        }
    }
}
