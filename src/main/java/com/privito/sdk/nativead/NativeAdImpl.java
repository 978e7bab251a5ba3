/*
 * Native ad for the rendered-view API, built on the shared banner lifecycle. For each mediation
 * command, createAdapter uses the nested factory to turn a client, server or show command into a
 * native mediation adapter that reports through its own per-command listener. With dynamic
 * templates on, requestAd also fetches a layout template on a separate loader when the unit
 * storage has no usable one. onAdLoaded returns early until the stored template has a layout and
 * the ad is ready, and the template loader also calls onAdLoaded, so the loaded callback fires on
 * whichever of the two finishes last. Rendering needs a ready ad, and a dynamic view is inflated
 * from the stored template before the adapter fills it.
 */
package com.privito.sdk.nativead;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.util.Printer;

import com.privito.sdk.banner.AbstractBanner;
import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.banner.ClientAdCommand;
import com.privito.sdk.banner.LayoutConfig;
import com.privito.sdk.banner.MediationCommand;
import com.privito.sdk.banner.ServerAdCommand;
import com.privito.sdk.banner.ShowAdCommand;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.device.DeviceInfo;
import com.privito.sdk.listeners.NativeAdCallback;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.mediation.AdRequestData;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.mediation.Dumpable;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.mediation.MediationAdapterFactory;
import com.privito.sdk.mediation.MediationAdapterRegistry;
import com.privito.sdk.mediation.MediationConfig;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.NativeMediationAdapter;
import com.privito.sdk.mediation.NativeMediationListener;
import com.privito.sdk.mediation.PhasedLoadable;
import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.mediation.VisibilityChecker;
import com.privito.sdk.network.DynamicLayoutLoader;
import com.privito.sdk.network.GetAdCall;
import com.privito.sdk.network.GetAdLoader;
import com.privito.sdk.network.HandshakeCall;
import com.privito.sdk.network.Loader;
import com.privito.sdk.network.NetworkException;
import com.privito.sdk.network.VideoCompleteRequest;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.network.response.MediationCallResponse;
import com.privito.sdk.user.UserDataStorage;

import java.io.IOException;

