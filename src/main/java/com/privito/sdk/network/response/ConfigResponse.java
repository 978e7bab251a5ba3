/*
 * Reads the configuration reply: on top of the common status, handshake and message it takes an
 * endpoint string and an optional "settings" object. The settings object is split by top-level key
 * (REMOTE_LOGGER, DO_NOT_DISTURB, IN_FEED, AD_POOL, AD_POOL_IN_FEED, COOLDOWN, TEMPLATE,
 * IMPRESSION_CHECKING) into one builder per section; each section is built only when the parser's
 * build() runs. Sections missing from the JSON end up null in ConfigSettings. The endpoint
 * survives only for an OK status.
 */
package com.privito.sdk.network.response;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.privito.sdk.banner.AdPoolConfig;
import com.privito.sdk.banner.ExpiringToken;
import com.privito.sdk.banner.FrequencyConfig;
import com.privito.sdk.banner.LoggerConfig;
import com.privito.sdk.banner.RefreshDelay;
import com.privito.sdk.mediation.ImpressionOptions;
import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.nativead.PeriodicPositionFilter;

import org.json.JSONObject;

/**
 * A configuration reply whose endpoint and settings are read from the same JSON as the common
 * fields.
 */
public class ConfigResponse extends BaseResponse {

    /**
     * Null for any status other than OK; for OK it may be an empty string if the key was missing.
     */
    @Nullable
    private final String endpoint;
    /**
     * Null when the reply had no "settings" object.
     */
    @Nullable
    public final ConfigSettings settings;

    /**
     * Package-visible so tests can build responses without JSON.
     */
    @VisibleForTesting
    ConfigResponse(@NonNull ResponseStatus status, @Nullable String message,
                   @Nullable ExpiringToken handshake, @Nullable String endpoint,
                   @Nullable ConfigSettings settings) {
        super(status, message, handshake);
        this.endpoint = endpoint;
        this.settings = settings;
    }

    @Nullable
    public String getEndpoint() {
        return endpoint;
    }

    @Nullable
    public LoggerConfig getRemoteLoggerSettings() {
        // Exposes the package-private logger section, guarding against absent settings.
        return settings == null ? null : settings.remoteLoggerSettings;
    }

    /**
     * Parses the config-specific keys after the base constructor has validated status and
     * handshake.
     */
    public static class ConfigResponseParser extends BaseResponseParser<ConfigResponse> {

        @Nullable
        private String endpoint;
        @Nullable
        private ConfigSettings.ConfigSettingsBuilder settingsParser;

        public ConfigResponseParser(@NonNull String data) throws ResponseException {
            super(data);
            // optString without a fallback gives "" for a missing key, so the endpoint is never
            // null at this point.
            endpoint = json.optString("endpoint");
            // Only a JSON object counts; a "settings" key holding any other value is ignored,
            // leaving settings null.
            if (json.optJSONObject("settings") != null) {
                settingsParser = new ConfigSettings.ConfigSettingsBuilder(json.optJSONObject("settings"));
            }
        }

        @Override
        @NonNull
        protected ConfigResponse create(@NonNull ResponseStatus status, @Nullable String message,
                                        @Nullable ExpiringToken handshake) {
            return buildResponse(status, message, handshake);
        }

        @NonNull
        protected ConfigResponse buildResponse(@NonNull ResponseStatus status, @Nullable String message,
                                               @Nullable ExpiringToken handshake) {
            // An endpoint from a non-OK reply is dropped so callers never see it.
            if (status != ResponseStatus.OK) {
                endpoint = null;
            }
            // Settings are built for every status, including ERROR, whenever a settings object was
            // present.
            return new ConfigResponse(status, message, handshake, endpoint,
                    settingsParser != null ? settingsParser.build() : null);
        }

    }

    /**
     * Immutable set of config sections; each field is null when its section was absent from the
     * JSON.
     */
    public static class ConfigSettings {
        @Nullable
        public final RefreshDelay doNotDisturb;
        @Nullable
        public final PeriodicPositionFilter streamAdPositioning;
        @Nullable
        public final AdPoolConfig adPoolSettings;
        @Nullable
        public final FrequencyConfig inFeedAdPoolSettings;
        @Nullable
        public final CoolDownSettings coolDown;
        /**
         * Package-private; read through ConfigResponse.getRemoteLoggerSettings().
         */
        @Nullable
        final LoggerConfig remoteLoggerSettings;
        @Nullable
        public final String dynamicLayoutTemplateUrl;
        @Nullable
        public final ImpressionOptions impressionOptions;

