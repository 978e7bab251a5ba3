/*
 * Models one configured metric as a key, a state and an optional collection interval. It converts
 * the metric to JSON and to SharedPreferences, and a builder rebuilds it from JSON, from prefs or
 * from an existing metric. Builders accept missing fields, but build returns null when the key is
 * empty or the state is unknown, so callers must handle null. An Interval pairs a period with an
 * absolute due time. JSON carries only the period, so a metric read from JSON gets a due time of
 * now plus the period when it is built. collect hands work to the collector chosen by the key.
 */
package com.privito.sdk.insights;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class Metric {
    @NonNull
    final String key;
    @NonNull
    final MetricState state;
    @Nullable
    final Interval interval;

    @VisibleForTesting
    Metric(@NonNull String key, @NonNull MetricState state, @Nullable Interval interval) {
        this.key = key;
        this.state = state;
        this.interval = interval;
    }

    boolean isEnabled() {
        return state == MetricState.ENABLED;
    }

    @NonNull
    MetricBuilder toBuilder() {
        return new MetricBuilder(this);
    }

    @NonNull
    JSONObject toJson() throws JSONException {
        return writeJson(new JSONObject());
    }

    @NonNull
    private JSONObject writeJson(@NonNull JSONObject json) throws JSONException {
        json.put("key", key);
        json.put("state", state.name());
        // Only the period goes into JSON; the due time is kept only in prefs.
        if (interval != null) interval.writeJson(json);
        return json;
    }

    /**
     * Interval entries are nested one level deeper, e.g. prefix "m0" stores the period under
     * "m0.interval.interval" and the due time under "m0.interval.elapsed".
     */
    void saveToPrefs(@NonNull SharedPreferences.Editor prefs, @NonNull String prefix) {
        prefs.putString(prefix + ".key", key);
        prefs.putString(prefix + ".state", state.name());
        if (interval != null) {
            interval.saveToPrefs(prefs, prefix + ".interval");
        } else {
            // With no interval, the old interval entries are removed, otherwise
            // MetricBuilder(prefs) would read back a period from an earlier save.
            final List<String> keys = new ArrayList<>();
            // Interval values are stored under the ".interval" sub-prefix
            Interval.addKeys(prefix + ".interval", keys);
            for (final String key : keys) prefs.remove(key);
        }
    }

    @NonNull
    @WorkerThread
    MetricResult collect(@NonNull Context context) {
        // The collector is looked up by key on every call, and the call must run on a worker
        // thread.
        return MetricCollectors.collectorFor(key).collect(context, key);
    }

    @VisibleForTesting
    enum MetricState {ENABLED, DISABLED, NO_PERMISSIONS;

        /**
         * Matches names without regard to case, e.g. "enabled" gives ENABLED; empty, null or
         * unknown text gives null, which makes MetricBuilder.build return null.
         */
        @Nullable
        static MetricState fromString(@Nullable String value) {
            if (!TextUtils.isEmpty(value)) {
                for (final MetricState state : values()) {
                    if (state.name().equalsIgnoreCase(value)) return state;
                }
            }
            return null;
        }
    }

    /**
     * Collects fields that may be missing or invalid; validation happens only in build.
     */
    static class MetricBuilder {
        @Nullable
        private final String key;
        @Nullable
        private MetricState state;
        @Nullable
        private Interval.IntervalBuilder interval;

        /**
         * optString with a null fallback leaves the key or state null when absent, and an
         * IntervalBuilder is always created, even without an "interval" field, in which case it
         * builds no interval.
         */
        MetricBuilder(@NonNull JSONObject json) {
            this.key = json.optString("key", null);
            this.state = MetricState.fromString(json.optString("state", null));
            this.interval = new Interval.IntervalBuilder(json);
        }

        /**
         * Copying from an existing metric keeps its due time, unlike the JSON path.
         */
        private MetricBuilder(@NonNull Metric origin) {
            this.key = origin.key;
            this.state = origin.state;
            this.interval = origin.interval == null ? null : origin.interval.toBuilder();
        }

        /**
         * Reads the same keys saveToPrefs writes, including the nested ".interval" sub-prefix.
         */
        MetricBuilder(@NonNull SharedPreferences prefs, @NonNull String prefix) {
            this.key = prefs.getString(prefix + ".key", null);
            this.state = MetricState.fromString(prefs.getString(prefix + ".state", null));
            this.interval = new Interval.IntervalBuilder(prefs, prefix + ".interval");
        }

        @NonNull
        MetricBuilder setState(@Nullable MetricState state) {
            this.state = state;
            return this;
        }

        /**
         * Passing null drops the interval, so the built metric has none.
         */
        @NonNull
        MetricBuilder setIntervalBuilder(@Nullable Interval.IntervalBuilder interval) {
            this.interval = interval;
            return this;
        }

        @NonNull
        MetricBuilder setInterval(@Nullable Interval interval) {
            this.interval = interval == null ? null : interval.toBuilder();
            return this;
        }

        /**
         * Returns null for an empty key or null state; the interval is built only here, which may
         * fix its due time to now.
         */
        @Nullable
        public Metric build() {
            return TextUtils.isEmpty(key) || state == null ? null :
                    new Metric(key, state, interval != null ? interval.build() : null);
        }
    }

    /**
     * elapsedMillis is an absolute wall-clock (System.currentTimeMillis()) due time, not a
     * duration, so a stored value holds across a reboot.
     */
    static class Interval {
        /**
         * Collection period in milliseconds; always above zero when built through IntervalBuilder.
         */
        final long intervalMillis;
        @VisibleForTesting
        final long elapsedMillis;

        @VisibleForTesting
        Interval(long intervalMillis, long elapsedMillis) {
            this.intervalMillis = intervalMillis;
            this.elapsedMillis = elapsedMillis;
        }

        /**
         * Lists the two keys saveToPrefs writes for the same prefix, so removal in
         * Metric.saveToPrefs matches what was saved.
         */
        static void addKeys(@NonNull String prefix, @NonNull List<String> keys) {
            keys.add(prefix + ".interval");
            keys.add(prefix + ".elapsed");
        }

        private void saveToPrefs(@NonNull SharedPreferences.Editor prefs, @NonNull String prefix) {
            prefs.putLong(prefix + ".interval", intervalMillis);
            prefs.putLong(prefix + ".elapsed", elapsedMillis);
        }

        boolean isElapsed() {
            // Due once the clock reaches the stored time, e.g. due 5000 at time 5000 counts as
            // elapsed.
            return elapsedMillis <= System.currentTimeMillis();
        }

        long remainingMillis() {
            // Example: due 9000 at time 6000 gives 3000; never negative.
            return isElapsed() ? 0L : elapsedMillis - System.currentTimeMillis();
        }

        @NonNull
        IntervalBuilder toBuilder() {
            return new IntervalBuilder(this);
        }

        @NonNull
        private JSONObject writeJson(@NonNull JSONObject json) throws JSONException {
            json.put("interval", intervalMillis);
            return json;
        }

        static final class IntervalBuilder {
            @Nullable
            private Long intervalMillis;
            @Nullable
            private Long elapsedMillis;

            private IntervalBuilder(@NonNull JSONObject json) {
                // -1 stands for absent, so a stored period of exactly -1 also counts as absent; no
                // due time is read from JSON.
                if (json.optLong("interval", -1) != -1) intervalMillis = json.optLong("interval");
            }

            private IntervalBuilder(@NonNull Interval origin) {
                this.intervalMillis = origin.intervalMillis;
                this.elapsedMillis = origin.elapsedMillis;
            }

            /**
             * contains checks tell a missing entry apart from a stored 0, so only present values
             * are set.
             */
            private IntervalBuilder(@NonNull SharedPreferences prefs, @NonNull String prefix) {
                if (prefs.contains(prefix + ".interval"))
                    intervalMillis = prefs.getLong(prefix + ".interval", 0L);
                if (prefs.contains(prefix + ".elapsed"))
                    elapsedMillis = prefs.getLong(prefix + ".elapsed", 0L);
            }

            @NonNull
            IntervalBuilder setElapsedMillis(@Nullable Long elapsedMillis) {
                this.elapsedMillis = elapsedMillis;
                return this;
            }

            @Nullable
            private Interval build() {
                Interval interval = null;
                // A missing or non-positive period gives no interval, e.g. 0 or -5 gives null.
                if (intervalMillis != null && intervalMillis > 0L) {
                    // Without a stored due time the next interval starts now
                    if (elapsedMillis == null)
                        elapsedMillis = System.currentTimeMillis() + intervalMillis;
                    interval = new Interval(intervalMillis, elapsedMillis);
                }
                return interval;
            }
        }
    }
}
