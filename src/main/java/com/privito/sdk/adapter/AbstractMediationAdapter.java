/*
 * Fetches an ad in two stages. loadAd starts a Loader on the GetAdLoader, and the loader's
 * callbacks arrive back here. onLoadCompleted reads the response, attaches its show command to the
 * server command and hands it to the inner adapter from createMediationAdapter, which then loads
 * itself. The invalidated flag is shared by every path: once set by invalidateAd, interruptLoadAd
 * or onActivityDestroyed it is never cleared, so loadAd does nothing and loader callbacks stop
 * reaching the listener. Resume and pause calls reach the inner adapter only after it exists.
 */
package com.privito.sdk.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.privito.sdk.banner.ServerAdCommand;
import com.privito.sdk.banner.ShowAdCommand;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.mediation.MediationListener;
import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.network.GetAdLoader;
import com.privito.sdk.network.Loader;
import com.privito.sdk.network.response.MediationResponse;

import java.io.IOException;

/**
 * Adapter for a server ad command: fetches the ad with a getAd request, attaches the answer to
 * the command, then loads it through the inner adapter built by createAdapter. The inner adapter
 * reports through the same listener; once invalidated, every callback is ignored.
 */
public abstract class AbstractMediationAdapter implements MediationAdapter, Loader.Callback {

    @NonNull
    protected final Context context;
    @NonNull
    protected final MediationListener mediationListener;
    @NonNull
    private final ServerAdCommand command;
    @NonNull
    private final GetAdLoader loadable;
    @Nullable
    private Loader loader;
    @Nullable
    protected MediationAdapter adapter;
    /**
     * Set once and never reset, so an instance cannot be reused after it has been invalidated.
     */
    private boolean invalidated;

    protected AbstractMediationAdapter(@NonNull Context context,
                                       @NonNull ServerAdCommand command,
                                       @NonNull GetAdLoader loadable,
                                       @NonNull MediationListener listener) {
        this.context = context;
        this.command = command;
        this.loadable = loadable;
        this.mediationListener = listener;
    }

    @NonNull
    protected abstract MediationAdapter createAdapter(@NonNull ShowAdCommand command) throws InvalidConfigurationException;

    /**
     * onLoadCompleted calls this rather than createAdapter, so a subclass can override it; by
     * default it only delegates.
     */
    @NonNull
    protected MediationAdapter createMediationAdapter(@NonNull ShowAdCommand command) throws InvalidConfigurationException {
        return createAdapter(command);
    }

    @UiThread
    @Override
    public void loadAd() {
        // The loader check makes a repeated loadAd a no-op. Only invalidateAd nulls the loader,
        // and it also sets invalidated, so each instance issues at most one getAd request and
        // calls onStartLoad at most once.
        if (!invalidated && loader == null) {
            mediationListener.onStartLoad();
            loader = new Loader("Privito_Loader_GetAd");
            loader.load(loadable, this);
        }
    }

    @Override
    public void interruptLoadAd() {
        if (!invalidated) {
            // Invalidating before reporting makes later loader callbacks no-ops, so they do not
            // report a second failure after this one.
            invalidateAd();
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    public void invalidateAd() {
        // The flag is set before the loader is released, so callbacks arriving afterwards are
        // dropped.
        invalidated = true;
        if (loader != null) {
            loader.release();
            loader = null;
        }
        if (adapter != null) {
            adapter.invalidateAd();
        }
    }

    @UiThread
    @Override
    public void onActivityResumed() {
        if (adapter != null) adapter.onActivityResumed();
    }

    @UiThread
    @Override
    public void onActivityPaused() {
        if (adapter != null) adapter.onActivityPaused();
    }

    @UiThread
    @Override
    public void onActivityDestroyed() {
        // Destroying the activity ends the ad for good, whereas resume and pause are only
        // forwarded.
        invalidateAd();
    }

    @Override
    public void onLoadCompleted(@NonNull Loader.Loadable loadable) {
        if (invalidated) return;
        // Reads the response through the GetAdLoader held since construction; the callback's
        // parameter is not used.
        final MediationResponse response = this.loadable.getResponse();
        // A missing response, a non-OK status or a missing command all fail the load. Only an
        // EMPTY status maps to AdapterStatus.EMPTY, so a null response, or an OK response with no
        // command, reports ERROR.
        if (response == null || response.getStatus() != ResponseStatus.OK || response.getMediationCommand() == null) {
            mediationListener.onFailedToLoad(response != null && response.getStatus() == ResponseStatus.EMPTY
                    ? AdapterStatus.EMPTY : AdapterStatus.ERROR);
            return;
        }
        final ShowAdCommand showAdCommand = response.getMediationCommand();
        // Attached before the inner adapter is built, so the server command carries the show
        // command even if creation then throws.
        command.attachShowAd(showAdCommand);
        try {
            adapter = createMediationAdapter(showAdCommand);
            adapter.loadAd();
        } catch (InvalidConfigurationException e) {
            // When creation throws, the adapter field keeps its previous value, null on this path,
            // so later lifecycle calls skip it.
            Logger.error("Exception in getAd response", e);
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    public void onLoadCanceled(@NonNull Loader.Loadable loadable) {
        // A canceled load is reported as an error, not as an empty answer.
        if (!invalidated) mediationListener.onFailedToLoad(AdapterStatus.ERROR);
    }

    @Override
    public void onLoadError(@NonNull Loader.Loadable loadable, @NonNull IOException error) {
        if (!invalidated) {
            Logger.error(error.getMessage());
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }
}
