/*
 * Sends a click report for an ad unit through the mediation request pipeline and returns the
 * server's plain response. It reuses the JSON body from MediationAdRequest and supplies only the
 * click URL and a plain-text response parser.
 */
package com.privito.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.network.response.BaseResponse;
import com.privito.sdk.network.response.PlainResponse;
import com.privito.sdk.network.response.ResponseException;

import java.io.IOException;

class ClickCall extends MediationAdRequest {

    /**
     * Delegates to executeReport. There, super.execute targets the parent's implementation, so the
     * two methods do not call each other in a loop.
     */
    @Override
    @NonNull
    public BaseResponse execute(@NonNull Context context) throws IOException {
        return executeReport(context);
    }

    @Override
    @NonNull
    protected BaseResponse parseResponse(@NonNull String responseBody) throws ResponseException {
        return parsePlainResponse(responseBody);
    }

    ClickCall(@NonNull String adUnitId, boolean disableClientAdapters, @NonNull AdType adType,
               @NonNull String mediationToken, @NonNull String adNetworkId, @NonNull HttpClient httpClient) {
        // Looks up the AdUnitStorage for this id and type; the other constructor lets a caller
        // pass one in directly.
        this(adUnitId, disableClientAdapters, adType, mediationToken, adNetworkId,
                AdUnitStorage.getInstance(adUnitId, adType), httpClient);
    }

    ClickCall(@NonNull String adUnitId, boolean disableClientAdapters, @NonNull AdType adType,
               @NonNull String mediationToken, @NonNull String adNetworkId,
               @NonNull AdUnitStorage adUnitStorage, @NonNull HttpClient httpClient) {
        super(adUnitId, disableClientAdapters, adType, mediationToken, adNetworkId, adUnitStorage, httpClient);
    }

    @NonNull
    public PlainResponse executeReport(@NonNull Context context) throws IOException {
        // The cast matches parseResponse in this class, which always yields a PlainResponse.
        return (PlainResponse) super.execute(context);
    }

    @Override
    @Nullable
    protected String buildUrl(@NonNull Context context) {
        return EndpointUrls.buildClickUrl(adUnitId);
    }

    @NonNull
    protected PlainResponse parsePlainResponse(@NonNull String responseBody) throws ResponseException {
        return new PlainResponse.PlainResponseParser(responseBody).build();
    }

}
