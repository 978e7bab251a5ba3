/*
 * Represents a request for an ad fetched from the server. It holds the raw request data and passes
 * itself to an adapter factory. Once a show command with the same non-empty mediation token is
 * attached, getType and getAdNetworkId report that command's values instead of GET_SERVER_AD and
 * the fixed id.
 */
package com.privito.sdk.banner;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.mediation.MediationAdapterFactory;

import java.util.Map;

/**
 * A command for a server-fetched ad. Its network id is fixed to "privito" until a matching show
 * command is attached.
 */
public class ServerAdCommand extends MediationCommand {

    @NonNull
    private final String requestData;

    /**
     * Once attached, supplies the type and ad network id of this command.
     */
    private @Nullable ShowAdCommand pendingShowAd;

    public ServerAdCommand(
            @Nullable String mediationToken,
            @NonNull String requestData,
            @NonNull Map<String, String> adNetworkSettings) {
        super(CommandType.GET_SERVER_AD, mediationToken, "privito", adNetworkSettings);
        this.requestData = requestData;
    }

    @NonNull
    public String getRequestData() {
        return requestData;
    }

    public void attachShowAd(@Nullable ShowAdCommand showAdCommand) {
        // A null command, an empty own token or a different token is ignored and leaves any
        // earlier attachment in place.
        if (showAdCommand != null && !TextUtils.isEmpty(mediationToken) && mediationToken.equals(showAdCommand.mediationToken)) {
            this.pendingShowAd = showAdCommand;
        }
    }

    @Override
    @NonNull
    public CommandType getType() {
        // Evaluated on each call, so the reported type changes as soon as a matching show command
        // is attached; toString reads the type and id fields directly and still shows the original
        // values.
        return pendingShowAd != null ? pendingShowAd.type : super.getType();
    }

    @Override
    @NonNull
    public String getAdNetworkId() {
        return pendingShowAd != null ? pendingShowAd.adNetworkId : super.getAdNetworkId();
    }

    @Override
    @NonNull
    public <T extends MediationAdapter> T createAdapter(@NonNull MediationAdapterFactory<T> factory)
            throws InvalidConfigurationException {
        // The factory receives this server command, not the attached show command.
        return factory.build(this);
    }

}
