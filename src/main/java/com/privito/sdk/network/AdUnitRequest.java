/*
 * Sends a video-completed request for one ad unit and reads the reply as a SimpleResponse. The
 * request flow comes from MediationAdRequest. This class supplies the endpoint, which is built
 * from the ad unit id, and the parser for the JSON reply. The shorter constructor looks up the
 * AdUnitStorage for the given unit id and ad type instead of taking one.
 */
package com.privito.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.network.response.ResponseException;
import com.privito.sdk.network.response.SimpleResponse;

import java.io.IOException;

class AdUnitRequest extends MediationAdRequest {
    AdUnitRequest(@NonNull final String adUnitId,
                  final boolean disableClientAdapters,
                  @NonNull final AdType adType,
                  @NonNull final String mediationToken,
                  @NonNull final String adNetworkId,
                  @NonNull final HttpClient httpClient) {
        // Gets the storage from AdUnitStorage.getInstance for this unit id and ad type, then hands
        // off to the full constructor.
        this(adUnitId, disableClientAdapters, adType, mediationToken, adNetworkId, AdUnitStorage.getInstance(adUnitId, adType), httpClient);
    }

    AdUnitRequest(@NonNull final String adUnitId, final boolean disableClientAdapters,
                  @NonNull final AdType adType,
                  @NonNull final String mediationToken,
                  @NonNull final String adNetworkId,
                  @NonNull final AdUnitStorage adUnitStorage,
                  @NonNull final HttpClient httpClient) {
        super(adUnitId, disableClientAdapters, adType, mediationToken, adNetworkId, adUnitStorage, httpClient);
    }

    @Override
    @NonNull
    public SimpleResponse execute(@NonNull final Context context) throws IOException {
        return executeRequest(context);
    }

    @NonNull
    public SimpleResponse executeRequest(@NonNull final Context context) throws IOException {
        // Calls the parent's execute directly and casts its result, so execute and executeRequest
        // give the same response.
        return (SimpleResponse) super.execute(context);
    }

    @Nullable
    @Override
    protected String buildUrl(@NonNull final Context context) {
        // The URL depends only on adUnitId; the context is not read.
        return EndpointUrls.buildVideoCompletedUrl(adUnitId);
    }

    @Override
    @NonNull
    protected SimpleResponse parseResponse(@NonNull final String json) throws ResponseException {
        return parseVideoComplete(json);
    }

    @NonNull
    protected SimpleResponse parseVideoComplete(@NonNull final String json) throws ResponseException {
        // The parser's build result is cast to SimpleResponse; a parser yielding another type
        // would raise ClassCastException here.
        return (SimpleResponse) new SimpleResponse.SimpleResponseParser(json).build();
    }
}
