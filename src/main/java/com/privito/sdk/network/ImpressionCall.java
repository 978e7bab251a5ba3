/*
 * Posts to the ad unit's impression endpoint using the mediation request body from
 * MediationAdRequest plus an optional latency entry. The reply carries only a status and is parsed
 * as a StatusOnlyResponse. ImpressionRequest builds this call with the
 * mediationToken-then-adNetworkId order and calls executeReport. execute is routed to
 * executeReport too, so either entry point behaves the same.
 */
package com.privito.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.mediation.Latency;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.network.response.BaseResponse;
import com.privito.sdk.network.response.ResponseException;
import com.privito.sdk.network.response.StatusOnlyResponse;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class ImpressionCall extends MediationAdRequest {

    @Nullable
    private final Latency latency;

    ImpressionCall(
        @NonNull String adUnitId,
        boolean disableClientAdapters,
        @NonNull AdType adType,
        @NonNull String mediationToken,
        @NonNull String adNetworkId,
        @Nullable Latency latency,
        @NonNull HttpClient httpClient
    ) {
        // The constructor below takes adNetworkId before mediationToken.
        this(
            adUnitId,
            disableClientAdapters,
            adType,
            adNetworkId,
            mediationToken,
            latency,
            AdUnitStorage.getInstance(adUnitId, adType),
            httpClient
        );
    }

    /**
     * Lets tests inject an AdUnitStorage instead of the shared instance for this unit and type.
     */
    @VisibleForTesting
    ImpressionCall(
        @NonNull String adUnitId,
        boolean disableClientAdapters,
        @NonNull AdType adType,
        @NonNull String adNetworkId,
        @NonNull String mediationToken,
        @Nullable Latency latency,
        @NonNull AdUnitStorage adUnitStorage,
        @NonNull HttpClient httpClient
    ) {
        // Passes mediationToken before adNetworkId, the same order ExternalReportCall uses for
        // MediationAdRequest.
        super(adUnitId, disableClientAdapters, adType, mediationToken, adNetworkId, adUnitStorage, httpClient);
        this.latency = latency;
    }

    @NonNull
    public StatusOnlyResponse executeReport(@NonNull Context context) throws IOException {
        // The cast depends on the base execute returning what parseResponse produces;
        // parseImpression always builds a StatusOnlyResponse.
        return (StatusOnlyResponse) super.execute(context);
    }

    @NonNull
    @Override
    public BaseResponse execute(@NonNull Context context) throws IOException {
        return executeReport(context);
    }

    @Nullable
    @Override
    protected String buildUrl(@NonNull Context context) {
        return EndpointUrls.buildImpressionUrl(adUnitId);
    }

    @NonNull
    @Override
    protected JSONObject buildJson(@NonNull Context context) throws JSONException {
        // A null latency is passed to put as null, which org.json treats as removing the key, so
        // the impression body then has no latency entry.
        return super.buildJson(context)
            .put("latency", latency == null ? null : latency.asJson());
    }

    @NonNull
    @Override
    protected BaseResponse parseResponse(@NonNull String json) throws ResponseException {
        return parseImpression(json);
    }

    @NonNull
    protected StatusOnlyResponse parseImpression(@NonNull String json) throws ResponseException {
        return new StatusOnlyResponse.StatusOnlyResponseParser(json)
            .build();
    }
}
