/*
 * Each MediationAdapterFactory build overload is sent to the matching buildFrom method, which does
 * the checks and the construction. Every adapter built shares the factory's context, options, ad
 * unit storage and load listener, so one factory serves the single ad unit it was given. Both
 * paths that succeed wrap a NativeAdAdapter around the native data: directly for a show command,
 * or, for a server command, inside a NativeAdMediationAdapter whose GetAdLoader fetches the ad
 * first.
 */
package com.privito.sdk.nativead;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.banner.ClientAdCommand;
import com.privito.sdk.banner.ServerAdCommand;
import com.privito.sdk.banner.ShowAdCommand;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.mediation.MediationAdapterFactory;
import com.privito.sdk.mediation.NativeAdData;
import com.privito.sdk.mediation.NativeAdResourceLoader;
import com.privito.sdk.network.GetAdCall;
import com.privito.sdk.network.GetAdLoader;
import com.privito.sdk.network.http.HttpClient;

/**
 * Builds native-asset adapters for one ad unit; client commands are rejected, show commands give a
 * direct adapter and server commands give a mediation adapter that loads its ad first.
 */
class NativeAdapterFactory extends MediationAdapterFactory {
    @NonNull
    private final Context context;
    @NonNull
    private final String adUnitId;
    @NonNull
    private final NativeAdResourceLoader.Options options;
    @NonNull
    private final AdUnitStorage adUnitStorage;
    /**
     * Passed to both direct and mediated adapters, so load results from either path reach the same
     * listener.
     */
    @NonNull
    private final NativeAssetsAdImpl.NativeAssetsLoadListener listener;

    @Override
    @NonNull
    public MediationAdapter build(@NonNull ClientAdCommand command) throws InvalidConfigurationException {
        return buildFromClientCommand(command);
    }

    @Override
    @NonNull
    public MediationAdapter build(@NonNull ServerAdCommand command) throws InvalidConfigurationException {
        return buildFromServerCommand(command);
    }

    @Override
    @NonNull
    public MediationAdapter build(@NonNull ShowAdCommand command) throws InvalidConfigurationException {
        return buildFromShowCommand(command);
    }

    NativeAdapterFactory(@NonNull Context context,
                         @NonNull String adUnitId,
                         @NonNull NativeAdResourceLoader.Options options,
                         @NonNull AdUnitStorage adUnitStorage,
                         @NonNull NativeAssetsAdImpl.NativeAssetsLoadListener listener) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.options = options;
        this.adUnitStorage = adUnitStorage;
        this.listener = listener;
    }

    @NonNull
    public NativeAssetsAdapter buildFromClientCommand(@NonNull ClientAdCommand command) throws InvalidConfigurationException {
        // Native assets cannot be built from a client command, so this always throws instead of
        // returning an adapter.
        throw new InvalidConfigurationException("Not supported in NativeAssetsAd");
    }

    @NonNull
    public NativeAssetsAdapter buildFromShowCommand(@NonNull ShowAdCommand command) throws InvalidConfigurationException {
        NativeAdData nativeData = command.getNativeData();
        // Missing native data is reported with the same message as an unsupported client command.
        if (nativeData == null) throw new InvalidConfigurationException("Not supported in NativeAssetsAd");
        return new NativeAdAdapter(context, nativeData, command.getCallbacks(), adUnitStorage, options, listener);
    }

    @NonNull
    public NativeAssetsAdapter buildFromServerCommand(@NonNull ServerAdCommand command) throws InvalidConfigurationException {
        String requestData = command.getRequestData();
        String mediationToken = command.getMediationToken();
        // TextUtils.isEmpty treats null and "" alike, so a missing value of either kind throws
        // before any network object is created.
        if (TextUtils.isEmpty(requestData) || TextUtils.isEmpty(mediationToken)) {
            throw new InvalidConfigurationException("Not all mandatory parameters are present");
        }
        // A fresh HttpClient and GetAdCall are made per server command, requesting the NATIVE type
        // for this factory's ad unit with the command's token and request data.
        GetAdCall loadable = new GetAdCall(adUnitId, true, AdType.NATIVE, BannerSize.BANNER_SIZE_INTERSTITIAL,
                mediationToken, requestData, adUnitStorage, new HttpClient());
        // The call is wrapped in a GetAdLoader bound to the context; the returned adapter holds
        // it.
        return new NativeAdMediationAdapter(context, command, options, new GetAdLoader(context, loadable), adUnitStorage, listener);
    }
}
