/*
 * The base for requests that report on a mediated ad; it adds the ad network id and the mediation
 * token to the request body built by the handshake call. Both values are fixed at construction,
 * and adUnitId and adType come from the parent.
 */
package com.privito.sdk.network;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;

import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.network.response.BaseResponse;

import org.json.JSONException;
import org.json.JSONObject;

abstract class MediationAdRequest<Response extends BaseResponse> extends AbstractHandshakeCall<Response> {

    @NonNull
    private final String adNetworkId;
    @NonNull
    private final String mediationToken;

    MediationAdRequest(@NonNull String adUnitId, boolean disableClientAdapters, @NonNull AdType adType,
                       @NonNull String mediationToken, @NonNull String adNetworkId, @NonNull AdUnitStorage adUnitStorage,
                       @NonNull HttpClient httpClient) {
        super(adUnitId, disableClientAdapters, adType, adUnitStorage, httpClient);
        this.adNetworkId = adNetworkId;
        this.mediationToken = mediationToken;
    }

    /**
     * Subclasses that override this must call it. It appends adPlace, adNetworkId and
     * mediationToken to whatever the parent built. Each put returns the same object, so the chain
     * ends holding the full body.
     */
    @CallSuper
    @Override
    @NonNull
    protected JSONObject buildJson(@NonNull Context context) throws JSONException {
        return super.buildJson(context)
                .put("adPlace", AdRequestJson.buildAdUnitJson(adUnitId, adType))
                .put("adNetworkId", adNetworkId)
                .put("mediationToken", mediationToken);
    }

}
