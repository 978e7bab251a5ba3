/*
 * A reply type that holds only the common status, message and handshake; its parser adds no keys
 * of its own and passes the values from BaseResponseParser.build() straight to the private
 * constructor.
 */
package com.privito.sdk.network.response;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.banner.ExpiringToken;
import com.privito.sdk.mediation.ResponseStatus;

public class DataResponse extends BaseResponse {

    /**
     * Private, so instances come only from DataResponseParser.
     */
    private DataResponse(@NonNull ResponseStatus status, @Nullable String message,
                         @Nullable ExpiringToken handshake) {
        super(status, message, handshake);
    }

    public static class DataResponseParser extends BaseResponseParser<DataResponse> {

        public DataResponseParser(@NonNull String data) throws ResponseException {
            super(data);
        }

        @Override
        @NonNull
        protected DataResponse create(@NonNull ResponseStatus status, @Nullable String message,
                                      @Nullable ExpiringToken handshake) {
            // Delegates to buildResponse, which does the construction.
            return buildResponse(status, message, handshake);
        }

        @NonNull
        protected DataResponse buildResponse(@NonNull ResponseStatus status, @Nullable String message,
                                             @Nullable ExpiringToken handshake) {
            return new DataResponse(status, message, handshake);
        }
    }

}
