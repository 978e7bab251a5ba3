/*
 * Performs the handshake for an ad unit: a request to the handshake URL, keyed by ad unit and
 * device ID, whose reply configures the rest of the SDK. The reply is parsed as a ConfigResponse.
 * handleResponse then stores its endpoint in EndpointMap, which every non-handshake URL in
 * EndpointUrls depends on. It also reconfigures remote logging and saves any ad unit settings.
 */
package com.privito.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.banner.EndpointMap;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.device.DeviceProfile;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.network.response.BaseResponse;
import com.privito.sdk.network.response.ConfigResponse;
import com.privito.sdk.network.response.ResponseException;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class HandshakeCall extends NetworkCall {

    public HandshakeCall(
        @NonNull String adUnitId,
        boolean disableClientAdapters,
        @NonNull AdType adType,
        @NonNull AdUnitStorage adUnitStorage,
        @NonNull HttpClient httpClient
    ) {
        super(adUnitId, disableClientAdapters, adType, adUnitStorage, httpClient);
    }

    @Nullable
    @Override
    protected String buildUrl(@NonNull Context context) {
        // The device ID goes into the URL query rather than into the JSON body.
        String deviceId = DeviceProfile.getInstance(context)
            .getDeviceId()
            .id;
        return EndpointUrls.buildHandshakeUrl(adUnitId, deviceId);
    }

    @Override
    protected void checkPreconditions(@NonNull Context context) throws IOException {
        // Unlike GetAdCall and MediationCall, this call does not check for a valid handshake,
        // because its own reply is what stores the handshake data; only do-not-disturb blocks it.
        if (adUnitStorage.isDoNotDisturb()) {
            throw new NetworkException("DoNotDisturb for <" + adUnitId + ">");
        }
    }

    @NonNull
    @Override
    protected JSONObject buildJson(@NonNull Context context) throws JSONException {
        // Only the ad place without a size is sent. There is no handshake key entry, because this
        // class extends NetworkCall directly rather than AbstractHandshakeCall.
        return super.buildJson(context)
            .put("adPlace", AdRequestJson.buildAdUnitJson(adUnitId, adType));
    }

    @NonNull
    @Override
    protected BaseResponse parseResponse(@NonNull String json) throws ResponseException {
        return parseHandshake(json);
    }

    @NonNull
    protected ConfigResponse parseHandshake(@NonNull String json) throws ResponseException {
        return new ConfigResponse.ConfigResponseParser(json)
            .build();
    }

    @Override
    protected void handleResponse(@NonNull Context context, @NonNull BaseResponse response) {
        saveResponse(context, (ConfigResponse) response);
    }

    protected void saveResponse(@NonNull Context context, @NonNull ConfigResponse response) {
        EndpointMap.getInstance().putEndpoint(adUnitId, response.getEndpoint());
        // Passes the application context, so the short-lived context given to the call is not the
        // one handed to the logger.
        Logger.configure(context.getApplicationContext(), response.getRemoteLoggerSettings());
        // Settings are optional in the reply; when they are absent, the stored settings stay as
        // they were.
        if (response.settings != null) {
            adUnitStorage.set(response.settings);
        }
    }
}
