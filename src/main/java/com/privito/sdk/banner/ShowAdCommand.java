/*
 * Carries what is needed to display an ad from a given network: optional HTML markup, VAST markup
 * or native ad data, plus the tracking URLs. It is typed SHOW_AD, and a ServerAdCommand with the
 * same mediation token can adopt its type and network id. It passes itself to an adapter factory
 * to build the adapter.
 */
package com.privito.sdk.banner;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.mediation.MediationAdapterFactory;
import com.privito.sdk.mediation.NativeAdData;
import com.privito.sdk.network.response.TrackingUrls;

import java.util.Map;

public class ShowAdCommand extends MediationCommand {

    @Nullable
    private final String html;
    @Nullable
    private final String vast;
    @Nullable
    private final NativeAdData nativeData;

    /**
     * Protected rather than private, so subclasses can read it without the getter.
     */
    @NonNull
    protected final TrackingUrls callbacks;


    // INIT ----------------------------------------------------------------------------------------

    public ShowAdCommand(
            @Nullable String mediationToken,
            @NonNull String adNetworkId,
            @Nullable String html,
            @Nullable String vast,
            @Nullable NativeAdData nativeData,
            @NonNull Map<String, String> adNetworkSettings,
            @NonNull TrackingUrls callbacks) {
        super(CommandType.SHOW_AD, mediationToken, adNetworkId, adNetworkSettings);
        // The constructor checks none of html, vast and nativeData, so any of them may be null and
        // which one is set is left to the consumer.
        this.html = html;
        this.vast = vast;
        this.nativeData = nativeData;
        this.callbacks = callbacks;
    }


    // PUBLIC METHODS ------------------------------------------------------------------------------

    @Nullable
    public String getHtml() {
        return html;
    }

    @Nullable
    public String getVast() {
        return vast;
    }

    @Nullable
    public NativeAdData getNativeData() {
        return nativeData;
    }

    @NonNull
    public TrackingUrls getCallbacks() {
        return callbacks;
    }

    @Override
    @NonNull
    public <T extends MediationAdapter> T createAdapter(@NonNull MediationAdapterFactory<T> factory)
            throws InvalidConfigurationException {
        return factory.build(this);
    }
}
