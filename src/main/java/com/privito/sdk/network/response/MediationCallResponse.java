/*
 * Turns the JSON body of a mediation call into an ordered, read-only list of MediationCommand
 * objects plus the ad place's refresh settings. The parser's constructor reads the "mediation"
 * array into MediationEntry objects, each keeping a builder for one kind of params chosen by its
 * "command" value: client ad, server ad or show ad. buildResponse later turns every entry into a
 * Mediation wrapping the built source and asks it for a command carrying the response-wide
 * mediationToken. Entries that give no command are dropped. With status OK the constructor
 * requires both a mediationToken and a non-empty "mediation" array, and throws ResponseException
 * otherwise.
 */
package com.privito.sdk.network.response;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.privito.sdk.banner.ClientAdCommand;
import com.privito.sdk.banner.CommandType;
import com.privito.sdk.banner.ExpiringToken;
import com.privito.sdk.banner.MediationCommand;
import com.privito.sdk.banner.ServerAdCommand;
import com.privito.sdk.banner.ShowAdCommand;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.mediation.NativeAdData;
import com.privito.sdk.mediation.ResponseStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Immutable once built; instances come only from MediationCallResponseParser through the private
 * constructor.
 */
public class MediationCallResponse extends BaseResponse {

    @NonNull
    private final List<MediationCommand> commands;
    @NonNull
    private final AdRefreshSettings adUnitSettings;

    private MediationCallResponse(@NonNull ResponseStatus status, @Nullable String message, @Nullable ExpiringToken handshakeToken, @NonNull List<MediationCommand> commands, @NonNull AdRefreshSettings adUnitSettings) {
        super(status, message, handshakeToken);
        // The list is wrapped, not copied, so getCommands hands out a read-only view of the list
        // built in buildResponse.
        this.commands = Collections.unmodifiableList(commands);
        this.adUnitSettings = adUnitSettings;
    }

    @NonNull
    public List<MediationCommand> getCommands() {
        return commands;
    }

    /**
     * These three values come from AdRefreshSettings, which holds builder defaults when
     * "adPlaceSettings" is missing.
     */
    public int getRefreshInterval() {
        return adUnitSettings.refreshInterval;
    }

    public int getDelayInterval() {
        return adUnitSettings.delayInterval;
    }

    public boolean isNativeVideoAllowed() {
        return adUnitSettings.nativeVideoAllowed;
    }

    /* package */
    static class Mediation {

        /**
         * One parsed params object that, given the mediation token, yields a command or null.
         */
        private interface CommandSource {

            @Nullable
            MediationCommand createCommand(@Nullable String mediationToken);
        }

        private static class ClientSource implements CommandSource {

            @NonNull
            private final String adNetworkId;
            @NonNull
            private final Map<String, String> adNetworkSettings;

            private ClientSource(@NonNull String mAdNetworkId, @NonNull Map<String, String> mAdNetworkSettings) {
                this.adNetworkId = mAdNetworkId;
                this.adNetworkSettings = Collections.unmodifiableMap(mAdNetworkSettings);
            }

            @Nullable
            @Override
            public MediationCommand createCommand(@Nullable String mediationToken) {
                return new ClientAdCommand(mediationToken, adNetworkId, adNetworkSettings);
            }

            private static class ClientSourceBuilder {

                @Nullable
                private final String adNetworkId;
                @Nullable
                private UnmodifiableParams.ParamsBuilder adNetworkSettings;

                /**
                 * Missing keys become null through optString's null fallback. A missing
                 * "adNetworkSettings" object leaves the settings builder null until build.
                 */
                private ClientSourceBuilder(@NonNull JSONObject mediationOptions) {
                    this.adNetworkId = mediationOptions.optString("adNetworkId", null);

                    if (mediationOptions.optJSONObject("adNetworkSettings") != null)
                        adNetworkSettings = new UnmodifiableParams.ParamsBuilder(mediationOptions.optJSONObject("adNetworkSettings"));
                }

