/*
 * Manages one mediated banner ad. It fetches a mediation response over the network, then tries the
 * response's commands one at a time through adapters that subclasses create, until one loads.
 * loadAd checks the state, the request cooldown and the loaded ad's TTL. requestAd starts the
 * shared Loader, and the Loader.Callback methods pass an OK response to startMediation, which
 * points a command chain at index 0 and starts the first pending adapter. Each adapter reports
 * through a MediationEvents listener, which drops events from commands that are no longer current,
 * moves to the next command on failure, promotes the pending adapter on success, and reports
 * impressions and clicks. The fields state, commandChain, adapter and pendingAdapter are shared by
 * all these paths and are annotated for main-thread use, and subclass callbacks are posted through
 * mainHandler.
 */
package com.privito.sdk.banner;

import android.Manifest;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;

import com.privito.sdk.CallbackService;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.insights.Insights;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.Latency;
import com.privito.sdk.mediation.Latent;
import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.mediation.MediationListener;
import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.network.CallbackReportRequest;
import com.privito.sdk.network.ExternalReportRequest;
import com.privito.sdk.network.ImpressionRequest;
import com.privito.sdk.network.Loader;
import com.privito.sdk.network.Loader.Loadable;
import com.privito.sdk.network.MediationCall;
import com.privito.sdk.network.MediationLoader;
import com.privito.sdk.network.NetworkException;
import com.privito.sdk.network.SimpleApiRequest;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.network.response.MediationCallResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public abstract class AbstractBanner<Adapter extends MediationAdapter> implements DelayedTask.Callback, Loader.Callback {
    @NonNull
    protected static final Handler mainHandler = new Handler(Looper.getMainLooper());
    @NonNull
    public final String instanceId = UUID.randomUUID().toString();
    @NonNull
    protected final Context context;
    @NonNull
    protected final String adUnitId;
    @NonNull
    protected final AdUnitStorage adUnitStorage;
    @NonNull
    protected final AdType adType;
    @NonNull
    protected final BannerSize bannerSize;

    @UiThread
    protected abstract void onAdLoaded();

    @UiThread
    protected abstract void onAdLoadResult(@NonNull ResponseStatus status);

    @NonNull
    @UiThread
    protected abstract Adapter createAdapter(@NonNull MediationCommand command) throws InvalidConfigurationException;

    @UiThread
    protected abstract void onAdShown();

    @UiThread
    protected abstract void onAdClicked();

    @UiThread
    protected abstract void onAdClosed();

    /**
     * Passed to the MediationCall and copied into every report request this banner sends.
     */
    protected final boolean disableClientAdapters;
    @NonNull
    private final Loadable loadable;
    @NonNull
    private final DelayedTask timeoutController;
    @Nullable
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public BannerState state;
    @Nullable
    @VisibleForTesting
    Long loadedAtMillis;
    @Nullable
    private MediationCommandChain commandChain;
    @Nullable
    private Loader loader;
    @Nullable
    public Adapter adapter;
    @Nullable
    @VisibleForTesting
    protected Adapter pendingAdapter;



    protected AbstractBanner(@NonNull final Context context,
                             @NonNull final String id,
                             @NonNull final AdType adType,
                             @NonNull final BannerSize size,
                             final boolean disableClientAdapters,
                             @NonNull AdUnitStorage adUnitStorage) {
        this.context = context;
        this.adUnitId = id;
        this.adType = adType;
        this.bannerSize = size;
        this.disableClientAdapters = disableClientAdapters;
        this.adUnitStorage = adUnitStorage;
        this.loadable = new MediationLoader(context, new MediationCall(
                id,
                disableClientAdapters,
                adType,
                size,
                adUnitStorage,
                new HttpClient()));
        this.timeoutController = new DelayedTask(mainHandler, this);
        Insights.scheduleRefresh(context);
        // state is set to INITIAL only if the service check passes; on
        // InvalidConfigurationException it stays null, which disables loadAd.
        try {
            CallbackService.checkIfServiceAvailable(context);
            state = BannerState.INITIAL;
            Logger.info("Created " + adType + " banner: \n" +
                    "with id: " + instanceId + "\n" +
                    "with adUnit id: " + this.adUnitId + "\n" +
                    "with size: " + this.bannerSize);
        } catch (InvalidConfigurationException e) {
            Logger.error(e.getMessage());
        }
    }

    @CallSuper
    @UiThread
    public void onActivityResumed() {
        if (adapter != null) adapter.onActivityResumed();
        if (pendingAdapter != null) pendingAdapter.onActivityResumed();
    }

    @CallSuper
    @UiThread
    public void onActivityPaused() {
        if (adapter != null) adapter.onActivityPaused();
        if (pendingAdapter != null) pendingAdapter.onActivityPaused();
    }

    @CallSuper
    @UiThread
    public void onActivityDestroyed() {
        // Destroying on activity destroy releases both adapters, the loader and the pending
        // timeout.
        destroy();
    }

    @CallSuper
    @UiThread
    protected void destroy() {
        // Both adapters are told about the destroy but the fields keep their references.
        if (adapter != null) adapter.onActivityDestroyed();
        if (pendingAdapter != null) pendingAdapter.onActivityDestroyed();
        // Cleared so a later getLoader call builds a fresh Loader.
        if (loader != null) {
            loader.release();
            loader = null;
        }
        // Cancelled so onTimeout cannot interrupt an adapter after the banner is gone.
        timeoutController.cancel();
        Logger.info("Destroy ad ID: " + adUnitId);
    }

    @NonNull
    public String getAdUnitId() {
        return adUnitId;
    }

    @NonNull
    public Context getContext() {
        return context;
    }

    public boolean isReady() {
        // Null state, for example after a failed service check, counts as not ready.
        return state != null && state.isShowable();
    }

    @RequiresPermission(Manifest.permission.INTERNET)
    @UiThread
    public void loadAd() {
        // Fails fast off the main thread, because state and adapters are changed here without
        // locking.
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new RuntimeException("This method must be called from the UI thread");
        // With no state, set only after a failed service check, the call does nothing at all, not
        // even a failure callback.
        if (state != null) {
            Logger.info("Loading ad ID: " + adUnitId);
            Logger.info(String.format("Ad state is [%s]", state));
            // INITIAL, IMPRESSION and CLICK may request only once the request cooldown has passed;
            // otherwise the caller gets ERROR and the state is left as it is. LOADED reuses the ad
            // unless its TTL has run out. LOADING and every other state only log, so no parallel
            // request starts.
            switch (state) {
                case INITIAL:
                case IMPRESSION:
                case CLICK:
                    if (!adUnitStorage.isRequestTimeoutElapsed()) {
                        long seconds = adUnitStorage.getRequestTimeoutRemainingSeconds();
                        Logger.info(String.format("Too many requests. Next loading after %s seconds", seconds));
                        notifyFailure(ResponseStatus.ERROR);
                    } else {
                        requestAd();
                    }
                    break;
                case LOADED:
                    // A LOADED state with no load time is treated like an expired ad and reloads.
                    if (loadedAtMillis == null || adUnitStorage.isTtlExpired(loadedAtMillis)) {
                        requestAd();
                    } else {
                        Logger.info("Ad has been loaded already");
                        // The subclass gets onAdLoaded synchronously here, whereas a fresh load
                        // posts it.
                        onAdLoaded();
                    }
                    break;
                default:
                    Logger.info(String.format("Ad state is in [%s] state, can't load", state));
                    break;
            }
        }
    }

    @CallSuper
    @UiThread
    protected void stopLoader() {
        if (loader != null) {
            loader.release();
            loader = null;
        }
    }

    protected void setState(@NonNull final BannerState state) {
        this.state = state;
        Logger.debug("Banner in " + state.name() + " state");
    }



    @UiThread
    public void requestAd() {
        // Cleared before leaving LOADED, so the old ad's time cannot be used for a TTL check once
        // this load finishes.
        this.loadedAtMillis = null;
        setState(BannerState.LOADING);
        getLoader().startLoading(loadable, this);
    }

    @UiThread
    protected void handleResponse(@NonNull final MediationCallResponse response) {
        startMediation(response);
    }

    @CallSuper
    @UiThread
    protected void startMediation(@NonNull final MediationCallResponse response) {
        try {
            // MediationCommandChain throws when the command list is empty or its first entry is
            // null, and that is reported as ERROR. The chain is set before the adapter starts, so
            // the new adapter's events are not seen as stale.
            this.commandChain = new MediationCommandChain(response.getCommands(), 0);
            this.pendingAdapter = createAdapter(commandChain.getCurrent());
            pendingAdapter.loadAd();
        } catch (InvalidConfigurationException e) {
            Logger.error("Exception in mediation response", e);
            notifyFailure(ResponseStatus.ERROR);
        }
    }

    @CallSuper
    @UiThread
    protected void notifyFailure(@NonNull final ResponseStatus status) {
        // Only LOADING goes back to INITIAL. For example, a load refused by the cooldown while the
        // state is IMPRESSION keeps IMPRESSION.
        if (state == BannerState.LOADING) setState(BannerState.INITIAL);
        onAdLoadResult(status);
    }



    @Override
    @UiThread
    public void onLoadCompleted(@NonNull Loadable loadable) {
        // The cast holds because requestAd only ever starts this banner's MediationLoader. A
        // missing response or any status other than OK is reported as EMPTY.
        MediationCallResponse response = ((MediationLoader) loadable).getResponse();
        if (response == null || response.getStatus() != ResponseStatus.OK) {
            notifyFailure(ResponseStatus.EMPTY);
        } else {
            handleResponse(response);
        }
    }

    @Override
    @UiThread
    public void onLoadCanceled(@NonNull Loadable loadable) {
        notifyFailure(ResponseStatus.EMPTY);
    }

    @Override
    @UiThread
    public void onLoadError(@NonNull Loadable loadable, @NonNull IOException e) {
        // NetworkException is logged by message only; other I/O errors are logged with their stack
        // trace.
        if (e instanceof NetworkException) {
            Logger.error(e.getMessage());
        } else {
            Logger.error(e.getMessage(), e);
        }
        notifyFailure(ResponseStatus.ERROR);
    }



    @Override
    public void onTimeout() {
        // Only interrupts the adapter that is still loading; what follows depends on the listener
        // calls that adapter makes next.
        if (pendingAdapter != null) {
            pendingAdapter.interruptLoadAd();
        }
    }



    @NonNull
    protected Loader getLoader() {
        // Created lazily, and again after stopLoader or destroy has released it.
        if (loader == null) {
            loader = new Loader("Privito_Loader_Ad");
        }
        return loader;
    }



    /**
     * Listener bound to one mediation command. Each public callback is final and first checks
     * isStale, then runs an overridable log hook whose base behaviour must be kept (CallSuper).
     * shownFlag and clickedFlag make this listener report an impression and a click at most once;
     * a successful load resets both.
     */
    public abstract class MediationEvents implements MediationListener {
        @NonNull
        protected final MediationCommand mediationCommand;
        boolean shownFlag;
        boolean clickedFlag;
        @NonNull
        private final Latency.Builder latencyBuilder = new Latency.Builder();

        protected MediationEvents(@NonNull MediationCommand command) {
            this.mediationCommand = command;
        }

        @Override
        public final void onStartLoad() {
            if (!isStale(mediationCommand)) {
                logLoadStart(mediationCommand);
            }
        }

        @CallSuper
        void logLoadStart(@NonNull MediationCommand command) {
            Logger.info(String.format("Ad from [%s] network is start load", command.getAdNetworkId()));
            Logger.debug("With token: " + command.getMediationToken());
            latencyBuilder.startClientMeasure();
            // Arms the timeout with this command's own adapter timeout, in milliseconds.
            timeoutController.schedule(command.getAdapterTimeoutMillis());
        }

        @Override
        public final void onFailedToLoad(@NonNull final AdapterStatus status) {
            if (!isStale(mediationCommand)) {
                logLoadFailure(mediationCommand, status);
            }
        }

        @CallSuper
        protected void logLoadFailure(@NonNull final MediationCommand command, @NonNull AdapterStatus status) {
            Logger.info(String.format("Ad from [%s] network is failed to load", command.getAdNetworkId()));
            Logger.debug("With status: " + status + ", with token: " + command.getMediationToken());
            latencyBuilder.stopClientMeasure();
            timeoutController.cancel();
            // The load goes on while commands remain, so loadAd starts no parallel request.
            if (state == BannerState.LOADING && (commandChain == null || !commandChain.hasNext())) setState(BannerState.INITIAL);
            // Only client-side ad commands send an external failure report.
            if (command.getType() == CommandType.GET_CLIENT_AD) {
                new ExternalReportRequest()
                        .setAdUnitId(adUnitId)
                        .setDisableClientAdapters(disableClientAdapters)
                        .setAdType(adType)
                        .setAdNetworkId(command.getAdNetworkId())
                        .setMediationToken(command.getMediationToken())
                        .setLatency(latencyBuilder.build())
                        .setStatus(status)
                        .execute(context.getApplicationContext());
            }
            // The failed adapter is invalidated, but the field keeps it until the next
            // createAdapter call replaces it.
            if (pendingAdapter != null) pendingAdapter.invalidateAd();
            if (commandChain != null && commandChain.hasNext()) {
                // Posted, so the next adapter is created on a later main-loop turn rather than
                // inside the failing adapter's callback.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // hasNext guarantees the index is in range, so next can throw only for
                            // a null entry, and that ends mediation with ERROR.
                            commandChain = commandChain.next();
                            pendingAdapter = createAdapter(commandChain.getCurrent());
                            pendingAdapter.loadAd();
                        } catch (InvalidConfigurationException e) {
                            Logger.error("Exception in mediation response", e);
                            notifyFailure(ResponseStatus.ERROR);
                        }
                    }
                });
            } else {
                ResponseStatus parsedStatus = null;
                switch (status) {
                    case OK:
                        parsedStatus = ResponseStatus.OK;
                        break;
                    case EMPTY:
                        parsedStatus = ResponseStatus.EMPTY;
                        break;
                    case ERROR:
                        parsedStatus = ResponseStatus.ERROR;
                        break;
                }
                final ResponseStatus sdkStatus = parsedStatus;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onAdLoadResult(sdkStatus);
                    }
                });
            }
        }

        @Override
        public final void onBannerLoaded() {
            if (!isStale(mediationCommand)) {
                logLoadSuccess(mediationCommand);
            }
        }

        @CallSuper
        protected void logLoadSuccess(@NonNull final MediationCommand command) {
            Logger.info(String.format("Ad from [%s] network is loaded", command.getAdNetworkId()));
            Logger.debug("With token: " + command.getMediationToken());
            latencyBuilder.stopClientMeasure();
            // The previously shown ad is invalidated before the newly loaded adapter takes its
            // place.
            if (adapter != null) {
                adapter.invalidateAd();
                adapter = null;
            }
            adapter = pendingAdapter;
            pendingAdapter = null;
            timeoutController.cancel();
            // Resets this listener's flags so the new ad's first impression and first click are
            // reported.
            this.shownFlag = false;
            this.clickedFlag = false;
            setState(BannerState.LOADED);
            // Uses uptime, which does not advance during deep sleep, and is set after LOADED so
            // loadAd's TTL check sees a value.
            loadedAtMillis = SystemClock.uptimeMillis();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onAdLoaded();
                }
            });
            if (command.getType() == CommandType.GET_CLIENT_AD) {
                new ExternalReportRequest()
                        .setAdUnitId(adUnitId)
                        .setDisableClientAdapters(disableClientAdapters)
                        .setAdType(adType)
                        .setAdNetworkId(command.getAdNetworkId())
                        .setMediationToken(command.getMediationToken())
                        .setLatency(latencyBuilder.build())
                        .setStatus(AdapterStatus.OK)
                        .execute(context.getApplicationContext());
            }
        }

        @Override
        public final void onBannerShow() {
            onBannerShow(Collections.<String>emptyList());
        }

        @Override
        public final void onBannerShow(@NonNull List<String> callbackUrls) {
            if (!isStale(mediationCommand)) {
                logShown(mediationCommand, callbackUrls);
            }
        }

        @CallSuper
        protected void logShown(@NonNull final MediationCommand command,
                                @NonNull final List<String> callbackUrls) {
            // Only the first show is reported. It starts the impression cooldown that loadAd
            // checks, moves to IMPRESSION, and sends one ImpressionRequest plus one request per
            // callback URL.
            if (!shownFlag) {
                shownFlag = true;
                Logger.info(String.format("Ad from [%s] network is shown", command.getAdNetworkId()));
                Logger.debug("With token: " + command.getMediationToken());
                adUnitStorage.startRequestTimeoutByImpression();
                setState(BannerState.IMPRESSION);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onAdShown();
                    }
                });
                new ImpressionRequest()
                        .setAdUnitId(adUnitId)
                        .setDisableClientAdapters(disableClientAdapters)
                        .setAdType(adType)
                        .setAdNetworkId(command.getAdNetworkId())
                        .setMediationToken(command.getMediationToken())
                        .setLatency(getLatency())
                        .execute(context.getApplicationContext());
                for (String callbackUrl : callbackUrls) {
                    new CallbackReportRequest()
                            .setUrl(callbackUrl)
                            .execute(context.getApplicationContext());
                }
            }
        }

        @Override
        public final void onBannerClicked() {
            if (!isStale(mediationCommand)) {
                logClicked(mediationCommand, Collections.<String>emptyList(), Collections.<String>emptyList());
            }
        }

        @Override
        public final void onBannerClicked(@NonNull List<String> clickUrls,
                                          @NonNull List<String> impressionUrls) {
            if (!isStale(mediationCommand)) {
                logClicked(mediationCommand, clickUrls, impressionUrls);
            }
        }

        @CallSuper
        final void logClicked(@NonNull final MediationCommand command,
                              @NonNull final List<String> clickUrls,
                              @NonNull final List<String> impressionUrls) {
            if (!clickedFlag) {
                clickedFlag = true;
                // A click before any show reports the impression first, using the click's
                // impression URLs, so the state passes through IMPRESSION and ends at CLICK.
                if (!shownFlag) {
                    logShown(command, impressionUrls);
                }
                Logger.info(String.format("Ad from [%s] network is clicked", command.getAdNetworkId()));
                Logger.debug("With token: " + command.getMediationToken());
                adUnitStorage.startRequestTimeoutByClick();
                setState(BannerState.CLICK);
                // Clearing the chain makes every later event from any listener stale, including a
                // later close from this one, until startMediation builds a new chain.
                commandChain = null;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onAdClicked();
                    }
                });
                // The click is reported without latency, then each click URL goes out as its own
                // callback request.
                new SimpleApiRequest()
                        .setAdUnitId(adUnitId)
                        .setDisableClientAdapters(disableClientAdapters)
                        .setAdType(adType)
                        .setAdNetworkId(command.getAdNetworkId())
                        .setMediationToken(command.getMediationToken())
                        .execute(context.getApplicationContext());
                for (String clickUrl : clickUrls) {
                    new CallbackReportRequest()
                            .setUrl(clickUrl)
                            .execute(context.getApplicationContext());
                }
            }
        }

        @Override
        public final void onBannerClose() {
            if (!isStale(mediationCommand)) {
                logClosed(mediationCommand);
            }
        }

        @CallSuper
        final void logClosed(@NonNull final MediationCommand command) {
            Logger.info(String.format("Ad from [%s] network is closed", command.getAdNetworkId()));
            Logger.debug("With token: " + command.getMediationToken());
            // Going back to INITIAL lets the next loadAd request again once the cooldown allows
            // it.
            setState(BannerState.INITIAL);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onAdClosed();
                }
            });
        }

        protected boolean isStale(@NonNull final MediationCommand command) {
            // Compared with equals. For example, after the chain has moved to the command at index
            // 1, a late callback from the listener for index 0 no longer matches and is ignored.
            return commandChain == null || !command.equals(commandChain.getCurrent());
        }

        @Nullable
        private Latency getLatency() {
            // Null when no ad has loaded or the adapter does not implement Latent.
            if (adapter instanceof Latent) return ((Latent) adapter).getLatency();
            return null;
        }
    }



    /**
     * Immutable cursor over the response's commands: next returns a new instance, and the
     * constructor rejects an index past the end or a null entry.
     */
    private static final class MediationCommandChain {
        @NonNull
        private final List<MediationCommand> commands;
        @NonNull
        private final MediationCommand current;
        private final int index;

        private MediationCommandChain(@NonNull final List<MediationCommand> commands, final int index)
                throws InvalidConfigurationException {
            // Indices only ever come from 0 and index + 1, so only the upper bound is checked.
            if (index >= commands.size()) {
                throw new InvalidConfigurationException("Command index [" + index + "] out of bounds, total [" + commands.size() + "]");
            }
            final MediationCommand current = commands.get(index);
            if (current == null) {
                throw new InvalidConfigurationException("Empty command at [" + index + "], total [" + commands.size() + "]");
            }
            this.commands = commands;
            this.current = current;
            this.index = index;
        }

        @NonNull
        private MediationCommand getCurrent() {
            return this.current;
        }

        @NonNull
        private MediationCommandChain next() throws InvalidConfigurationException {
            return new MediationCommandChain(commands, this.index + 1);
        }

        private boolean hasNext() {
            // For example, with 3 commands, index 1 has a next (2 < 3) and index 2 does not (3 < 3
            // is false).
            return this.index + 1 < commands.size();
        }
    }

}
