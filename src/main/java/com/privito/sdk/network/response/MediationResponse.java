/*
 * Turns a mediation reply into a single ad command: the parser reads an optional "ad" object as a
 * mediation entry, and at build time asks that entry to create a source and then a command using
 * the mediation token. The token must be set with setMediationToken before build() to be used.
 * Only a ShowAdCommand is kept in the response; any other result leaves the command null.
 */
package com.privito.sdk.network.response;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.banner.ExpiringToken;
import com.privito.sdk.banner.MediationCommand;
import com.privito.sdk.banner.ShowAdCommand;
import com.privito.sdk.mediation.ResponseStatus;

public class MediationResponse extends BaseResponse {

    /**
     * Null when the reply produced no show-ad command.
     */
    @Nullable
    private final ShowAdCommand mediationCommand;

    private MediationResponse(@NonNull ResponseStatus status, @Nullable String message,
                              @Nullable ExpiringToken handshake, @Nullable ShowAdCommand mediationCommand) {
        super(status, message, handshake);
        this.mediationCommand = mediationCommand;
    }

    @Nullable
    public ShowAdCommand getMediationCommand() {
        return mediationCommand;
    }

    public static class MediationResponseParser extends BaseResponseParser<MediationResponse> {

        /**
         * Null until build() when the reply had no "ad" object.
         */
        @Nullable
        private MediationCallResponse.Mediation.MediationEntry ad;
        /**
         * Passed to createCommand; stays null unless setMediationToken is called before build().
         */
        @Nullable
        private String mediationToken;

        public MediationResponseParser(@NonNull String data) throws ResponseException {
            super(data);
            // Only a JSON object is read; any other "ad" value is treated as missing.
            if (json.optJSONObject("ad") != null) {
                ad = new MediationCallResponse.Mediation.MediationEntry(json.optJSONObject("ad"));
            }

        }

        @Override
        @NonNull
        protected MediationResponse create(@NonNull ResponseStatus status, @Nullable String message,
                                           @Nullable ExpiringToken handshake) {
            return buildResponse(status, message, handshake);
        }

        /**
         * Returns this, so it can be chained between construction and build().
         */
        @NonNull
        public MediationResponseParser setMediationToken(@Nullable String mediationToken) {
            this.mediationToken = mediationToken;
            return this;
        }

        @NonNull
        protected MediationResponse buildResponse(@NonNull ResponseStatus status, @Nullable String message,
                                                  @Nullable ExpiringToken handshake) {
            // A missing ad is replaced by an empty entry, so a command is still created for every
            // status.
            if (ad == null) {
                ad = new MediationCallResponse.Mediation.MediationEntry();
            }
            final MediationCommand command = ad
                    .createSource()
                    .createCommand(mediationToken);
            // Only a SHOW_AD answer can be shown; any other command gives no ad.
            final ShowAdCommand mediationCommand = command instanceof ShowAdCommand ? (ShowAdCommand) command : null;
            return new MediationResponse(status, message, handshake, mediationCommand);
        }

    }

}
