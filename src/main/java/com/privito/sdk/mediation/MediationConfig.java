/*
 * Describes one client ad network as the app registers it. MediationAdapterRegistry files the
 * config under each entry of names() and asks available() on a worker thread whether to offer the
 * network. Once a command names the network, one of the UI-thread build methods creates the
 * adapter for that ad format.
 */
package com.privito.sdk.mediation;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.view.ViewGroup;

import java.util.List;

/**
 * A client ad network that an app registers with Privito.addMediationAdapter. It answers to
 * names(), the adNetworkId values of the server's GET_CLIENT_AD commands, and builds the adapters.
 */
public interface MediationConfig {
    /**
     * Every entry becomes a lookup key in MediationAdapterRegistry, so one config can answer to
     * several adNetworkId values.
     */
    @NonNull
    List<String> names();

    @NonNull
    String name();

    /**
     * Runs off the UI thread because the registry calls it from its loader thread; the registry
     * asks each config once per getAvailableAdapters call.
     */
    @WorkerThread
    boolean available(@NonNull Context context);

    /**
     * Banner adapters also get the ViewGroup the ad is shown in; each build method throws
     * InvalidConfigurationException when the request data cannot configure the network.
     */
    @UiThread
    BannerMediationAdapter buildBannerAdAdapter(@NonNull Activity activity,
                                                @NonNull ViewGroup viewGroup,
                                                @NonNull AdRequestData adRequestData,
                                                @NonNull BannerMediationListener listener,
                                                @NonNull MediationLogger logger) throws InvalidConfigurationException;

    @UiThread
    InterstitialMediationAdapter buildInterstitialAdAdapter(@NonNull Activity activity,
                                                            @NonNull AdRequestData adRequestData,
                                                            @NonNull InterstitialMediationListener listener,
                                                            @NonNull MediationLogger logger) throws InvalidConfigurationException;

    /**
     * closeButtonEnabled is handed through so the video adapter can decide whether the user may
     * close the ad.
     */
    @UiThread
    VideoMediationAdapter buildVideoAdAdapter(@NonNull Activity activity,
                                              @NonNull AdRequestData adRequestData,
                                              boolean closeButtonEnabled,
                                              @NonNull VideoMediationListener listener,
                                              @NonNull MediationLogger logger) throws InvalidConfigurationException;

    /**
     * Unlike the other formats this takes a plain Context rather than an Activity, and also
     * receives the adNetworkId that selected this config.
     */
    @UiThread
    NativeMediationAdapter buildNativeAdAdapter(@NonNull Context context,
                                                @NonNull String adNetworkId,
                                                @NonNull AdRequestData adRequestData,
                                                boolean videoAllowed,
                                                @NonNull NativeMediationListener listener,
                                                @NonNull MediationLogger logger) throws InvalidConfigurationException;
}
