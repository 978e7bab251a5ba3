/*
 * Defines a response type that adds nothing to the base status, error message and handshake token.
 * Its nested parser subclass builds that response from those three values through the base class's
 * create hook.
 */
package com.privito.sdk.network.response;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.banner.ExpiringToken;
import com.privito.sdk.mediation.ResponseStatus;

public class SimpleResponse extends BaseResponse {

    /**
     * Private, so code outside this class gets instances through the nested parser's
     * buildResponse.
     */
    private SimpleResponse(@NonNull ResponseStatus mStatus, @Nullable String errorMessage, @Nullable ExpiringToken handshakeToken) {
        super(mStatus, errorMessage, handshakeToken);
    }

    public static class SimpleResponseParser extends BaseResponseParser {

        /**
         * Passes the raw JSON to the base parser; any ResponseException thrown there reaches the
         * caller.
         */
        public SimpleResponseParser(@NonNull String jsonResponse) throws ResponseException {
            super(jsonResponse);
        }

        @NonNull
        protected SimpleResponse buildResponse(@NonNull ResponseStatus status, @Nullable String errorMessage, @Nullable ExpiringToken handshakeToken) {
            return new SimpleResponse(status, errorMessage, handshakeToken);
        }

        @NonNull
        @Override
        protected Object create(@NonNull ResponseStatus status, @Nullable String errorMessage, @Nullable ExpiringToken handshakeToken) {
            return buildResponse(status, errorMessage, handshakeToken);
        }
    }
}
