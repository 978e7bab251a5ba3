/*
 * Provides the Facebook mediation configuration: it reports the network name and whether the
 * platform version supports it, and it builds banner, interstitial and native adapters, while
 * video requests fail. It holds the app's test device IDs as LocalArgs, set through
 * FacebookMediation.Builder. For each ad request, buildArgs merges those IDs with the placement ID
 * from the request's server parameters. As a result, the banner, interstitial and native builds
 * throw InvalidConfigurationException when that placement ID is missing or empty.
 */
package com.privito.sdk.mediation.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.view.ViewGroup;

import com.privito.sdk.mediation.AdRequestData;
import com.privito.sdk.mediation.BannerMediationAdapter;
import com.privito.sdk.mediation.BannerMediationListener;
import com.privito.sdk.mediation.InterstitialMediationAdapter;
import com.privito.sdk.mediation.InterstitialMediationListener;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationConfig;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.NativeMediationAdapter;
import com.privito.sdk.mediation.NativeMediationListener;
import com.privito.sdk.mediation.VideoMediationAdapter;
import com.privito.sdk.mediation.VideoMediationListener;

import java.util.Collections;
import java.util.List;

public class FacebookMediation implements MediationConfig {

    @NonNull
    private static final String FACEBOOK = "facebook";

    @NonNull
    private final Args.LocalArgs localArgs;

    /**
     * The no-argument constructor starts with an empty test device set.
     */
    public FacebookMediation() {
        this(new Args.LocalArgs.Builder().build());
    }

    private FacebookMediation(@NonNull Args.LocalArgs localArgs) {
        this.localArgs = localArgs;
    }

    @NonNull
    public FacebookMediation.Builder newBuilder() {
        // Returns a builder seeded with a copy of this configuration's test devices; building it
        // yields a new FacebookMediation and leaves this one unchanged.
        return new Builder(this);
    }

    @NonNull
    @Override
    public List<String> names() {
        // The only name is facebook, so name() and names() agree.
        return Collections.singletonList(name());
    }

    @NonNull
    @Override
    public String name() {
        return FACEBOOK;
    }

    @Override
    @WorkerThread
    public boolean available(@NonNull Context context) {
        // Availability depends on the API level alone, ICE_CREAM_SANDWICH_MR1 (API 15) or newer;
        // the context is not consulted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    @NonNull
    @UiThread
    @Override
    public BannerMediationAdapter buildBannerAdAdapter(@NonNull Activity activity,
                                                       @NonNull ViewGroup viewGroup,
                                                       @NonNull AdRequestData adRequestData,
                                                       @NonNull BannerMediationListener adListener,
                                                       @NonNull MediationLogger logger) throws InvalidConfigurationException {
        // The banner size is taken from the request and mapped inside the adapter, which throws
        // for a size it cannot map.
        return new FacebookBannerMediationAdapter(viewGroup, adRequestData.bannerSize, buildArgs(adRequestData), adListener, logger);
    }

    @NonNull
    @UiThread
    @Override
    public InterstitialMediationAdapter buildInterstitialAdAdapter(@NonNull Activity activity,
                                                                   @NonNull AdRequestData adRequestData,
                                                                   @NonNull InterstitialMediationListener adListener,
                                                                   @NonNull MediationLogger logger) throws InvalidConfigurationException {
        return new FacebookInterstitialMediationAdapter(activity, buildArgs(adRequestData), adListener, logger);
    }

    @NonNull
    @UiThread
    @Override
    public VideoMediationAdapter buildVideoAdAdapter(@NonNull Activity activity,
                                                     @NonNull AdRequestData adRequestData,
                                                     boolean closeButtonEnabled,
                                                     @NonNull VideoMediationListener adListener,
                                                     @NonNull MediationLogger logger) throws InvalidConfigurationException {
        // Video has no Facebook adapter; every call throws, naming the network in the message,
        // e.g. [VideoAd] not supported on [facebook].
        throw new InvalidConfigurationException("[VideoAd] not supported on [" + name() + "]");
    }

    @NonNull
    @UiThread
    @Override
    public NativeMediationAdapter buildNativeAdAdapter(@NonNull Context context,
                                                       String adNetworkId,
                                                       @NonNull AdRequestData adRequestData,
                                                       boolean videoAllowed,
                                                       @NonNull NativeMediationListener adListener,
                                                       @NonNull MediationLogger logger) throws InvalidConfigurationException {
        return new FacebookNativeMediationAdapter(buildArgs(adRequestData), context, videoAllowed, adListener, logger);
    }

    @NonNull
    private Args buildArgs(@NonNull AdRequestData adRequestData) throws InvalidConfigurationException {
        // Each call builds fresh Args: the placement ID comes from adRequestData.serverParameters,
        // and the test devices pass through newBuilder and the Builder(LocalArgs) constructor,
        // each of which copies them into a new HashSet, so no adapter shares a set with this
        // configuration.
        return new Args.Builder()
                .setServerArgs(new Args.ServerArgs.Builder(adRequestData.serverParameters))
                .setLocalArgs(new Args.LocalArgs.Builder(localArgs.newBuilder().build()))
                .build();
    }

    /**
     * Accumulates test device IDs for a new FacebookMediation, either from scratch or starting
     * from an existing configuration's IDs.
     */
    public static class Builder {

        @Nullable
        private Args.LocalArgs.Builder localArgs;

        public Builder(@NonNull FacebookMediation facebookMediation) {
            this.localArgs = new Args.LocalArgs.Builder(facebookMediation.localArgs);
        }

        public Builder() {
        }

        @NonNull
        public Builder addTestDevice(@NonNull String id) {
            // The local builder is created lazily, so the no-argument Builder works without a seed
            // configuration; new Builder().addTestDevice("a").addTestDevice("a").build() holds the
            // single ID a.
            if (localArgs == null) {
                localArgs = new Args.LocalArgs.Builder();
            }
            localArgs.addTestDevice(id);
            return this;
        }

        @NonNull
        public FacebookMediation build() {
            // With no devices added, build yields an empty test device set, matching the
            // no-argument FacebookMediation constructor.
            if (localArgs == null) {
                localArgs = new Args.LocalArgs.Builder();
            }
            return new FacebookMediation(localArgs.build());
        }
    }
}