        ConfigSettings(@Nullable RefreshDelay doNotDisturb,
                       @Nullable PeriodicPositionFilter streamAdPositioning,
                       @Nullable AdPoolConfig adPoolSettings,
                       @Nullable FrequencyConfig inFeedAdPoolSettings,
                       @Nullable CoolDownSettings coolDown,
                       @Nullable LoggerConfig remoteLoggerSettings,
                       @Nullable ImpressionOptions impressionOptions,
                       @Nullable String dynamicLayoutTemplateUrl) {
            this.doNotDisturb = doNotDisturb;
            this.streamAdPositioning = streamAdPositioning;
            this.adPoolSettings = adPoolSettings;
            this.inFeedAdPoolSettings = inFeedAdPoolSettings;
            this.coolDown = coolDown;
            this.remoteLoggerSettings = remoteLoggerSettings;
            this.dynamicLayoutTemplateUrl = dynamicLayoutTemplateUrl;
            this.impressionOptions = impressionOptions;
        }

        /**
         * Holds one builder per section so parsing happens in the constructor and object creation
         * in build().
         */
        private final static class ConfigSettingsBuilder {
            @Nullable
            private RefreshDelay.Builder doNotDisturbBuilder;
            @Nullable
            private PeriodicPositionFilter.Builder streamAdPositioningBuilder;
            @Nullable
            private AdPoolConfig.Builder adPoolBuilder;
            @Nullable
            private FrequencyConfig.Builder inFeedAdPoolBuilder;
            @Nullable
            private CoolDownSettings.CoolDownSettingsBuilder coolDownBuilder;
            @Nullable
            private LoggerConfig.Builder remoteLoggerBuilder;
            @Nullable
            private ConfigSettings.TemplateConfig.TemplateUrlConfig templateBuilder;
            @Nullable
            private ImpressionOptions.Builder impressionOptionsBuilder;

            /**
             * Each section is picked up only when its key holds a JSON object; other value types
             * are skipped, except for DO_NOT_DISTURB below.
             */
            private ConfigSettingsBuilder(@NonNull JSONObject json) {
                if (json.optJSONObject("REMOTE_LOGGER") != null) {
                    remoteLoggerBuilder = new LoggerConfig.Builder(json.optJSONObject("REMOTE_LOGGER"));
                }
                if (json.optJSONObject("DO_NOT_DISTURB") != null) {
                    doNotDisturbBuilder = new RefreshDelay.Builder(json.optJSONObject("DO_NOT_DISTURB"));
                } else {
                    // A DO_NOT_DISTURB key present but not an object (for example JSON null or
                    // true) still enables forever mode with no other values.
                    if (json.has("DO_NOT_DISTURB")) {
                        doNotDisturbBuilder = new RefreshDelay.Builder().setForeverMode(true);
                    }
                }
                if (json.optJSONObject("IN_FEED") != null) {
                    streamAdPositioningBuilder = new PeriodicPositionFilter.Builder(json.optJSONObject("IN_FEED"));
                }
                if (json.optJSONObject("AD_POOL") != null) {
                    adPoolBuilder = new AdPoolConfig.Builder(json.optJSONObject("AD_POOL"));
                }
                if (json.optJSONObject("AD_POOL_IN_FEED") != null) {
                    inFeedAdPoolBuilder = new FrequencyConfig.Builder(json.optJSONObject("AD_POOL_IN_FEED"));
                }
                if (json.optJSONObject("COOLDOWN") != null) {
                    coolDownBuilder = new CoolDownSettings.CoolDownSettingsBuilder(json.optJSONObject("COOLDOWN"));
                }
                if (json.optJSONObject("TEMPLATE") != null) {
                    templateBuilder = new TemplateConfig.TemplateUrlConfig(json.optJSONObject("TEMPLATE"));
                }
                if (json.optJSONObject("IMPRESSION_CHECKING") != null) {
                    impressionOptionsBuilder = new ImpressionOptions.Builder(json.optJSONObject("IMPRESSION_CHECKING"));
                }
            }

