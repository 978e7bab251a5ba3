/*
 * Sends a report on a client-side mediation adapter's outcome to the ad unit's reportClientAd
 * endpoint. It reuses the mediation request body from MediationAdRequest, adds the adapter status
 * and an optional latency, and parses the reply as a DataResponse. ExternalReportRequest builds
 * one from its payload and runs it through executeReport. execute is routed to executeReport as
 * well, so both entry points return the same typed result.
 */
package com.privito.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.Latency;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.network.response.BaseResponse;
import com.privito.sdk.network.response.DataResponse;
import com.privito.sdk.network.response.ResponseException;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class ExternalReportCall extends MediationAdRequest {

    @NonNull
    private final AdapterStatus status;
    @Nullable
    private final Latency latency;

    ExternalReportCall(
        @NonNull String adUnitId,
        boolean disableClientAdapters,
        @NonNull AdType adType,
        @NonNull String mediationToken,
        @NonNull String adNetworkId,
        @NonNull AdapterStatus adapterStatus,
        @Nullable Latency latency,
        @NonNull HttpClient httpClient
    ) {
        // Convenience constructor that looks up the shared storage for this ad unit and type
        // instead of taking it as an argument. All other arguments are forwarded in the same
        // order.
        this(
            adUnitId,
            disableClientAdapters,
            adType,
            mediationToken,
            adNetworkId,
            adapterStatus,
            latency,
            AdUnitStorage.getInstance(adUnitId, adType),
            httpClient
        );
    }

    ExternalReportCall(
        @NonNull String adUnitId,
        boolean disableClientAdapters,
        @NonNull AdType adType,
        @NonNull String mediationToken,
        @NonNull String adNetworkId,
        @NonNull AdapterStatus adapterStatus,
        @Nullable Latency latency,
        @NonNull AdUnitStorage adUnitStorage,
        @NonNull HttpClient httpClient
    ) {
        super(adUnitId, disableClientAdapters, adType, mediationToken, adNetworkId, adUnitStorage, httpClient);
        this.status = adapterStatus;
        this.latency = latency;
    }

    @NonNull
    public DataResponse executeReport(@NonNull Context context) throws IOException {
        // The cast depends on the base execute returning the object produced by parseResponse
        // below, which always delegates to parseExternalReport and so builds a DataResponse.
        return (DataResponse) super.execute(context);
    }

    @NonNull
    @Override
    public BaseResponse execute(@NonNull Context context) throws IOException {
        return executeReport(context);
    }

    @Nullable
    @Override
    protected String buildUrl(@NonNull Context context) {
        // Null when no endpoint has been stored for this ad unit yet; see EndpointUrls.
        return EndpointUrls.buildReportClientAdUrl(this.adUnitId);
    }

    @NonNull
    @Override
    protected JSONObject buildJson(@NonNull Context context) throws JSONException {
        // The status is sent as its enum constant name. A null latency is passed to put as null,
        // which org.json treats as removing the key, so the body then has no latency entry.
        return super.buildJson(context)
            .put("adapterStatus", status.name())
            .put("latency", latency == null ? null : latency.asJson());
    }

    @NonNull
    @Override
    protected BaseResponse parseResponse(@NonNull String json) throws ResponseException {
        return parseExternalReport(json);
    }

    @NonNull
    protected DataResponse parseExternalReport(@NonNull String json) throws ResponseException {
        return new DataResponse.DataResponseParser(json)
            .build();
    }
}