                @Nullable
                private ClientSource build() {
                    // TextUtils.isEmpty rejects both a null and an empty id, so params with no
                    // "adNetworkId" build no source and the entry gives no command.
                    if (!TextUtils.isEmpty(adNetworkId)) {
                        // Absent settings become an empty map rather than null, so a built source
                        // always has a non-null settings map.
                        if (adNetworkSettings == null)
                            adNetworkSettings = new UnmodifiableParams.ParamsBuilder();

                        return new ClientSource(adNetworkId, adNetworkSettings.toParams().params);
                    }
                    return null;
                }
            }
        }

        private static class ServerSource implements CommandSource {

            @NonNull
            private final Map<String, String> adNetworkSettings;
            @NonNull
            private final String requestData;

            private ServerSource(@NonNull Map<String, String> adNetworkSettings, @NonNull String requestData) {
                this.adNetworkSettings = Collections.unmodifiableMap(adNetworkSettings);
                this.requestData = requestData;
            }

            @Nullable
            @Override
            public MediationCommand createCommand(@Nullable String mediationToken) {
                return new ServerAdCommand(mediationToken, requestData, adNetworkSettings);
            }

            private static class ServerSourceBuilder {

                @Nullable
                private UnmodifiableParams.ParamsBuilder adNetworkSettings;
                @Nullable
                private final String requestData;

                private ServerSourceBuilder(@NonNull JSONObject mediationOptions) {
                    if (mediationOptions.optJSONObject("adNetworkSettings") != null)
                        adNetworkSettings = new UnmodifiableParams.ParamsBuilder(mediationOptions.optJSONObject("adNetworkSettings"));

                    this.requestData = mediationOptions.optString("requestData", null);
                }

                @Nullable
                private ServerSource build() {
                    // Only null is rejected here, so an empty "requestData" string still builds a
                    // server source.
                    if (requestData != null) {
                        if (adNetworkSettings == null)
                            adNetworkSettings = new UnmodifiableParams.ParamsBuilder();

                        return new ServerSource(adNetworkSettings.toParams().params, requestData);
                    }
                    return null;
                }
            }
        }

        /**
         * createCommand delegates to createShowCommand, which returns the ShowAdCommand type
         * itself.
         */
        static class AdNetworkSource implements CommandSource {

            @NonNull
            private final String adNetworkId;
            @NonNull
            private final Map<String, String> adNetworkSettings;
            @Nullable
            private final String html;
            @Nullable
            private final String vast;
            @Nullable
            private final NativeAdData nativeAdData;
            @NonNull
            private final TrackingUrls callbacks;

            @Nullable
            @Override
            public MediationCommand createCommand(@Nullable String mediationToken) {
                return createShowCommand(mediationToken);
            }

            private AdNetworkSource(@NonNull String adNetworkId, @NonNull Map<String, String> adNetworkSettings, @Nullable String html, @Nullable String vast,
                                    @Nullable NativeAdData nativeAdData, @NonNull TrackingUrls callbacks) {
                this.adNetworkId = adNetworkId;
                this.adNetworkSettings = Collections.unmodifiableMap(adNetworkSettings);
                this.html = html;
                this.vast = vast;
                this.nativeAdData = nativeAdData;
                this.callbacks = callbacks;
            }

            @Nullable
            public ShowAdCommand createShowCommand(@Nullable String mediationToken) {
                return new ShowAdCommand(mediationToken, adNetworkId, html, vast, nativeAdData, adNetworkSettings, callbacks);
            }

            public static class AdNetworkSourceBuilder {

                @Nullable
                private final String adNetworkId;
                @Nullable
                private UnmodifiableParams.ParamsBuilder adNetworkSettings;
                @Nullable
                private final String html;
                @Nullable
                private final String vast;
                @Nullable
                private final NativeAdData.Builder nativeAdBuilder;
                @NonNull
                private final TrackingUrls.TrackingUrlsBuilder callbacksBuilder;

