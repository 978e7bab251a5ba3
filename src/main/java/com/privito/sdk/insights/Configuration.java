/*
 * Holds the insights settings that control gathering, signal key rotation and upload, and decides
 * from them when the next piece of work is due. A ConfigurationBuilder is filled from JSON, from
 * SharedPreferences or from an existing Configuration. Its build() puts a default into every
 * missing value before it creates the Configuration. save() writes the same prefixed keys that the
 * preferences builder reads back. mergeWith() combines the stored configuration with a fresh one,
 * and getNextDelayMillis() folds the expiry, metric, rotation and upload timers into one wait.
 */
package com.privito.sdk.insights;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.privito.sdk.logger.Logger;
import com.privito.sdk.network.http.ByteArrayContent;
import com.privito.sdk.network.http.HttpContent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Configuration {

    /**
     * Current key under which signals are collected; null when the key builder produced no record.
     */
    @Nullable
    final SignalRecord encryptionKey;
    @Nullable
    final String endpointUrl;
    /**
     * build() also hands this interval, after defaulting, to the encryption key builder as its
     * ttl.
     */
    @VisibleForTesting
    final long sendIntervalMillis;
    @VisibleForTesting
    final long sendLimitBytes;
    /**
     * How long a configuration stays valid when it is built without a stored expiry; build() then
     * sets expiredMillis to now plus this.
     */
    final long ttlMillis;
    final long collectedSignalsTtlMillis;
    @NonNull
    final CollectionState state;
    @NonNull
    final List<Metric> metrics;
    /**
     * Keys retired by mergeWith when a different key text arrives; shouldUpload() needs at least
     * one, and their expiries drive the upload delay.
     */
    @NonNull
    final Set<SignalRecord> encryptionKeys;
    /**
     * Absolute time after which isExpired() is true and the configuration is due for a refresh.
     */
    @VisibleForTesting
    final long expiredMillis;
    /**
     * Any positive count turns off gathering, rotation and upload.
     */
    @VisibleForTesting
    final int numFailures;

    /**
     * The list and set are wrapped in unmodifiable views, not copied, so later changes to the
     * caller's collections would show through.
     */
    @VisibleForTesting
    Configuration(@Nullable SignalRecord encryptionKey, @NonNull Set<SignalRecord> encryptionKeys, @Nullable String endpointUrl,
                   long sendIntervalMillis, long sendLimitBytes, @NonNull List<Metric> metrics,
                   @NonNull CollectionState state, long ttlMillis, long collectedSignalsTtlMillis,
                   long expiredMillis, int numFailures) {
        this.encryptionKey = encryptionKey;
        this.endpointUrl = endpointUrl;
        this.sendIntervalMillis = sendIntervalMillis;
        this.sendLimitBytes = sendLimitBytes;
        this.ttlMillis = ttlMillis;
        this.collectedSignalsTtlMillis = collectedSignalsTtlMillis;
        this.state = state;
        this.metrics = Collections.unmodifiableList(metrics);
        this.encryptionKeys = Collections.unmodifiableSet(encryptionKeys);
        this.expiredMillis = expiredMillis;
        this.numFailures = numFailures;
    }

    /**
     * Logs the delay as elapsed time from whole seconds, or "None" for Long.MAX_VALUE, which the
     * callers use for no pending work. It returns its input so it can sit inside Math.min.
     * Example: 5400000 ms becomes 5400 s and is logged as 1:30:00.
     */
    private static long logDelay(long delayMillis, @NonNull String message) {
        Logger.logPrivate(message + (delayMillis == Long.MAX_VALUE
                ? "None" : DateUtils.formatElapsedTime(delayMillis / 1000)));
        return delayMillis;
    }

    /**
     * Writes each field under prefix plus a suffix; the suffixes must match those read by
     * ConfigurationBuilder(SharedPreferences, String). The editor is only filled here, and the
     * caller commits it.
     */
    void save(@NonNull SharedPreferences.Editor prefs, @NonNull String prefix) {
        if (encryptionKey != null) {
            encryptionKey.save(prefs, prefix + ".encryptionKey");
        } else {
            // Clears the old key entries so that a later load does not bring back a key that is
            // now null.
            SignalRecord.clearPrefs(prefs, prefix + ".encryptionKey");
        }
        prefs.putString(prefix + ".endpointUrl", endpointUrl);
        prefs.putLong(prefix + ".sendInterval", sendIntervalMillis);
        prefs.putLong(prefix + ".sendLimitBytes", sendLimitBytes);
        prefs.putLong(prefix + ".ttl", ttlMillis);
        prefs.putLong(prefix + ".collectedSignalsTtl", collectedSignalsTtlMillis);
        // Stored by enum name, which CollectionState.fromString reads back without regard to case.
        prefs.putString(prefix + ".collectionState", state.name());
        // An empty metric list writes a count of 0, so metrics of an earlier save are not loaded.
        new Metrics(metrics).save(prefs, prefix + ".signals");
        new EncryptionKeySet(encryptionKeys).save(prefs, prefix + ".encryptionKeys");
        prefs.putLong(prefix + ".expired", expiredMillis);
        prefs.putInt(prefix + ".numFailures", numFailures);
    }

    /**
     * Gathering runs only while all three conditions hold. An unexpired DISABLED configuration can
     * still schedule rotation and upload.
     */
    boolean isEnabled() {
        return !isExpired() && numFailures == 0 && state == CollectionState.ENABLED;
    }

    /**
     * Rotation is due once the current key has expired or its sample has reached the send limit.
     * Example: with sendLimitBytes 1000000, a 1000000-byte sample triggers it; with a limit of 0,
     * which build() keeps, any key triggers it.
     */
    boolean shouldRotateSignals() {
        return numFailures <= 0 && encryptionKey != null && (encryptionKey.isExpired()
                || encryptionKey.signalSampleBytes >= sendLimitBytes);
    }

    /**
     * Upload needs an endpoint, no failures and at least one retired key in encryptionKeys; the
     * current key alone is not enough.
     */
    boolean shouldUpload() {
        return !TextUtils.isEmpty(endpointUrl) && numFailures == 0
                && !encryptionKeys.isEmpty();
    }

    boolean isExpired() {
        // Uses the wall clock, so a stored expiry from an earlier boot still holds.
        return expiredMillis <= System.currentTimeMillis();
    }

    @VisibleForTesting
    long getTimeUntilExpiry() {
        // Clamped at 0, so an expiry in the past yields an immediate delay instead of a negative
        // one.
        return Math.max(0, expiredMillis - System.currentTimeMillis());
    }

    /**
     * Takes the smallest of the pending timers and logs each one as it is considered. Example:
     * expiry in 3 h, a metric due in 10 min and a retired key expiring in 30 min give 10 min.
     */
    @VisibleForTesting
    long getNextDelayMillis() {
        long delay = Long.MAX_VALUE;
        delay = Math.min(delay, logDelay(getTimeUntilExpiry(), "Insights | configuration update delay: "));
        if (encryptionKey != null) {
            if (isEnabled()) {
                delay = Math.min(delay, logDelay(new Metrics(metrics).getMinDelay(), "Insights | data gathering delay: "));
            }
            // Rotation is checked whether or not gathering is enabled.
            if (shouldRotateSignals()) {
                delay = Math.min(delay, logDelay(encryptionKey.millisUntilExpired(), "Insights | signals rotation delay: "));
            }
        }
        if (shouldUpload()) {
            delay = Math.min(delay, logDelay(new EncryptionKeySet(encryptionKeys).getMinDelay(), "Insights | data upload delay: "));
        }
        return delay;
    }

    /**
     * Returns null when the JSON cannot be built or encoded, so callers must handle a missing
     * body.
     */
    @Nullable
    HttpContent toRequestBody() {
        ByteArrayContent content = null;
        try {
            content = new ByteArrayContent(toJson().toString(), "application/json");
        } catch (UnsupportedEncodingException | JSONException ignored) {
        }
        return content;
    }

    @NonNull
    JSONObject toJson() throws JSONException {
        return fillJson(new JSONObject());
    }

    @NonNull
    private JSONObject fillJson(@NonNull JSONObject json) throws JSONException {
        // The body holds only the metric list as a "signals" array, with no keys, endpoint or
        // timers.
        json.put("signals", new Metrics(metrics).toJsonArray());
        return json;
    }

    @NonNull
    ConfigurationBuilder toBuilder() {
        return new ConfigurationBuilder(this);
    }

    /**
     * Starts from this configuration, so the retired keys and any local key survive, then takes
     * the endpoint, limits, state and ttls from newConfiguration. Passing null for expiry and
     * failures makes build() start a fresh ttl window and reset the failure count to 0.
     */
    @NonNull
    Configuration mergeWith(@NonNull Configuration newConfiguration) {
        ConfigurationBuilder builder = new ConfigurationBuilder(this);

        if (encryptionKey != null && newConfiguration.encryptionKey != null) {
            // Same key text means the same key. The local one is kept with its id, expiry and
            // sample size, so data already collected under it stays attached and a refresh does
            // not put off its rotation.
            if (TextUtils.equals(encryptionKey.key, newConfiguration.encryptionKey.key)) {
                builder.setEncryptionKey(encryptionKey.toBuilder());
            } else {
                // A different key text starts a new key under a fresh random id. The old key moves
                // into encryptionKeys, which lets shouldUpload() send the data collected under it.
                builder.setEncryptionKey(newConfiguration.encryptionKey.toBuilder().setId(UUID.randomUUID().toString()))
                        .setEncryptionKeysBuilder(new EncryptionKeySet(encryptionKeys).toBuilder().addBuilder(encryptionKey.toBuilder()));
            }
        } else if (encryptionKey == null && newConfiguration.encryptionKey != null) {
            // A first key gets a new random id as well. When newConfiguration has no key, the
            // local key from the copied builder stays.
            builder.setEncryptionKey(newConfiguration.encryptionKey.toBuilder().setId(UUID.randomUUID().toString()));
        }

        return builder
                .setEndpointUrl(newConfiguration.endpointUrl)
                .setSendIntervalMillis(newConfiguration.sendIntervalMillis)
                .setSendLimitBytes(newConfiguration.sendLimitBytes)
                .setMetricsBuilder(new Metrics(metrics).merge(newConfiguration.metrics).toBuilder())
                .setState(newConfiguration.state)
                .setTtlMillis(newConfiguration.ttlMillis)
                .setCollectedSignalsTtlMillis(newConfiguration.collectedSignalsTtlMillis)
                .setExpiredMillis(null)
                .setNumFailures(null)
                .build();
    }

    @VisibleForTesting
    enum CollectionState {
        ENABLED, DISABLED;

        /**
         * Matches names regardless of case, so "enabled" gives ENABLED. Null, empty or unknown
         * text gives null, which build() turns into DISABLED.
         */
        @Nullable
        static CollectionState fromString(@Nullable String value) {
            if (!TextUtils.isEmpty(value)) {
                for (CollectionState state : CollectionState.values()) {
                    if (state.name().equalsIgnoreCase(value)) {
                        return state;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Indexes metrics by key, so duplicate keys collapse to the last one given. Save order and
     * JSON order follow HashMap iteration, not input order.
     */
    private static class Metrics {

        @NonNull
        final Map<String, Metric> metricsByName;

        Metrics(@NonNull Collection<Metric> values) {
            Map<String, Metric> map = new HashMap<>();
            for (Metric metric : values) {
                map.put(metric.key, metric);
            }
            metricsByName = Collections.unmodifiableMap(map);
        }

        /**
         * Only enabled metrics with an unelapsed interval count. Elapsed intervals are skipped
         * rather than counted as 0, so when every interval has elapsed the result is
         * Long.MAX_VALUE.
         */
        long getMinDelay() {
            long delayMillis = Long.MAX_VALUE;
            for (Metric metric : metricsByName.values()) {
                if (metric.isEnabled() && metric.interval != null) {
                    if (!metric.interval.isElapsed()) {
                        delayMillis = Math.min(delayMillis, metric.interval.remainingMillis());
                    }
                }
            }
            return delayMillis;
        }

        @NonNull
        Metrics merge(@NonNull List<Metric> newMetrics) {
            Map<String, Metric> map = new HashMap<>();
            for (Metric newMetric : newMetrics) {
                if (metricsByName.containsKey(newMetric.key)) {
                    Metric metric = metricsByName.get(newMetric.key).toBuilder()
                            .setState(newMetric.state)
                            .setInterval(newMetric.interval)
                            .build();
                    if (metric != null) {
                        map.put(newMetric.key, metric);
                    }
                } else {
                    map.put(newMetric.key, newMetric);
                }
            }
            return new Metrics(map.values());
        }

        @NonNull
        MetricsBuilder toBuilder() {
            return new MetricsBuilder(metricsByName.values());
        }

        /**
         * Writes the count at prefix itself and each metric at prefix.0, prefix.1 and so on, as
         * MetricsBuilder(SharedPreferences, String) reads them.
         */
        void save(@NonNull SharedPreferences.Editor prefs, @NonNull String prefix) {
            prefs.putInt(prefix, metricsByName.size());
            if (!metricsByName.isEmpty()) {
                List<Metric> values = new ArrayList<>(metricsByName.values());
                for (int i = 0; i < values.size(); i++) {
                    values.get(i).saveToPrefs(prefs, prefix + "." + i);
                }
            }
        }

        @NonNull
        JSONArray toJsonArray() throws JSONException {
            return fillJsonArray(new JSONArray());
        }

        @NonNull
        private JSONArray fillJsonArray(@NonNull JSONArray json) throws JSONException {
            for (Metric metric : metricsByName.values()) {
                json.put(metric.toJson());
            }
            return json;
        }

        static class MetricsBuilder {

            @Nullable
            private List<Metric.MetricBuilder> builders;

            MetricsBuilder() {
            }

            /**
             * A missing or empty array leaves builders null, and build() then gives an empty list.
             * Entries that are not objects are skipped.
             */
            MetricsBuilder(@Nullable JSONArray json) {
                if (json != null && json.length() > 0) {
                    builders = new ArrayList<>(json.length());
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject value = json.optJSONObject(i);
                        if (value != null) {
                            builders.add(new Metric.MetricBuilder(value));
                        }
                    }
                }
            }

            /**
             * A missing count reads as 0, which gives an empty, non-null list.
             */
            MetricsBuilder(@NonNull SharedPreferences prefs, @NonNull String prefix) {
                int count = prefs.getInt(prefix, 0);
                builders = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    builders.add(new Metric.MetricBuilder(prefs, prefix + "." + i));
                }
            }

            MetricsBuilder(@NonNull Collection<Metric> list) {
                builders = new ArrayList<>(list.size());
                for (Metric metric : list) {
                    builders.add(metric.toBuilder());
                }
            }

            /**
             * Metrics whose builder returns null are left out, so the list can be shorter than its
             * input.
             */
            @NonNull
            List<Metric> build() {
                List<Metric> list;
                if (builders == null) {
                    list = Collections.emptyList();
                } else {
                    list = new ArrayList<>(builders.size());
                    for (Metric.MetricBuilder metric : builders) {
                        Metric newMetric = metric.build();
                        if (newMetric != null) {
                            list.add(newMetric);
                        }
                    }
                }
                return list;
            }

        }

    }

    static class EncryptionKeySet {

        @NonNull
        final Set<SignalRecord> keys;

        EncryptionKeySet(@NonNull Set<SignalRecord> entries) {
            this.keys = Collections.unmodifiableSet(entries);
        }

        /**
         * The count goes at prefix itself. The inner loop advances i once per key, so a single
         * pass writes the keys to prefix.0 through prefix.(n-1), and the outer loop then ends.
         */
        void save(@NonNull SharedPreferences.Editor prefs, @NonNull String prefix) {
            prefs.putInt(prefix, keys.size());
            for (int i = 0; i < keys.size(); i++) {
                for (SignalRecord encryptionKey : keys) {
                    encryptionKey.save(prefs, prefix + "." + i++);
                }
            }
        }

        /**
         * Earliest expiry among the retired keys; Long.MAX_VALUE for an empty set.
         */
        long getMinDelay() {
            long min = Long.MAX_VALUE;
            for (SignalRecord encryptionKey : keys) {
                min = Math.min(min, encryptionKey.millisUntilExpired());
            }
            return min;
        }

        @NonNull
        EncryptionKeySetBuilder toBuilder() {
            return new EncryptionKeySetBuilder(keys);
        }

        static class EncryptionKeySetBuilder {

            @Nullable
            private Set<SignalRecord.Builder> builders;

            EncryptionKeySetBuilder(@NonNull Set<SignalRecord> list) {
                builders = new HashSet<>(list.size());
                for (SignalRecord encryptionKey : list) {
                    builders.add(encryptionKey.toBuilder());
                }
            }

            EncryptionKeySetBuilder() {
            }

            /**
             * Reads the count and indexes that save() wrote; a missing count gives an empty set.
             */
            EncryptionKeySetBuilder(@NonNull SharedPreferences prefs, @NonNull String prefix) {
                int count = prefs.getInt(prefix, 0);
                builders = new HashSet<>(count);
                for (int i = 0; i < count; i++) {
                    builders.add(new SignalRecord.Builder(prefs, prefix + "." + i));
                }
            }

            @NonNull
            EncryptionKeySetBuilder addBuilder(@NonNull SignalRecord.Builder encryptionKey) {
                if (builders == null) {
                    builders = new HashSet<>(1);
                }
                builders.add(encryptionKey);
                return this;
            }

            /**
             * Records with the same id collapse to one, picked by HashSet iteration order, and
             * builders that return null are dropped. A builder that was never filled gives an
             * empty set.
             */
            @NonNull
            EncryptionKeySet build() {
                EncryptionKeySet set;
                if (builders == null) {
                    set = new EncryptionKeySet(Collections.<SignalRecord>emptySet());
                } else {
                    Map<String, SignalRecord> list = new HashMap<>(builders.size());
                    for (SignalRecord.Builder builder : builders) {
                        SignalRecord encryptionKey = builder.build();
                        if (encryptionKey != null) {
                            list.put(encryptionKey.id, encryptionKey);
                        }
                    }
                    set = new EncryptionKeySet(new HashSet<>(list.values()));
                }
                return set;
            }
        }
    }

    /**
     * Every field is nullable so that build() can tell an unset value from a given one and apply
     * its default.
     */
    static class ConfigurationBuilder {

        @Nullable
        private SignalRecord.Builder encryptionKeyBuilder;
        @Nullable
        private String endpointUrl;
        @Nullable
        private Long sendIntervalMillis;
        @Nullable
        private Long sendLimitBytes;
        @Nullable
        private Long ttlMillis;
        @Nullable
        private Long collectedSignalsTtlMillis;
        @Nullable
        private CollectionState state;
        @Nullable
        private Metrics.MetricsBuilder metricsBuilder;
        @Nullable
        private EncryptionKeySet.EncryptionKeySetBuilder encryptionKeysBuilder;
        @Nullable
        private Long expiredMillis;
        @Nullable
        private Integer numFailures;

        /**
         * Reads only the fields a fresh configuration carries. Retired keys, expiry and failure
         * count are not read, so build() starts them empty, at now plus ttl, and at 0.
         */
        ConfigurationBuilder(@NonNull JSONObject json) {
            encryptionKeyBuilder = new SignalRecord.Builder().setKey(json.optString("encryptionKey", null));
            endpointUrl = json.optString("endpointUrl", null);
            // -1 marks an absent field, so an explicit -1 is also treated as unset. Other negative
            // values reach build(), which replaces them too.
            if (json.optLong("sendInterval", -1) != -1) {
                sendIntervalMillis = json.optLong("sendInterval");
            }
            if (json.optLong("sendLimitBytes", -1) != -1) {
                sendLimitBytes = json.optLong("sendLimitBytes");
            }
            if (json.optLong("ttl", -1) != -1) {
                ttlMillis = json.optLong("ttl");
            }
            if (json.optLong("collectedSignalsTtl", -1) != -1) {
                collectedSignalsTtlMillis = json.optLong("collectedSignalsTtl");
            }
            state = CollectionState.fromString(json.optString("collectionState", null));
            metricsBuilder = new Metrics.MetricsBuilder(json.optJSONArray("signals"));
        }

        /**
         * Each numeric field is taken only when its key exists. A missing entry therefore stays
         * null and gets its default in build() rather than the 0 fallback of getLong.
         */
        ConfigurationBuilder(@NonNull SharedPreferences prefs, @NonNull String prefix) {
            encryptionKeyBuilder = new SignalRecord.Builder(prefs, prefix + ".encryptionKey");
            endpointUrl = prefs.getString(prefix + ".endpointUrl", null);
            if (prefs.contains(prefix + ".sendInterval")) {
                sendIntervalMillis = prefs.getLong(prefix + ".sendInterval", 0);
            }
            if (prefs.contains(prefix + ".sendLimitBytes")) {
                sendLimitBytes = prefs.getLong(prefix + ".sendLimitBytes", 0);
            }
            if (prefs.contains(prefix + ".ttl")) {
                ttlMillis = prefs.getLong(prefix + ".ttl", 0);
            }
            if (prefs.contains(prefix + ".collectedSignalsTtl")) {
                collectedSignalsTtlMillis = prefs.getLong(prefix + ".collectedSignalsTtl", 0);
            }
            state = CollectionState.fromString(prefs.getString(prefix + ".collectionState", null));
            metricsBuilder = new Metrics.MetricsBuilder(prefs, prefix + ".signals");
            if (prefs.contains(prefix + ".encryptionKeys")) {
                encryptionKeysBuilder = new EncryptionKeySet.EncryptionKeySetBuilder(prefs, prefix + ".encryptionKeys");
            }
            if (prefs.contains(prefix + ".expired")) {
                expiredMillis = prefs.getLong(prefix + ".expired", 0);
            }
            if (prefs.contains(prefix + ".numFailures")) {
                numFailures = prefs.getInt(prefix + ".numFailures", 0);
            }
        }

        /**
         * Copies every field, including expiry and failure count, so toBuilder().build() keeps the
         * same deadline unless a setter or the missing-key rule in build() changes it.
         */
        private ConfigurationBuilder(@NonNull Configuration origin) {
            encryptionKeyBuilder = origin.encryptionKey == null ? null : origin.encryptionKey.toBuilder();
            endpointUrl = origin.endpointUrl;
            sendIntervalMillis = origin.sendIntervalMillis;
            sendLimitBytes = origin.sendLimitBytes;
            ttlMillis = origin.ttlMillis;
            collectedSignalsTtlMillis = origin.collectedSignalsTtlMillis;
            state = origin.state;
            metricsBuilder = new Metrics.MetricsBuilder(origin.metrics);
            encryptionKeysBuilder = new EncryptionKeySet(origin.encryptionKeys).toBuilder();
            expiredMillis = origin.expiredMillis;
            numFailures = origin.numFailures;
        }

        @NonNull
        ConfigurationBuilder setEncryptionKey(@Nullable SignalRecord.Builder encryptionKey) {
            encryptionKeyBuilder = encryptionKey;
            return this;
        }

        /**
         * Creates an empty key builder first if none is set, then stores whatever builder the
         * setter returns.
         */
        @NonNull
        ConfigurationBuilder updateEncryptionKey(@NonNull Insights.Configurator<SignalRecord.Builder> setter) {
            if (encryptionKeyBuilder == null) {
                encryptionKeyBuilder = new SignalRecord.Builder();
            }
            encryptionKeyBuilder = setter.apply(encryptionKeyBuilder);
            return this;
        }

        @NonNull
        ConfigurationBuilder setEndpointUrl(@Nullable String endpointUrl) {
            this.endpointUrl = endpointUrl;
            return this;
        }

        @NonNull
        ConfigurationBuilder setSendIntervalMillis(@Nullable Long sendIntervalMillis) {
            this.sendIntervalMillis = sendIntervalMillis;
            return this;
        }

        @NonNull
        ConfigurationBuilder setSendLimitBytes(@Nullable Long sendLimitBytes) {
            this.sendLimitBytes = sendLimitBytes;
            return this;
        }

        @NonNull
        ConfigurationBuilder setTtlMillis(@Nullable Long ttlMillis) {
            this.ttlMillis = ttlMillis;
            return this;
        }

        @NonNull
        ConfigurationBuilder setCollectedSignalsTtlMillis(@Nullable Long collectedSignalsTtlMillis) {
            this.collectedSignalsTtlMillis = collectedSignalsTtlMillis;
            return this;
        }

        @NonNull
        ConfigurationBuilder setState(@Nullable CollectionState state) {
            this.state = state;
            return this;
        }

        @NonNull
        ConfigurationBuilder setMetricsBuilder(@Nullable Metrics.MetricsBuilder metrics) {
            this.metricsBuilder = metrics;
            return this;
        }

        @NonNull
        ConfigurationBuilder setMetrics(@NonNull List<Metric> metrics) {
            // Going through Metrics drops duplicate keys before the builder is made.
            this.metricsBuilder = new Metrics(metrics).toBuilder();
            return this;
        }

        @NonNull
        ConfigurationBuilder setEncryptionKeysBuilder(@Nullable EncryptionKeySet.EncryptionKeySetBuilder encryptionKeys) {
            this.encryptionKeysBuilder = encryptionKeys;
            return this;
        }

        @NonNull
        ConfigurationBuilder setEncryptionKeys(@NonNull Set<SignalRecord> list) {
            this.encryptionKeysBuilder = new EncryptionKeySet(list).toBuilder();
            return this;
        }

        @NonNull
        ConfigurationBuilder setExpiredMillis(@Nullable Long expiredMillis) {
            // Null makes build() compute a new expiry of now plus ttl.
            this.expiredMillis = expiredMillis;
            return this;
        }

        @NonNull
        ConfigurationBuilder setNumFailures(@Nullable Integer numFailures) {
            this.numFailures = numFailures;
            return this;
        }

        /**
         * Writes the defaults into the builder's own fields, so they stay after the call. Order
         * matters: the send interval is normalised before it goes to the key builder, and
         * ttlMillis before it sets the expiry.
         */
        @NonNull
        Configuration build() {
            if (sendIntervalMillis == null || sendIntervalMillis < 0) {
                sendIntervalMillis = 0L;
            }
            if (encryptionKeyBuilder != null) {
                encryptionKeyBuilder.setTtl(sendIntervalMillis);
            }
            if (sendLimitBytes == null || sendLimitBytes < 0) {
                // A limit of 0 is kept here, while a ttl of 0 is replaced.
                sendLimitBytes = 1000000L;
            }
            if (ttlMillis == null || ttlMillis <= 0) {
                ttlMillis = DateUtils.DAY_IN_MILLIS;
            }
            if (collectedSignalsTtlMillis == null || collectedSignalsTtlMillis <= 0) {
                collectedSignalsTtlMillis = 120960000L;
            }
            if (state == null) {
                state = CollectionState.DISABLED;
            }
            if (metricsBuilder == null) {
                metricsBuilder = new Metrics.MetricsBuilder();
            }
            if (encryptionKeysBuilder == null) {
                encryptionKeysBuilder = new EncryptionKeySet.EncryptionKeySetBuilder();
            }
            if (expiredMillis == null) {
                // Expiry is measured on the wall clock: now plus ttl, one day by default.
                expiredMillis = System.currentTimeMillis() + ttlMillis;
            }
            if (numFailures == null) {
                numFailures = 0;
            }

            SignalRecord encryptionKey = encryptionKeyBuilder == null ? null : encryptionKeyBuilder.build();
            // Without a usable encryption key the configuration expires at once so it gets refreshed.
            if (encryptionKey == null && numFailures == 0) {
                expiredMillis = System.currentTimeMillis();
            }
            // encryptionKeysBuilder.build() also merges retired keys that share an id.
            return new Configuration(encryptionKey, encryptionKeysBuilder.build().keys, endpointUrl,
                    sendIntervalMillis, sendLimitBytes, metricsBuilder.build(), state, ttlMillis,
                    collectedSignalsTtlMillis, expiredMillis, numFailures);
        }

    }
}