public class NativeAdImpl
    extends AbstractBanner<NativeMediationAdapter>
    implements NativeAd {

    @Nullable
    private NativeAdCallback callback;
    @Nullable
    private NativeAdView adView;
    @NonNull
    private final VisibilityChecker visibilityChecker;
    /**
     * Tracks whether the activity is resumed. renderAdView() refuses to render while this is
     * false.
     */
    private boolean resumed;

    /**
     * Copied from the adapter each time onAdLoaded gets past its template gate.
     */
    public int uniqueId;
    /**
     * When set, destroy only stops the loader instead of running the full base destroy.
     */
    boolean destroyPending;

    @VisibleForTesting
    public boolean cacheEnabled;

    private final boolean dynamicTemplate;

    /**
     * Created lazily by getTemplateLoader. destroy releases it and clears it, so a later request
     * creates a new one.
     */
    @Nullable
    private Loader dynamicTemplateLoader;
    /**
     * Built once on first use and reused by every later template request.
     */
    @Nullable
    private Loader.Loadable templateLoadable;

    /**
     * Passed unchanged to the show and server adapters the factory builds.
     */
    @Nullable
    private final PhasedLoadable.Listener phasedListener;

    NativeAdImpl(@NonNull Context context,
                 @NonNull String adUnitId,
                 @Nullable NativeAdView adView,
                 @NonNull VisibilityChecker visibilityChecker,
                 @Nullable PhasedLoadable.Listener phasedListener,
                 boolean dynamicTemplate) {
        super(
            context,
            adUnitId,
            AdType.NATIVE,
            BannerSize.BANNER_SIZE_INTERSTITIAL,
            false,
            AdUnitStorage.getInstance(adUnitId, AdType.NATIVE)
        );
        this.adView = adView;
        this.visibilityChecker = visibilityChecker;
        this.phasedListener = phasedListener;
        this.dynamicTemplate = dynamicTemplate;
    }

    @Override
    @UiThread
    public void onActivityResumed() {
        // Set before calling the base on resume and cleared after it on pause, so the flag reads
        // true while the base handles either event.
        resumed = true;
        super.onActivityResumed();
    }

    @Override
    @UiThread
    public void onActivityPaused() {
        super.onActivityPaused();
        resumed = false;
    }

    @Override
    @NonNull
    @UiThread
    protected NativeMediationAdapter createAdapter(@NonNull MediationCommand mediationCommand) throws InvalidConfigurationException {
        return createNativeAdapter(mediationCommand);
    }

    @UiThread
    public void renderWithChecker(@NonNull NativeAdView nativeAdView, @NonNull VisibilityChecker visibilityChecker) {
        // Rendering needs a ready ad and a current adapter. Otherwise it only logs the state.
        if (isReady() && adapter != null) {
            if (nativeAdView instanceof DynamicNativeAdView) {
                // Earlier children are removed so that inflating again does not stack a second
                // layout on top of the first.
                if (nativeAdView.getChildCount() > 0) {
                    nativeAdView.removeAllViews();
                }
                LayoutConfig template = adUnitStorage.getDynamicLayoutTemplate();
                // The children are already gone at this point, so a missing template leaves the
                // view empty.
                if (template == null) {
                    Logger.error("Can't show ad ID: " + adUnitId + ". Dynamic template it's not ready. State is " + state);
                    return;
                }
                ((DynamicNativeAdView)nativeAdView).inflate(nativeAdView.getContext(), template);
            }
            // The adapter fills the view and tracks impressions using the given checker and the
            // unit's impression options.
            adapter.renderAdView(nativeAdView, visibilityChecker, adUnitStorage.getImpressionOptions());
        } else {
            Logger.info("Can't show ad ID: " + adUnitId + ". Cause it's not ready. State is " + state);
        }
    }

    @Override
    @UiThread
    public void renderAdView(@NonNull NativeAdView nativeAdView) {
        renderWithChecker(nativeAdView, visibilityChecker);
    }

    @UiThread
    @Nullable
    @Override
    public NativeAdView renderAdView() {
        NativeAdView result = null;
        // Uses the view passed at construction. It returns null while paused or when no view was
        // given, for example if onActivityResumed has not run yet.
        if (resumed && adView != null) {
            renderAdView(adView);
            // The view is returned whenever the activity is resumed, even if renderAdView logged
            // that the ad was not ready.
            result = adView;
        } else {
            Logger.info("Can't show ad ID: " + adUnitId + ". Cause it's not visible.");
            if (!resumed) {
                Logger.info("Please check that onActivityResumed() is called before showAd()");
            }
        }
        return result;
    }

    @Nullable
    @Override
    public NativeAdCallback getCallback() {
        return callback;
    }

    @Override
    public void setCallback(@Nullable NativeAdCallback callback) {
        this.callback = callback;
    }

    @Override
    @Nullable
    public NativeAdView getAdView() {
        return adView;
    }

    @Override
    @UiThread
    public void requestAd() {
        // The base request runs first. The template fetch then runs alongside it.
        super.requestAd();
        if (dynamicTemplate) {
            LayoutConfig template = adUnitStorage.getDynamicLayoutTemplate();
            // A usable template already in storage is reused. A fetch happens only when the
            // template is missing or not usable.
            if (template == null || !template.isUsable()) {
                // The result goes to loaderCallback, which stores the template and calls
                // onAdLoaded, or fails the load.
                getTemplateLoader().startLoading(
                    getTemplateLoadable(),
                    loaderCallback
                );
            }
        }
    }

    @Override
    public void destroy() {
        // The pending path stops only the loader. Both paths release the template loader and drop
        // the view.
        if (destroyPending) {
            stopLoader();
        } else {
            super.destroy();
        }
        if (dynamicTemplateLoader != null) {
            dynamicTemplateLoader.release();
            dynamicTemplateLoader = null;
        }
        adView = null;
    }

    @Override
    protected void handleResponse(@NonNull MediationCallResponse response) {
        // The flag is read before delegating, so any adapter the factory builds while the base
        // handles this response sees this response's value.
        cacheEnabled = response.isNativeVideoAllowed();
        super.handleResponse(response);
    }

    @NonNull
    @UiThread
    protected NativeMediationAdapter createNativeAdapter(@NonNull final MediationCommand mediationCommand) throws InvalidConfigurationException {
        // Each command gets its own listener, so events can be checked against that command, as
        // isStale does in onVideoComplete.
        NativeAdMediationListener listener = new NativeAdMediationListener(mediationCommand);
        // The cast holds for this factory because each of its three build methods returns a
        // NativeMediationAdapter.
        return (NativeMediationAdapter) mediationCommand.createAdapter(new NativeAdAdapterFactory(listener));
    }

    @Override
    protected void onAdLoaded() {
        if (dynamicTemplate) {
            LayoutConfig dynamicLayoutTemplate = adUnitStorage.getDynamicLayoutTemplate();
            // Without a layout, or with the ad not yet ready, this returns early. The other
            // completion path calls this method again later.
            if (dynamicLayoutTemplate == null || !dynamicLayoutTemplate.hasLayout() || !isReady()) {
                return;
            }
        }

        if (callback != null) {
            callback.onAdLoaded(this);
        }
        if (adapter != null) {
            // Read after the callback, so the callback still sees the previous uniqueId.
            uniqueId = adapter.getUniqueId();
        }
    }

    @Override
    protected void onAdLoadResult(@NonNull ResponseStatus responseStatus) {
        if (callback != null) {
            callback.onAdFailed(this, responseStatus);
        }
    }

    @Override
    protected void onAdShown() {
        if (callback != null) {
            callback.onAdOpened(this);
        }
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
    private Loader getTemplateLoader() {
        if (dynamicTemplateLoader == null) {
            dynamicTemplateLoader = new Loader("Privito_Loader_DynamicTemplate");
        }
        return dynamicTemplateLoader;
    }

    @NonNull
    private Loader.Loadable getTemplateLoadable() {
        // Both network objects are built only once, because the result is cached in
        // templateLoadable.
        if (templateLoadable == null) {
            HandshakeCall handshakeCall = new HandshakeCall(
                adUnitId,
                disableClientAdapters,
                AdType.NATIVE,
                adUnitStorage,
                new HttpClient(false)
            );
            // The layout loader combines the handshake call with its own HTTP client.
            templateLoadable = new DynamicLayoutLoader(
                context,
                adUnitId,
                adUnitStorage,
                handshakeCall,
                new HttpClient(false)
            );
        }
        return templateLoadable;
    }

    /**
     * Runs on the main handler, posted from reportVideoCompletion.
     */
    private void notifyAdCompleted() {
        if (callback != null) {
            callback.onAdCompleted(this);
        }
    }

    public void dump(@NonNull Printer pw, @NonNull String prefix) {
        // Prints toString and the identity hash in hex, for example "NativeAd (id:3, state:X)
        // {1b6d3586}". If the adapter supports dumping, its output follows, indented two more
        // spaces.
        pw.println(prefix + "NativeAd (" + toString() + ") {" + Integer.toHexString(System.identityHashCode(this)) + '}');
        if (adapter instanceof Dumpable) {
            ((Dumpable)adapter).dump(pw, prefix + "  ");
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "id:" + instanceId + ", state:" + state;
    }

    private void failLoad(@NonNull ResponseStatus responseStatus) {
        // The failure is reported first. Then any adapter still loading is interrupted so that it
        // stops its work.
        notifyFailure(responseStatus);

        if (pendingAdapter != null) {
            pendingAdapter.interruptLoadAd();
        }
    }

    /**
     * Builds one adapter per command kind. All of them report through the same per-command
     * listener.
     */
    private class NativeAdAdapterFactory extends MediationAdapterFactory {
        @NonNull
        private final NativeMediationListener listener;

        @Override
        @NonNull
        public MediationAdapter build(@NonNull ClientAdCommand command) throws InvalidConfigurationException {
            return createMediationAdapter(command);
        }

        @Override
        @NonNull
        public MediationAdapter build(@NonNull ServerAdCommand command) throws InvalidConfigurationException {
            return createAdCallAdapter(command);
        }

        @Override
        @NonNull
        public MediationAdapter build(@NonNull ShowAdCommand command) throws InvalidConfigurationException {
            return createNativeAdapter(command);
        }

        private NativeAdAdapterFactory(@NonNull NativeMediationListener listener) {
            this.listener = listener;
        }

        @NonNull
        public NativeMediationAdapter createMediationAdapter(@NonNull ClientAdCommand command) throws InvalidConfigurationException {
            AdRequestData adRequestData;
            final String adNetworkId = command.getAdNetworkId();

            // Request data combines the stored user profile, the device's last known location and
            // the server settings carried by the command.
            adRequestData = new AdRequestData.Builder()
                    .setUserProfile(UserDataStorage.getInstance().getUserData())
                    .setBannerSize(BannerSize.BANNER_SIZE_INTERSTITIAL)
                    .setLocation(DeviceInfo.getLastKnownLocation(context.getApplicationContext()))
                    .setServerParameters(command.getSettings())
                    .build();

            // The network id selects the registered mediation config, which builds the third-party
            // native adapter.
            MediationConfig mediationConfig = MediationAdapterRegistry.getMediationConfig(adNetworkId);

            // Create ad native adapter
            return mediationConfig.buildNativeAdAdapter(
                    context,
                    adNetworkId,
                    adRequestData,
                    cacheEnabled,
                    listener,
                    MediationLogger.LOGGER
            );
        }

        @NonNull
        public NativeMediationAdapter createNativeAdapter(@NonNull ShowAdCommand command) throws InvalidConfigurationException {
            // For a show command, the ad data and tracking callbacks come straight from the
            // command, so nothing is fetched here.
            return new com.privito.sdk.adapter.NativeAdAdapter(
                    context,
                    command.getNativeData(),
                    command.getCallbacks(),
                    cacheEnabled,
                    phasedListener,
                    listener,
                    MediationLogger.LOGGER
            );
        }

        @NonNull
        public NativeMediationAdapter createAdCallAdapter(@NonNull ServerAdCommand command) throws InvalidConfigurationException {
            final String requestData = command.getRequestData();
            final String mediationToken = command.getMediationToken();

            // Both values are required. TextUtils.isEmpty treats null as empty, so a missing value
            // also throws.
            if (TextUtils.isEmpty(requestData) || TextUtils.isEmpty(mediationToken)) {
                throw new InvalidConfigurationException("Not all mandatory parameters are present");
            }

            // Fetches the ad from the server using the command's mediation token and request data.
            GetAdCall getAdCall = new GetAdCall(
                    adUnitId,
                    false,
                    AdType.NATIVE,
                    BannerSize.BANNER_SIZE_INTERSTITIAL,
                    mediationToken,
                    requestData,
                    adUnitStorage,
                    new HttpClient()
            );
            GetAdLoader adLoader = new GetAdLoader(context, getAdCall);

            // Create GetAd adapter
            return new com.privito.sdk.adapter.GetAdNativeAdapter(
                    context,
                    command,
                    cacheEnabled,
                    adLoader,
                    phasedListener,
                    listener,
                    MediationLogger.LOGGER
            );
        }

    }

    /**
     * Adds video-completion handling to the base mediation events for one command.
     */
    private final class NativeAdMediationListener
        extends AbstractBanner<NativeMediationAdapter>.MediationEvents
        implements NativeMediationListener {

        private NativeAdMediationListener(@NonNull MediationCommand mediationCommand) {
            super(mediationCommand);
        }

        @Override
        public final void onVideoComplete() {
            // Completions from a command that is no longer current are ignored.
            if (!isStale(mediationCommand)) {
                reportVideoCompletion(mediationCommand);
            }
        }

        @CallSuper
        final void reportVideoCompletion(@NonNull MediationCommand mediationCommand) {
            Logger.info(String.format("Ad video from [%s] network is completed", mediationCommand.getAdNetworkId()));
            String mediationToken = mediationCommand.getMediationToken();

            Logger.debug("With token: " + mediationToken);
            // The app callback is posted to the main thread, while the completion report below is
            // sent from the current thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyAdCompleted();
                }
            });
            new VideoCompleteRequest()
                .setAdUnitId(adUnitId)
                .setDisableClientAdapters(disableClientAdapters)
                .setAdType(AdType.NATIVE)
                .setAdNetworkId(mediationCommand.getAdNetworkId())
                .setMediationToken(mediationCommand.getMediationToken())
                .send(context.getApplicationContext());
        }
    }

    @NonNull
    private final Loader.Callback loaderCallback = new Loader.Callback() {
        @Override
        @UiThread
        public void onLoadCompleted(@NonNull Loader.Loadable loadable) {
            // The cast holds because this callback is only passed to loads of the
            // DynamicLayoutLoader from getTemplateLoadable.
            LayoutConfig template = ((DynamicLayoutLoader)loadable).getTemplate();
            if (template != null) {
                // The template is stored before onAdLoaded, so its template check can pass.
                adUnitStorage.setDynamicLayoutTemplate(template);
                onAdLoaded();
            } else {
                failLoad(ResponseStatus.ERROR);
            }
        }

        @Override
        @UiThread
        public void onLoadCanceled(@NonNull Loader.Loadable loadable) {
            // A cancelled fetch reports EMPTY, while a loader error or a null template reports
            // ERROR.
            failLoad(ResponseStatus.EMPTY);
        }

        @Override
        @UiThread
        public void onLoadError(@NonNull Loader.Loadable loadable, @NonNull IOException exception) {
            // Network exceptions are logged by message only. Other exceptions also log the stack
            // trace.
            if (exception instanceof NetworkException) {
                Logger.error(exception.getMessage());
            } else {
                Logger.error(exception.getMessage(), exception);
            }
            failLoad(ResponseStatus.ERROR);
        }
    };

    @Override
    public void reloadAd() {
        loadAd();
    }

}
