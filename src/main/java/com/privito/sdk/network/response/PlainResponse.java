/*
 * A response with just the shared status, message and handshake; its parser reads nothing beyond
 * the base class and builds the response straight from the common values.
 */
package com.privito.sdk.network.response;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.banner.ExpiringToken;
import com.privito.sdk.mediation.ResponseStatus;

public class PlainResponse extends BaseResponse {

    /**
     * Private, so instances come only from PlainResponseParser.
     */
    private PlainResponse(@NonNull ResponseStatus status, @Nullable String message,
                          @Nullable ExpiringToken handshake) {
        super(status, message, handshake);
    }

    public static class PlainResponseParser extends BaseResponseParser<PlainResponse> {

        public PlainResponseParser(@NonNull String data) throws ResponseException {
            super(data);
        }

        @Override
        @NonNull
        protected PlainResponse create(@NonNull ResponseStatus status, @Nullable String message,
                                       @Nullable ExpiringToken handshake) {
            // Delegates to buildResponse, which does the construction.
            return buildResponse(status, message, handshake);
        }

        @NonNull
        protected PlainResponse buildResponse(@NonNull ResponseStatus status, @Nullable String message,
                                              @Nullable ExpiringToken handshake) {
            return new PlainResponse(status, message, handshake);
        }

    }

}
