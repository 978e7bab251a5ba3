/*
 * Plugs the ad network into the SDK's mediation by answering to a set of network names and
 * building banner, interstitial and native adapters. An instance holds local args, such as test
 * devices, that are fixed when it is built through Builder or the no-arg constructor. Each adapter
 * build goes through buildArgs, which combines the request's server parameters with those local
 * args and the user's birthday, gender and location. Native requests pick an app-install or
 * content adapter by network id, and video requests always throw. available reports whether the
 * network can be used on this device.
 */
package com.privito.sdk.mediation.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.privito.sdk.device.AdvertisingIdInfoRetriever;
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

import java.util.Arrays;
import java.util.List;

public class AdMobMediation implements MediationConfig {
    @NonNull
    private static final String ADMOB = "admob";
    @NonNull
    private final Args.LocalArgs localArgs;

    public AdMobMediation() {
        this(new Args.LocalArgs.Builder().build());
    }

    private AdMobMediation(@NonNull final Args.LocalArgs localArgs) {
        this.localArgs = localArgs;
    }

    @NonNull
    public Builder newBuilder() {
        // The builder is seeded with this instance's local args, so test devices added there come
        // on top of the existing ones.
        return new Builder(this);
    }

    @NonNull
    @Override
    public List<String> names() {
        // Nine ids: the plain name, plus app-install and content native names, each also with _p1
        // and _p2 suffixes; buildNativeAdAdapter accepts only the six native ones.
        return Arrays.asList(
                ADMOB, "admob_p1", "admob_p2",
                // native app install
                "admob_ntv_app_inst", "admob_ntv_app_inst_p1", "admob_ntv_app_inst_p2",
                // native content ad
                "admob_ntv_cont_ads", "admob_ntv_cont_ads_p1", "admob_ntv_cont_ads_p2");
    }

    @NonNull
    @Override
    public String name() {
        return ADMOB;
    }

    /**
     * Annotated for a worker thread. Both conditions must hold: a null or empty advertising id
     * makes the network unavailable at any API level.
     */
    @WorkerThread
    @Override
    public boolean available(@NonNull final Context context) {
        // Requires an advertising id and API level 14 or higher
        return !TextUtils.isEmpty(new AdvertisingIdInfoRetriever(context).getAdvertisingId()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    @Override
    @UiThread
    @NonNull
    public BannerMediationAdapter buildBannerAdAdapter(@NonNull final Activity activity, @NonNull final ViewGroup viewGroup, @NonNull final AdRequestData adRequestData, @NonNull final BannerMediationListener listener, @NonNull final MediationLogger logger) throws InvalidConfigurationException {
        // Banner size comes from the request data; buildArgs, which is declared to throw
        // InvalidConfigurationException, runs before any view is made.
        return new AdMobBannerMediationAdapter(buildArgs(adRequestData), adRequestData.bannerSize, viewGroup, listener, logger);
    }

    @Override
    @UiThread
    @NonNull
    public InterstitialMediationAdapter buildInterstitialAdAdapter(@NonNull final Activity activity, @NonNull final AdRequestData adRequestData, @NonNull final InterstitialMediationListener listener, @NonNull final MediationLogger logger) throws InvalidConfigurationException {
        return new AdMobInterstitialMediationAdapter(buildArgs(adRequestData), activity, listener, logger);
    }

    @Override
    @UiThread
    @NonNull
    public VideoMediationAdapter buildVideoAdAdapter(@NonNull final Activity activity, @NonNull final AdRequestData adRequestData, final boolean closeButtonEnabled, @NonNull final VideoMediationListener listener, @NonNull final MediationLogger logger) throws InvalidConfigurationException {
        // Always throws, so this network never serves video ads.
        throw new InvalidConfigurationException("[VideoAd] not supported on [" + ADMOB + "]");
    }

    @Override
    @UiThread
    @NonNull
    public NativeMediationAdapter buildNativeAdAdapter(@NonNull final Context context, @NonNull final String adNetworkId, @NonNull final AdRequestData adRequestData, final boolean videoAllowed, @NonNull final NativeMediationListener listener, @NonNull final MediationLogger logger) throws InvalidConfigurationException {
        final Args args = buildArgs(adRequestData);
        final AdMobNativeMediationAdapter adapter;
        // For example, "admob_ntv_cont_ads_p1" selects the content adapter, while the plain
        // "admob" id, or any other id not listed, throws.
        switch (adNetworkId) {
            case "admob_ntv_app_inst":
            case "admob_ntv_app_inst_p1":
            case "admob_ntv_app_inst_p2":
                adapter = new AdMobAppInstallNativeMediationAdapter(args, context, listener, logger);
                break;
            case "admob_ntv_cont_ads":
            case "admob_ntv_cont_ads_p1":
            case "admob_ntv_cont_ads_p2":
                adapter = new AdMobContentNativeMediationAdapter(args, context, listener, logger);
                break;
            default:
                throw new InvalidConfigurationException("[" + adNetworkId + "] not supported on [" + ADMOB + "]");
        }
        return adapter;
    }

    @NonNull
    Args buildArgs(@NonNull final AdRequestData adRequestData) throws InvalidConfigurationException {
        // Server parameters come from the request; local args start from the stored ones and gain
        // this request's birthday, gender and location.
        return new Args.Builder()
                .setServerArgs(new Args.ServerArgs.Builder(adRequestData.serverParameters))
                .setLocalArgs(localArgs.newBuilder()
                        .setBirthday(adRequestData.userProfile.birthday)
                        .setGender(adRequestData.userProfile.gender)
                        .setLocation(adRequestData.location))
                .build();
    }

    public static class Builder {
        @Nullable
        private Args.LocalArgs.Builder localArgs;

        public Builder(@NonNull final AdMobMediation origin) {
            this.localArgs = new Args.LocalArgs.Builder(origin.localArgs);
        }

        public Builder() {
        }

        @NonNull
        public Builder addTestDevice(@NonNull final String deviceId) {
            // Created lazily, so test devices can be added to a builder made with the no-arg
            // constructor.
            if (localArgs == null) {
                localArgs = new Args.LocalArgs.Builder();
            }
            localArgs.addTestDevice(deviceId);
            return this;
        }

        @NonNull
        public AdMobMediation build() {
            // With no earlier call, this yields default local args, the same as the public
            // AdMobMediation constructor.
            if (localArgs == null) {
                localArgs = new Args.LocalArgs.Builder();
            }
            return new AdMobMediation(localArgs.build());
        }
    }
}