                public AdNetworkSourceBuilder(@NonNull JSONObject mediationOptions) {
                    this.adNetworkId = mediationOptions.optString("adNetworkId", null);
                    if (mediationOptions.optJSONObject("adNetworkSettings") != null)
                        adNetworkSettings = new UnmodifiableParams.ParamsBuilder(mediationOptions.optJSONObject("adNetworkSettings"));

                    this.html = mediationOptions.optString("html", null);
                    this.vast = mediationOptions.optString("vast", null);
                    // NativeAdData.Builder is given the whole params object rather than a nested
                    // one.
                    this.nativeAdBuilder = new NativeAdData.Builder(mediationOptions);
                    // optJSONObject yields null when "callbacks" is absent, and that null is what
                    // the tracking builder receives.
                    this.callbacksBuilder = new TrackingUrls.TrackingUrlsBuilder(mediationOptions.optJSONObject("callbacks"));
                }

                @Nullable
                public AdNetworkSource build() {
                    // As in the server builder, only a null id is rejected; unlike the client
                    // builder, an empty id still builds a source.
                    if (adNetworkId != null) {
                        if (adNetworkSettings == null)
                            adNetworkSettings = new UnmodifiableParams.ParamsBuilder();

                        return new AdNetworkSource(adNetworkId, adNetworkSettings.toParams().params, html, vast, nativeAdBuilder == null ? null : nativeAdBuilder.build(), callbacksBuilder.build());
                    }
                    return null;
                }
            }
        }

        /**
         * Holds a read-only settings map and is created only as the output of
         * ParamsBuilder.toParams.
         */
        private static class UnmodifiableParams {

            @NonNull
            private final Map<String, String> params;

            private UnmodifiableParams(@NonNull  Map<String, String> params) {
                this.params = Collections.unmodifiableMap(params);
            }

            private static class ParamsBuilder {

                @Nullable
                private Map<String, String> params;

                private ParamsBuilder() {
                    params = Collections.emptyMap();
                }

                /**
                 * Every key of the settings object is kept, with its value as a string. optString
                 * renders non-string values as text, so {"count":5} gives "count" -> "5".
                 */
                private ParamsBuilder(@NonNull JSONObject mediationOptions) {
                    params = new HashMap<>();

                    for (Iterator<String> optionsIterator = mediationOptions.keys(); optionsIterator.hasNext(); ) {
                        String key = optionsIterator.next();
                        params.put(key, mediationOptions.optString(key));
                    }
                }

                @NonNull
                private UnmodifiableParams toParams() {
                    if (params == null)
                        params = Collections.emptyMap();

                    return new UnmodifiableParams(params);
                }
            }
        }

        @Nullable
        private final CommandSource adParams;

        private Mediation(@Nullable CommandSource adParams) {
            this.adParams = adParams;
        }

        /**
         * A Mediation built from an invalid entry, or from params whose builder returned null,
         * holds a null source and yields null here; buildResponse drops that result.
         */
        @Nullable
        MediationCommand createCommand(@Nullable String mediationToken) {
            return adParams == null ? null : adParams.createCommand(mediationToken);
        }

        public static class MediationEntry {

            @Nullable
            private ClientSource.ClientSourceBuilder clientAdEntry;
            @Nullable
            private ServerSource.ServerSourceBuilder serverAdEntry;
            @Nullable
            private AdNetworkSource.AdNetworkSourceBuilder showAdEntry;

            public MediationEntry() {
            }

