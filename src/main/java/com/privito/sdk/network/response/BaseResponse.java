/*
 * Base for typed server replies: a parser turns raw JSON text into a status, an optional handshake
 * token and an optional message, then asks its subclass to wrap them in the concrete response.
 * Each subclass parser calls this constructor first, reads its own keys from the shared json
 * field, and implements create(); callers then invoke build(). The constructor throws
 * ResponseException on bad JSON, a status it cannot map, or an OK/EMPTY reply without a handshake.
 * The responses themselves are immutable holders of what build() passes in.
 */
package com.privito.sdk.network.response;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.banner.ExpiringToken;
import com.privito.sdk.mediation.ResponseStatus;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseResponse {

    //region STATIC
    abstract static class BaseResponseParser<T> {
        @NonNull
        final JSONObject json;
        @Nullable
        ResponseStatus status;
        @Nullable
        ExpiringToken.Builder handshake;
        @Nullable
        String message;

        /**
         * Runs all common checks up front, so a parser that constructs without an exception always
         * has a non-null status.
         */
        BaseResponseParser(@NonNull String data) throws ResponseException {
            try {
                json = new JSONObject(data);
                status = ResponseStatus.parse(json.optString("status", null));
                if (json.optJSONObject("handshake") != null) {
                    handshake = new ExpiringToken.Builder(json.optJSONObject("handshake"));
                }
                message = json.optString("message", null);
            } catch (JSONException e) {
                // The raw reply text goes into the message to show what failed to parse.
                throw new ResponseException("Couldn't parse response: [" + data + "]", e);
            }
            // Covers both a missing status key and a value ResponseStatus.parse does not map.
            if (status == null) {
                throw new ResponseException("Received response with [unknown] status");
            }
            // Successful or empty replies must carry a handshake; ERROR and other statuses may
            // lack one.
            if (status == ResponseStatus.OK || status == ResponseStatus.EMPTY) {
                if (handshake == null) {
                    throw new ResponseException("Response haven't: [handshake]");
                }
            }
        }

        @NonNull
        public T build() {
            if (status == null) {
                throw new IllegalStateException();
            }
            // An ERROR response never carries a handshake, even when the JSON had one.
            if (status == ResponseStatus.ERROR) {
                handshake = null;
            }
            if (status == ResponseStatus.OK || status == ResponseStatus.EMPTY) {
                if (handshake == null) {
                    throw new IllegalStateException();
                }
            }
            // The handshake builder is built here, at build time, not when the JSON is parsed.
            return create(status, message, handshake != null ? handshake.build() : null);
        }

        /**
         * Subclasses combine the common values with their own parsed fields here.
         */
        @NonNull
        protected abstract T create(@NonNull ResponseStatus status, @Nullable String message, @Nullable ExpiringToken handshake);
    }

    //region FIELDS
    private
    @NonNull
    final ResponseStatus status;
    /**
     * Null when the reply had no handshake or its status was ERROR.
     */
    private
    @Nullable
    final ExpiringToken handshake;
    private
    @Nullable
    final String message;
    //endregion

    //region CONSTRUCTORS
    BaseResponse(@NonNull ResponseStatus status, @Nullable String message, @Nullable ExpiringToken handshake) {
        this.status = status;
        this.message = message;
        this.handshake = handshake;
    }
    //endregion

    //region PUBLIC METHODS
    @NonNull
    public ResponseStatus getStatus() {
        return status;
    }

    @Nullable
    public ExpiringToken getHandshake() {
        return handshake;
    }

    @Nullable
    public String getMessage() {
        return message;
    }
    //endregion
}
//endregion
