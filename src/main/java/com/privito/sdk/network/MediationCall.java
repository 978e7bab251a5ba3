/*
 * Asks the ad unit's mediation endpoint for mediation data, sending the handshake key and the ad
 * place with its banner size. Its preconditions match GetAdCall's: a missing or expired handshake
 * triggers one handshake attempt and a recheck, and do-not-disturb blocks the request. It
 * overrides markDoNotDisturb to use the storage's empty-response variant. The reply is parsed as a
 * MediationCallResponse, which MediationLoader collects.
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
import com.privito.sdk.network.response.MediationCallResponse;
import com.privito.sdk.network.response.ResponseException;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MediationCall extends AbstractHandshakeCall {

    @NonNull
    private final BannerSize bannerSize;

    public MediationCall(
        @NonNull String adUnitId,
        boolean disableClientAdapters,
        @NonNull AdType adType,
        @NonNull BannerSize bannerSize,
        @NonNull AdUnitStorage adUnitStorage,
        @NonNull HttpClient httpClient
    ) {
        super(adUnitId, disableClientAdapters, adType, adUnitStorage, httpClient);
        this.bannerSize = bannerSize;
    }

    @Nullable
    @Override
    protected String buildUrl(@NonNull Context context) {
        return EndpointUrls.buildMediationUrl(adUnitId);
    }

    @Override
    protected void markDoNotDisturb() {
        // For this call the hook sets do-not-disturb through the storage's empty-response variant;
        // when the hook runs is decided by the base call.
        adUnitStorage.setDoNotDisturbByEmptyResponse();
    }

    @Override
    protected void checkPreconditions(@NonNull Context context) throws IOException {
        // Same sequence as GetAdCall: one handshake attempt, then a NetworkException if the
        // handshake is still invalid, then the do-not-disturb check.
        if (!adUnitStorage.hasValidHandshake()) {
            getHandshakeCall().execute(context);
            if (!adUnitStorage.hasValidHandshake()) {
                throw new NetworkException("Handshake is empty or expired <" + adUnitId + ">");
            }
        }
        if (adUnitStorage.isDoNotDisturb()) {
            throw new NetworkException("DoNotDisturb for <" + adUnitId + ">");
        }
    }

    @NonNull
    @Override
    protected JSONObject buildJson(@NonNull Context context) throws JSONException {
        // Unlike GetAdCall, only the handshake key and the sized ad place are sent, with no
        // request data or mediation token.
        return super.buildJson(context)
            .put("adPlace", AdRequestJson.buildAdUnitWithSizeJson(context, adUnitId, bannerSize, adType));
    }

    @NonNull
    @Override
    protected BaseResponse parseResponse(@NonNull String json) throws ResponseException {
        return parseMediation(json);
    }

    @NonNull
    protected MediationCallResponse parseMediation(@NonNull String json) throws ResponseException {
        return (MediationCallResponse) new MediationCallResponse.MediationCallResponseParser(json)
            .build();
    }
}
