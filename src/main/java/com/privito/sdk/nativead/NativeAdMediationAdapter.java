/*
 * Wraps a server-side mediation flow for native ads: the base class is given the server command,
 * the GetAdLoader and the listener, and createAdapter turns a ShowAdCommand into a
 * NativeAdAdapter. Each native-assets call is forwarded to the inner adapter the base class holds
 * in its adapter field, and does nothing (or yields null) while that field is null. So view
 * registration made before an inner adapter exists is not kept or replayed.
 */
package com.privito.sdk.nativead;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.privito.sdk.adapter.AbstractMediationAdapter;
import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.banner.ServerAdCommand;
import com.privito.sdk.banner.ShowAdCommand;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.mediation.NativeAdData;
import com.privito.sdk.mediation.NativeAdResourceLoader;
import com.privito.sdk.nativead.model.NativeAssets;
import com.privito.sdk.network.GetAdLoader;

import java.util.Collection;

class NativeAdMediationAdapter extends AbstractMediationAdapter implements NativeAssetsAdapter {

    /**
     * Loader options handed unchanged to every NativeAdAdapter this class creates.
     */
    @NonNull
    private final NativeAdResourceLoader.Options options;
    /**
     * Storage shared with the factory and passed to each inner NativeAdAdapter.
     */
    @NonNull
    private final AdUnitStorage adUnitStorage;

    NativeAdMediationAdapter(@NonNull Context context,
                             @NonNull ServerAdCommand command,
                             @NonNull NativeAdResourceLoader.Options options,
                             @NonNull GetAdLoader loadable,
                             @NonNull AdUnitStorage adUnitStorage,
                             @NonNull NativeAdMediationListener listener) {
        super(context, command, loadable, listener);
        this.options = options;
        this.adUnitStorage = adUnitStorage;
    }

    @Override
    @NonNull
    protected MediationAdapter createAdapter(@NonNull ShowAdCommand command) throws InvalidConfigurationException {
        // Routes through createNativeAd so a subclass overriding that one method changes which
        // adapter the base class receives.
        return createNativeAd(command);
    }

    @Override
    public void registerView(@NonNull View view) {
        // The cast relies on createNativeAd being the source of the inner adapter, since it only
        // returns NativeAssetsAdapter instances.
        if (adapter != null) ((NativeAssetsAdapter) adapter).registerView(view);
    }

    @Override
    public void registerViews(@NonNull Collection<View> views) {
        if (adapter != null) ((NativeAssetsAdapter) adapter).registerViews(views);
    }

    @Override
    public void registerAdChoiceView(@NonNull View view) {
        if (adapter != null) ((NativeAssetsAdapter) adapter).registerAdChoiceView(view);
    }

    @Override
    public void release() {
        if (adapter != null) ((NativeAssetsAdapter) adapter).release();
    }

    @Nullable
    @Override
    public NativeAssets getNativeAssets() {
        // Callers get null both before any inner adapter exists and when the inner adapter has no
        // assets yet.
        return adapter != null ? ((NativeAssetsAdapter) adapter).getNativeAssets() : null;
    }

    @NonNull
    protected NativeAssetsAdapter createNativeAd(@NonNull ShowAdCommand command) throws InvalidConfigurationException {
        NativeAdData nativeData = command.getNativeData();
        // A show command without native data cannot describe native assets, so it fails as a
        // configuration error instead of building an empty adapter.
        if (nativeData == null) {
            throw new InvalidConfigurationException("ShowAdCommand has not nativeAdData");
        }
        // The cast holds because the constructor accepts only a NativeAdMediationListener and
        // hands it to the base class.
        return new NativeAdAdapter(context, command.getNativeData(), command.getCallbacks(), adUnitStorage, options, (NativeAdMediationListener) mediationListener);
    }
}
