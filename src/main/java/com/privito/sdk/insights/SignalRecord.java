/*
 * Holds one record's key, id, lifetime and counters, with save/load to SharedPreferences under
 * "<prefix>.<field>" names and expiry checks against the clock. A Builder can start empty, copy a
 * record through toBuilder, or read from preferences. build fills defaults: a random UUID id, a
 * one-day ttl, expiry at now + ttl, and zero for keep, failures and sample bytes; a missing key
 * makes it return null. SignalSampleTask uses it to update the configuration's encryption-key
 * record with the sample size.
 */
package com.privito.sdk.insights;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Immutable snapshot of one record's state, persisted under a caller-chosen prefix in
 * SharedPreferences. Times are wall-clock (System.currentTimeMillis()) values, so they hold across
 * a reboot.
 */
class SignalRecord {

    /**
     * Required: build returns null when it is null or empty.
     */
    @NonNull
    final String key;
    @NonNull
    final String id;
    /**
     * Lifetime in milliseconds, used to derive expired when none is given.
     */
    final long ttl;
    /**
     * Absolute wall-clock millisecond at which the record expires.
     */
    @VisibleForTesting
    final long expired;
    /**
     * Absolute wall-clock millisecond up to which the record counts as kept.
     */
    final long keep;
    final int numFailures;
    final long signalSampleBytes;

    @VisibleForTesting
    SignalRecord(@NonNull String key, @NonNull String id, long ttl, long expired,long keep, int numFailures, long signalSampleBytes) {
        this.key = key;
        this.id = id;
        this.ttl = ttl;
        this.expired = expired;
        this.keep = keep;
        this.numFailures = numFailures;
        this.signalSampleBytes = signalSampleBytes;
    }

    /**
     * Adds the seven preference names for a prefix, e.g. "a" gives "a.key" through
     * "a.signalSampleBytes", in the order save writes them.
     */
    static void addKeys(@NonNull String prefix, @NonNull List<String> keys) {
        keys.add(prefix + ".key");
        keys.add(prefix + ".id");
        keys.add(prefix + ".ttl");
        keys.add(prefix + ".expired");
        keys.add(prefix + ".keep");
        keys.add(prefix + ".numFailures");
        keys.add(prefix + ".signalSampleBytes");
    }

    /**
     * Removes exactly the names save writes; the caller must still apply or commit the editor.
     */
    static void clearPrefs(@NonNull SharedPreferences.Editor prefs, @NonNull String prefix) {
        List<String> keys = new ArrayList<>();
        SignalRecord.addKeys(prefix, keys);
        for (String key : keys) {
            prefs.remove(key);
        }
    }

    /**
     * Only stages the writes on the editor; persisting them is the caller's job.
     */
    void save(@NonNull SharedPreferences.Editor prefs, @NonNull String prefix) {
        prefs.putString(prefix + ".key", key);
        prefs.putString(prefix + ".id", id);
        prefs.putLong(prefix + ".ttl", ttl);
        prefs.putLong(prefix + ".expired", expired);
        prefs.putLong(prefix + ".keep", keep);
        prefs.putInt(prefix + ".numFailures", numFailures);
        prefs.putLong(prefix + ".signalSampleBytes", signalSampleBytes);
    }

    /**
     * True from the exact expiry millisecond onward (<=).
     */
    boolean isExpired() {
        return expired <= System.currentTimeMillis();
    }

    /**
     * Clamped at 0 once past; example: expired = now + 5000 gives 5000, and an expiry 1 ms ago
     * gives 0.
     */
    long millisUntilExpired() {
        return Math.max(0L, expired - System.currentTimeMillis());
    }

    /**
     * A default keep of 0 is never kept.
     */
    public boolean isKept(){
        // The keep millisecond itself still counts as kept (>=).
        return keep >= System.currentTimeMillis();
    }

    /**
     * Clamped at 0 once the keep time has passed, like millisUntilExpired.
     */
    long millisUntilKeepEnds(){
        return Math.max(0L,keep - System.currentTimeMillis());
    }

