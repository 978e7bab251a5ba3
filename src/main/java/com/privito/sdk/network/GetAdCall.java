/*
 * Requests an ad from the ad unit's getAd endpoint. The request sends the handshake key, the ad
 * place with its banner size, opaque request data and the mediation token. Before anything is
 * sent, checkPreconditions makes sure a valid handshake exists, running one handshake attempt if
 * it does not, and refuses while the unit is in do-not-disturb. The reply is parsed into a
 * MediationResponse tagged with the same mediation token; GetAdLoader runs this call from its load
 * method.
 */
package com.privito.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.network.response.BaseResponse;
import com.privito.sdk.network.response.MediationResponse;
import com.privito.sdk.network.response.ResponseException;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAdCall extends AbstractHandshakeCall {

    @NonNull
    private final BannerSize bannerSize;
    @NonNull
    private final String mediationToken;
    @NonNull
    private final String requestData;

    public GetAdCall(
        @NonNull String adUnitId,
        boolean disableClientAdapters,
        @NonNull AdType adType,
        @NonNull BannerSize bannerSize,
        @NonNull String mediationToken,
        @NonNull String requestData,
        @NonNull AdUnitStorage adUnitStorage,
        @NonNull HttpClient httpClient
    ) {
        super(adUnitId, disableClientAdapters, adType, adUnitStorage, httpClient);
        this.bannerSize = bannerSize;
        this.mediationToken = mediationToken;
        this.requestData = requestData;
    }

    @Nullable
    @Override
    protected String buildUrl(@NonNull Context context) {
        return EndpointUrls.buildGetAdUrl(adUnitId);
    }

    @Override
    protected void checkPreconditions(@NonNull Context context) throws IOException {
        // If the stored handshake is missing or expired, one handshake is attempted and the check
        // is repeated. If it is still invalid, the request fails with NetworkException instead of
        // going out without a valid key.
        if (!adUnitStorage.hasValidHandshake()) {
            getHandshakeCall().execute(context);
            if (!adUnitStorage.hasValidHandshake()) {
                throw new NetworkException("Handshake is empty or expired <" + adUnitId + ">");
            }
        }
        // This check comes after the handshake step, so it sees whatever state that step left in
        // the storage.
        if (adUnitStorage.isDoNotDisturb()) {
            throw new NetworkException("DoNotDisturb for <" + adUnitId + ">");
        }
    }

    @NonNull
    @Override
    protected JSONObject buildJson(@NonNull Context context) throws JSONException {
        // Builds on the handshake-key body from AbstractHandshakeCall; requestData and the token
        // are sent as plain string values.
        return super.buildJson(context)
            .put("adPlace", AdRequestJson.buildAdUnitWithSizeJson(context, adUnitId, bannerSize, adType))
            .put("requestData", requestData)
            .put("mediationToken", mediationToken);
    }

    @NonNull
    @Override
    protected BaseResponse parseResponse(@NonNull String json) throws ResponseException {
        return parseGetAd(json);
    }

    @NonNull
    protected MediationResponse parseGetAd(@NonNull String json) throws ResponseException {
        // The parser gets the token this call was created with rather than one read from the
        // reply, so the response carries the token the request used.
        return new MediationResponse.MediationResponseParser(json)
            .setMediationToken(mediationToken)
            .build();
    }
}