            /**
             * Unset builders yield null fields; the template section passes its URL string through
             * as is.
             */
            private ConfigSettings build() {
                return new ConfigSettings(
                        doNotDisturbBuilder == null ? null : doNotDisturbBuilder.build(),
                        streamAdPositioningBuilder == null ? null : streamAdPositioningBuilder.build(),
                        adPoolBuilder == null ? null : adPoolBuilder.build(),
                        inFeedAdPoolBuilder == null ? null : inFeedAdPoolBuilder.buildFrequencyConfig(),
                        coolDownBuilder == null ? null : coolDownBuilder.build(),
                        remoteLoggerBuilder == null ? null : remoteLoggerBuilder.build(),
                        impressionOptionsBuilder == null ? null : impressionOptionsBuilder.build(),
                        templateBuilder != null ? templateBuilder.getUrl() : null);
            }
        }

        /**
         * Cooldown periods in milliseconds, each null when absent or negative.
         */
        @VisibleForTesting
        public static final class CoolDownSettings {
            @Nullable
            @VisibleForTesting
            public Long impressionMillis;
            @Nullable
            @VisibleForTesting
            public Long clickMillis;
            @Nullable
            @VisibleForTesting
            public Long responseEmptyMillis;
            @Nullable
            @VisibleForTesting
            public Long responseErrorMillis;

            private CoolDownSettings(@Nullable Long impressionMillis, @Nullable Long clickMillis,
                                     @Nullable Long responseEmptyMillis, @Nullable Long responseErrorMillis) {
                this.impressionMillis = impressionMillis;
                this.clickMillis = clickMillis;
                this.responseEmptyMillis = responseEmptyMillis;
                this.responseErrorMillis = responseErrorMillis;
            }

            /**
             * Reads cooldowns given in seconds and converts them to milliseconds.
             */
            @VisibleForTesting
            static final class CoolDownSettingsBuilder {
                @Nullable
                private Long impressionMillis;
                @Nullable
                private Long clickMillis;
                @Nullable
                private Long responseEmptyMillis;
                @Nullable
                private Long responseErrorMillis;

                @VisibleForTesting
                CoolDownSettingsBuilder() {
                }

                @VisibleForTesting
                CoolDownSettingsBuilder(@NonNull JSONObject json) {
                    // A missing key reads as -1 and is skipped. Multiplying by 1000L does the math
                    // in long, so large second counts cannot overflow int; "impression": 30 gives
                    // 30000 ms.
                    if (json.optInt("impression", -1) != -1) {
                        impressionMillis = json.optInt("impression") * 1000L;
                    }
                    if (json.optInt("click", -1) != -1) {
                        clickMillis = json.optInt("click") * 1000L;
                    }
                    if (json.optInt("responseEmpty", -1) != -1) {
                        responseEmptyMillis = json.optInt("responseEmpty") * 1000L;
                    }
                    if (json.optInt("responseError", -1) != -1) {
                        responseErrorMillis = json.optInt("responseError") * 1000L;
                    }
                }

                @NonNull
                @VisibleForTesting
                CoolDownSettings build() {
                    // Negative values other than the -1 marker pass the constructor; "click": -5
                    // becomes -5000 here and is cleared to null.
                    if (impressionMillis != null && impressionMillis < 0) {
                        impressionMillis = null;
                    }
                    if (clickMillis != null && clickMillis < 0) {
                        clickMillis = null;
                    }
                    if (responseEmptyMillis != null && responseEmptyMillis < 0) {
                        responseEmptyMillis = null;
                    }
                    if (responseErrorMillis != null && responseErrorMillis < 0) {
                        responseErrorMillis = null;
                    }
                    return new CoolDownSettings(impressionMillis, clickMillis, responseEmptyMillis, responseErrorMillis);
                }
            }
        }

        /**
         * Wraps the TEMPLATE section, of which only the "url" key is read.
         */
        static class TemplateConfig {
            static class TemplateUrlConfig {
                @Nullable
                private final String url;

                TemplateUrlConfig(@NonNull JSONObject json) {
                    // A missing "url" key gives "", not null.
                    url = json.optString("url");
                }

                @Nullable
                String getUrl() {
                    return url;
                }
            }
        }
    }

}
