/*
 * Collects the settings for one Facebook ad request: a placement ID taken from server parameters
 * and a set of test device IDs supplied locally by the app. Each half has its own builder, and
 * Args.Builder joins them, replacing any builder it was not given with an empty one.
 * ServerArgs.Builder.build rejects an absent or empty placement ID with
 * InvalidConfigurationException, so an Args exists only once a non-empty placement ID is present.
 * The local half never fails and falls back to an empty set.
 */
package com.privito.sdk.mediation.facebook;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.privito.sdk.mediation.InvalidConfigurationException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

class Args {

    @NonNull
    final String placementId;

    @NonNull
    final Set<String> testDeviceIds;

    /**
     * Private, so an Args is only made by Args.Builder.build, after the server half has been
     * validated.
     */
    private Args(@NonNull ServerArgs serverArgs,
                 @NonNull LocalArgs localArgs) {
        this.placementId = serverArgs.placementId;
        this.testDeviceIds = localArgs.testDeviceIds;
    }

    static class ServerArgs {

        @NonNull
        final String placementId;

        private ServerArgs(@NonNull String placementId) {
            this.placementId = placementId;
        }

        static class Builder {

            @NonNull
            private static final String PLACEMENT_ID = "placement_id";

            @Nullable
            private String placementId;

            Builder() {

            }

            Builder(@NonNull Map<String, String> serverParameters) {
                // Reads the value under the key placement_id; a map without that key leaves
                // placementId null, which build() then rejects.
                this.placementId = serverParameters.get(PLACEMENT_ID);
            }

            @NonNull
            ServerArgs build() throws InvalidConfigurationException {
                // TextUtils.isEmpty treats null and the empty string alike, so both fail here; for
                // a missing key the message reads Illegal parameter value placement_id=[null].
                if (TextUtils.isEmpty(placementId)) {
                    throw new InvalidConfigurationException(String.format("Illegal parameter value %s=[%s]", PLACEMENT_ID, placementId));
                }
                return new ServerArgs(placementId);
            }
        }
    }

    static class LocalArgs {

        @NonNull
        private static final String TEST_DEVICE_IDS = "testDeviceIds";

        @NonNull
        final Set<String> testDeviceIds;

        private LocalArgs(@NonNull Set<String> testDeviceIds) {
            // Wraps the given set so holders of testDeviceIds cannot add or remove entries through
            // it.
            this.testDeviceIds = Collections.unmodifiableSet(testDeviceIds);
        }

        @NonNull
        Builder newBuilder() {
            return new Builder(this);
        }

        static class Builder {

            @Nullable
            private Set<String> testDeviceIds;

            public Builder() {
            }

            Builder(@NonNull Map<String, String> localParameters) {
                // No value under testDeviceIds leaves the field null, the same outcome as a parse
                // failure.
                if (localParameters.get(TEST_DEVICE_IDS) == null) {
                    return;
                }
                try {
                    final Set<String> devices = new HashSet<>();
                    // Expects a JSON array of strings under "testDeviceIds". An absent value, or
                    // a malformed one (a JSONException), leaves testDeviceIds null, and build()
                    // then yields an empty set.
                    final JSONArray ids = new JSONArray(localParameters.get(TEST_DEVICE_IDS));
                    if (ids.length() > 0) {
                        for (int i = 0; i < ids.length(); i++) {
                            // Collecting into a HashSet drops repeats, so the array ["a","b","a"]
                            // yields the set {a, b}.
                            devices.add(ids.getString(i));
                        }
                    }
                    this.testDeviceIds = devices;
                } catch (JSONException ignored) {
                }
            }

            public Builder(@NonNull LocalArgs localArgs) {
                // Copies into a fresh HashSet, since the source set is unmodifiable and
                // addTestDevice must be able to add to it.
                this.testDeviceIds = new HashSet<>(localArgs.testDeviceIds);
            }

            @NonNull
            public Builder addTestDevice(@NonNull String id) {
                if (testDeviceIds == null) {
                    testDeviceIds = new HashSet<>();
                }
                testDeviceIds.add(id);
                return this;
            }

            @NonNull
            LocalArgs build() {
                // A builder that never received an ID hands an empty set to LocalArgs.
                if (testDeviceIds == null) {
                    testDeviceIds = Collections.emptySet();
                }
                return new LocalArgs(testDeviceIds);
            }
        }
    }

    static class Builder {

        @Nullable
        private ServerArgs.Builder serverArgs;

        @Nullable
        private LocalArgs.Builder localArgs;

        @NonNull
        Builder setServerArgs(@Nullable ServerArgs.Builder serverArgs) {
            this.serverArgs = serverArgs;
            return this;
        }

        @NonNull
        Builder setLocalArgs(@Nullable LocalArgs.Builder localArgs) {
            this.localArgs = localArgs;
            return this;
        }

        @NonNull
        Args build() throws InvalidConfigurationException {
            // A missing server builder is replaced by an empty one whose placementId is null, so
            // build() then throws; server args are in effect required, while missing local args
            // only mean no test devices.
            if (serverArgs == null) {
                serverArgs = new ServerArgs.Builder();
            }
            if (localArgs == null) {
                localArgs = new LocalArgs.Builder();
            }
            return new Args(serverArgs.build(), localArgs.build());
        }
    }
}