            /**
             * Entries with no known command or no "params" object are logged and leave all three
             * builders null. They still count toward the non-empty check on "mediation", so an OK
             * response whose entries are all invalid parses but carries no commands.
             */
            public MediationEntry(@NonNull JSONObject mediationEntry) {
                CommandType commandType = CommandType.fromValue(mediationEntry.optString("command", null));
                JSONObject adParams = mediationEntry.optJSONObject("params");

                if (commandType == null || adParams == null) {
                    Logger.warn(String.format("Skipping invalid command [%s]", mediationEntry));
                } else {
                    // At most one builder is set per entry; createSource relies on this when it
                    // picks the first non-null one.
                    switch (commandType) {
                        case GET_CLIENT_AD:
                            clientAdEntry = new ClientSource.ClientSourceBuilder(adParams);
                            break;
                        case GET_SERVER_AD:
                            serverAdEntry = new ServerSource.ServerSourceBuilder(adParams);
                            break;
                        case SHOW_AD:
                            showAdEntry = new AdNetworkSource.AdNetworkSourceBuilder(adParams);
                            break;
                        default:
                            Logger.warn(String.format("Unknown command received [%s], skipping.", mediationEntry));
                            break;
                    }
                }
            }

            @NonNull
            Mediation createSource() {
                // With no builder set, as after the no-argument constructor or an invalid entry,
                // the result is Mediation(null).
                return clientAdEntry != null ? new Mediation(clientAdEntry.build()) :
                        serverAdEntry != null ? new Mediation(serverAdEntry.build()) :
                        showAdEntry != null ? new Mediation(showAdEntry.build()) :
                        new Mediation(null);
            }
        }
    }

    public static class MediationCallResponseParser extends BaseResponseParser {

        @Nullable
        private AdRefreshSettings.AdRefreshSettingsBuilder adPlaceSettings;

        @Nullable
        private List<Mediation.MediationEntry> commandEntries;
        @Nullable
        private final String mediationToken;

        /**
         * All parsing happens here; json and status are fields inherited from BaseResponseParser.
         */
        public MediationCallResponseParser(@NonNull String jsonResponse) throws ResponseException {
            super(jsonResponse);


            JSONArray mediation = json.optJSONArray("mediation");
            // An empty or missing array leaves commandEntries null. Otherwise one entry is created
            // per element in array order, and that order carries through to the commands.
            if (mediation != null && mediation.length() > 0) {
                commandEntries = new ArrayList<>();

                for (int i = 0; i < mediation.length(); ++i)
                    commandEntries.add(new Mediation.MediationEntry(mediation.optJSONObject(i)));
            }

            // A missing "adPlaceSettings" object leaves the builder null until buildResponse falls
            // back to defaults.
            if (json.optJSONObject("adPlaceSettings") != null)
                adPlaceSettings = new AdRefreshSettings.AdRefreshSettingsBuilder(json.optJSONObject("adPlaceSettings"));

            // A missing token stays null; only an OK status makes that an error.
            mediationToken = json.optString("mediationToken", null);

            // For any other status, a missing token or mediation array is accepted and the
            // response simply has no commands.
            if (status == ResponseStatus.OK) {
                if (mediationToken == null)
                    throw new ResponseException("Response haven't: [mediationToken]");

                if (commandEntries == null || commandEntries.isEmpty())
                    throw new ResponseException("Response haven't: [mediation]");
            }
        }

        @NonNull
        @Override
        protected Object create(@NonNull ResponseStatus status, @Nullable String errorMessage, @Nullable ExpiringToken handshakeToken) {
            // create returns Object, so it delegates to buildResponse, which gives the typed
            // result.
            return buildResponse(status, errorMessage, handshakeToken);
        }

        @NonNull
        protected MediationCallResponse buildResponse(@NonNull ResponseStatus status, @Nullable String errorMessage, @Nullable ExpiringToken handshakeToken) {
            if (adPlaceSettings == null)
                adPlaceSettings = new AdRefreshSettings.AdRefreshSettingsBuilder();

            List<MediationCommand> commands = new ArrayList<>();

            if (commandEntries != null && !commandEntries.isEmpty()) {
                for (Mediation.MediationEntry mediation : commandEntries) {
                    // Every command gets the same response-level token. For example, three entries
                    // where one lacks "params" give two commands, kept in their original order.
                    MediationCommand command = mediation.createSource().createCommand(mediationToken);
                    if (command != null)
                        commands.add(command);
                }
            }

            return new MediationCallResponse(status, errorMessage, handshakeToken, commands, adPlaceSettings.build());
        }
    }
}
