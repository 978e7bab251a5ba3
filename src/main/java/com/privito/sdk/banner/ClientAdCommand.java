/*
 * Carries a client-side ad request for a given ad network, typed GET_CLIENT_AD. It keeps the
 * network settings and passes itself, with its concrete static type, to an adapter factory's build
 * method.
 */
package com.privito.sdk.banner;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.mediation.MediationAdapterFactory;

import java.util.Collections;
import java.util.Map;

public class ClientAdCommand extends MediationCommand {

    @NonNull
    private final Map<String, String> settings;

    public ClientAdCommand(
            @Nullable String mediationToken,
            @NonNull String adNetworkId,
            @NonNull Map<String, String> adNetworkSettings) {
        super(CommandType.GET_CLIENT_AD, mediationToken, adNetworkId, adNetworkSettings);
        // A read-only view over the caller's map: later changes to that map still show through,
        // but users of getSettings cannot modify it.
        this.settings = Collections.unmodifiableMap(adNetworkSettings);
    }

    @NonNull
    public Map<String, String> getSettings() {
        return settings;
    }

    @Override
    @NonNull
    public <T extends MediationAdapter> T createAdapter(@NonNull MediationAdapterFactory<T> factory)
            throws InvalidConfigurationException {
        return factory.build(this);
    }

}
