/*
 * Supplies the shared request body for calls that must carry the ad unit's handshake key. It takes
 * the JSON the base network call builds and adds a handshake entry made from the key currently
 * held in the ad unit storage; GetAdCall and MediationCall build on it.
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

/**
 * Base for calls that send the stored handshake key
 */
abstract class AbstractHandshakeCall<T extends BaseResponse> extends NetworkCall<T> {

    AbstractHandshakeCall(
        @NonNull String adUnitId,
        boolean disableClientAdapters,
        @NonNull AdType adType,
        @NonNull AdUnitStorage adUnitStorage,
        @NonNull HttpClient httpClient
    ) {
        super(adUnitId, disableClientAdapters, adType, adUnitStorage, httpClient);
    }

    @NonNull
    @CallSuper
    @Override
    protected JSONObject buildJson(@NonNull Context context) throws JSONException {
        // Subclasses that override buildJson must call this method and chain their own put calls
        // onto its result, or the handshake entry is lost; the CallSuper annotation lets lint flag
        // a missing super call.
        return super.buildJson(context)
            .put("handshake", AdRequestJson.buildKeyJson(adUnitStorage.getHandshakeKey()));
    }
}