    @NonNull
    Builder toBuilder() {
        return new Builder(this);
    }

    static class Builder {

        @Nullable
        private String key;
        @Nullable
        private String id;
        @Nullable
        private Long expired;
        @Nullable
        private Long ttl;
        @Nullable
        private Long keep;
        @Nullable
        private Integer numFailures;
        @Nullable
        private Long signalSampleBytes;

        Builder() {
        }

        /**
         * Copies expired too, so build keeps the old expiry instead of recomputing now + ttl.
         */
        private Builder(@NonNull SignalRecord record) {
            key = record.key;
            id = record.id;
            ttl = record.ttl;
            expired = record.expired;
            keep = record.keep;
            numFailures = record.numFailures;
            signalSampleBytes = record.signalSampleBytes;
        }

        /**
         * Numeric fields are set only when their preference exists, so absent ones stay null and
         * build gives them defaults; missing strings read as null.
         */
        Builder(@NonNull SharedPreferences prefs, @NonNull String prefix) {
            key = prefs.getString(prefix + ".key", null);
            id = prefs.getString(prefix + ".id", null);
            if (prefs.contains(prefix + ".ttl"))
                ttl = prefs.getLong(prefix + ".ttl", 0L);
            if (prefs.contains(prefix + ".expired"))
                expired = prefs.getLong(prefix + ".expired", 0L);
            if (prefs.contains(prefix + ".keep"))
                keep = prefs.getLong(prefix + ".keep", 0L);
            if (prefs.contains(prefix + ".numFailures"))
                numFailures = prefs.getInt(prefix + ".numFailures", 0);
            if (prefs.contains(prefix + ".signalSampleBytes"))
                signalSampleBytes = prefs.getLong(prefix + ".signalSampleBytes", 0L);
        }

        @NonNull
        public Builder setKey(@Nullable String key) {
            this.key = key;
            return this;
        }

        @NonNull
        Builder setId(@Nullable String id) {
            this.id = id;
            return this;
        }

        @NonNull
        Builder setExpired(@Nullable Long expired) {
            this.expired = expired;
            return this;
        }

        @NonNull
        Builder setKeep(@Nullable Long keep){
            this.keep = keep;
            return this;
        }

        @NonNull
        Builder setTtl(@Nullable Long ttl) {
            this.ttl = ttl;
            return this;
        }

        @NonNull
        Builder setNumFailures(@Nullable Integer numFailures) {
            this.numFailures = numFailures;
            return this;
        }

        @NonNull
        Builder setSignalSampleBytes(@Nullable Long signalSampleBytes) {
            this.signalSampleBytes = signalSampleBytes;
            return this;
        }

        /**
         * Fills the builder's own fields with defaults, so a second build reuses the same id and
         * expiry.
         */
        @Nullable
        public SignalRecord build() {
            SignalRecord record;
            if (TextUtils.isEmpty(key)) {
                record = null;
            } else {
                if (TextUtils.isEmpty(id)) {
                    // A fresh random UUID per record without an id.
                    id = UUID.randomUUID().toString();
                }
                // Zero or negative ttl falls back to one day.
                if (ttl == null || ttl <= 0) {
                    // DAY_IN_MILLIS is 86400000, so a fresh record expires at now + 86400000.
                    ttl = DateUtils.DAY_IN_MILLIS;
                }
                // An explicit expired value wins; otherwise it is now + ttl on the wall clock.
                if (expired == null) {
                    expired = System.currentTimeMillis() + ttl;
                }
                if (keep == null){
                    keep = 0L;
                }
                if (numFailures == null) {
                    numFailures = 0;
                }
                if (signalSampleBytes == null) {
                    signalSampleBytes = 0L;
                }
                record = new SignalRecord(key, id, ttl, expired, keep, numFailures, signalSampleBytes);
            }
            return record;
        }
    }
}
