/*
 * A response type carrying only status, message and handshake; its parser relies entirely on the
 * base validation and reads no extra JSON keys before building.
 */
package com.privito.sdk.network.response;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.banner.ExpiringToken;
import com.privito.sdk.mediation.ResponseStatus;

public class StatusOnlyResponse extends BaseResponse {

    /**
     * Private, so instances come only from StatusOnlyResponseParser.
     */
    private StatusOnlyResponse(@NonNull ResponseStatus status, @Nullable String message,
                               @Nullable ExpiringToken handshake) {
        super(status, message, handshake);
    }

    public static class StatusOnlyResponseParser extends BaseResponseParser<StatusOnlyResponse> {

        public StatusOnlyResponseParser(@NonNull String data) throws ResponseException {
            super(data);
        }

        @Override
        @NonNull
        protected StatusOnlyResponse create(@NonNull ResponseStatus status, @Nullable String message,
                                            @Nullable ExpiringToken handshake) {
            // Delegates to buildResponse, which does the construction.
            return buildResponse(status, message, handshake);
        }

        @NonNull
        protected StatusOnlyResponse buildResponse(@NonNull ResponseStatus status, @Nullable String message,
                                                   @Nullable ExpiringToken handshake) {
            return new StatusOnlyResponse(status, message, handshake);
        }
    }

}
