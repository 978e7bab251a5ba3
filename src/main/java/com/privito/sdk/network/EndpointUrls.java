/*
 * Builds the request URLs for the server endpoints of an ad unit. The handshake URL is a fixed
 * handshake host plus a versioned path and query. Every other endpoint is appended to the
 * per-ad-unit base URL that HandshakeCall stores in EndpointMap, so those builders return null
 * until a handshake has stored one.
 */
package com.privito.sdk.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.privito.sdk.banner.EndpointMap;

public class EndpointUrls {

    @NonNull
    public static String buildHandshakeUrl(String adUnitId, String deviceId) {
        // Values are concatenated as given; for ad unit abc and device d1 the result is the
        // handshake host followed by /v4/handshake?adPlaceId=abc&deviceId=d1.
        return EndpointMap.getHandshakeUrl() + "/v4/handshake" + "?adPlaceId=" + adUnitId + "&deviceId=" + deviceId;
    }

    @Nullable
    public static String buildMediationUrl(String adUnitId) {
        return buildEndpointUrl(adUnitId, "mediation");
    }

    @Nullable
    public static String buildGetAdUrl(String adUnitId) {
        return buildEndpointUrl(adUnitId, "getAd");
    }

    @Nullable
    public static String buildImpressionUrl(String adUnitId) {
        return buildEndpointUrl(adUnitId, "impression");
    }

    @Nullable
    public static String buildClickUrl(String adUnitId) {
        return buildEndpointUrl(adUnitId, "click");
    }

    @Nullable
    public static String buildReportClientAdUrl(String adUnitId) {
        return buildEndpointUrl(adUnitId, "reportClientAd");
    }

    @Nullable
    public static String buildVideoCompletedUrl(String adUnitId) {
        return buildEndpointUrl(adUnitId, "videoCompleted");
    }

    @Nullable
    private static String buildEndpointUrl(@NonNull String adUnitId, @NonNull String path) {
        String baseUrl = EndpointMap.getInstance().getEndpoint(adUnitId);
        // A null or empty stored base gives null rather than a bare path. Otherwise the path is
        // appended with no separator added, so a base ending in a slash plus getAd yields
        // base/getAd.
        return TextUtils.isEmpty(baseUrl) ? null : (baseUrl + path);
    }
}
