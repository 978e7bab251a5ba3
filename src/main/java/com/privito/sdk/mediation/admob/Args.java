/*
 * Collects AdMob configuration from two sources and merges them into one Args: server parameters
 * give the ad unit id, and local settings give targeting values and test devices. buildAdRequest
 * then turns the merged values into an AdMob AdRequest. Each level has its own builder.
 * Args.Builder supplies empty server and local builders when none were set, so a missing server
 * builder fails on the ad unit check instead of with a null. LocalArgs can also round-trip its
 * test device ids through a settings map as a JSON array string.
 */
package com.privito.sdk.mediation.admob;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.privito.sdk.mediation.Gender;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationLogger;
import com.google.android.gms.ads.AdRequest;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

class Args {

    static class Builder {

        @Nullable
        private ServerArgs.Builder serverArgs;
        @Nullable
        private LocalArgs.Builder localArgs;

        @NonNull
        public Builder setServerArgs(@Nullable final ServerArgs.Builder args) {
            serverArgs = args;
            return this;
        }

        @NonNull
        public Builder setLocalArgs(@Nullable final LocalArgs.Builder args) {
            localArgs = args;
            return this;
        }

        /**
         * The default ServerArgs.Builder has no ad unit id, so building without server args always
         * throws InvalidConfigurationException; the defaulted builders are also stored back into
         * the fields.
         */
        @NonNull
        Args build() throws InvalidConfigurationException {
            if (serverArgs == null) {
                serverArgs = new ServerArgs.Builder();
            }
            if (localArgs == null) {
                localArgs = new LocalArgs.Builder();
            }
            return new Args(serverArgs.build(), localArgs.build());
        }
    }

    static class ServerArgs {

        static class Builder {

            @NonNull
            private static final String AD_UNIT_ID = "adunitid";
            @Nullable
            private String adUnitId;

            public Builder() {
            }

            Builder(@NonNull final Map<String, String> params) {
                // An absent key leaves adUnitId null, which build then rejects.
                adUnitId = params.get(AD_UNIT_ID);
            }

            @NonNull
            ServerArgs build() throws InvalidConfigurationException {
                // isEmpty catches both null and "", and the message shows the bad value, e.g.
                // "Illegal parameter value adunitid=[null]".
                if (TextUtils.isEmpty(adUnitId)) {
                    throw new InvalidConfigurationException(String.format("Illegal parameter value %s=[%s]", AD_UNIT_ID, adUnitId));
                }
                return new ServerArgs(adUnitId);
            }
        }

        @NonNull
        final String adUnitId;

        private ServerArgs(@NonNull final String adUnitId) {
            this.adUnitId = adUnitId;
        }
    }

    static class LocalArgs {

        static class Builder {
            @Nullable
            private Location location;
            @Nullable
            private Date birthday;
            @Nullable
            private Integer gender;
            @Nullable
            private Set<String> testDeviceIds;

            @NonNull
            public Builder setLocation(@Nullable final Location location) {
                this.location = location;
                return this;
            }

            @NonNull
            public Builder setBirthday(@Nullable final Date birthday) {
                this.birthday = birthday;
                return this;
            }

            /**
             * OTHER is sent as GENDER_UNKNOWN; a null argument, or a value no case matches, keeps
             * whatever gender was set before.
             */
            @NonNull
            public Builder setGender(@Nullable final Gender gender) {
                if (gender != null) {
                    switch (gender) {
                        case MALE:
                            this.gender = AdRequest.GENDER_MALE;
                            break;
                        case FEMALE:
                            this.gender = AdRequest.GENDER_FEMALE;
                            break;
                        case OTHER:
                            this.gender = AdRequest.GENDER_UNKNOWN;
                            break;
                        default:
                            break;
                    }
                }
                return this;
            }

            @NonNull
            public Builder addTestDevice(@NonNull final String deviceId) {
                // The set is created on first use and duplicates collapse, so adding "abc" twice
                // keeps one entry.
                if (testDeviceIds == null) {
                    testDeviceIds = new HashSet<>();
                }
                testDeviceIds.add(deviceId);
                return this;
            }

            @NonNull
            LocalArgs build() {
                // Guarantees LocalArgs never gets a null set; with no devices added, the request
                // gets no test devices.
                if (testDeviceIds == null) {
                    testDeviceIds = Collections.emptySet();
                }
                return new LocalArgs(testDeviceIds, location, birthday, gender);
            }

            public Builder() {
            }

            /**
             * Reads the ids as a JSON array string, e.g. ["abc","def"] gives two ids; a missing
             * key or malformed JSON leaves the set null, and build later turns it into an empty
             * set.
             */
            Builder(@NonNull final Map<String, String> params) {
                if (params.get(TEST_DEVICE_IDS) == null) {
                    return;
                }
                try {
                    final HashSet<String> deviceIds = new HashSet<>();
                    final JSONArray jsonArray = new JSONArray(params.get(TEST_DEVICE_IDS));
                    if (jsonArray.length() > 0) {
                        for (int index = 0; index < jsonArray.length(); index++) {
                            deviceIds.add(jsonArray.getString(index));
                        }
                    }
                    // Assigned only after every element parsed, so a failure partway leaves no
                    // partial set.
                    testDeviceIds = deviceIds;
                } catch (final JSONException e) { /* IGNORE */ }
            }

            /**
             * Copies only the test device ids; location, birthday and gender are not carried over,
             * so newBuilder().build() returns them as null.
             */
            public Builder(@NonNull final LocalArgs origin) {
                this.testDeviceIds = new HashSet<>(origin.testDeviceIds);
            }
        }

        @NonNull
        private static final String TEST_DEVICE_IDS = "testDeviceIds";

        @NonNull
        final Set<String> testDeviceIds;
        @Nullable
        final Location location;
        @Nullable
        final Date birthday;
        @Nullable
        final Integer gender;

        private LocalArgs(@NonNull final Set<String> testDeviceIds,
                          @Nullable final Location location,
                          @Nullable final Date birthday,
                          @Nullable final Integer gender) {
            this.testDeviceIds = Collections.unmodifiableSet(testDeviceIds);
            this.location = location;
            this.birthday = birthday;
            this.gender = gender;
        }

        @NonNull
        Builder newBuilder() {
            return new Builder(this);
        }

        @NonNull
        public Map<String, String> asSettings() {
            final Map<String, String> settings = new HashMap<>();
            // Written under the same key the map constructor reads, so new Builder(asSettings())
            // restores the ids; HashSet order means the JSON order may differ from insertion
            // order.
            settings.put(TEST_DEVICE_IDS, new JSONArray(testDeviceIds).toString());
            return settings;
        }
    }

    @NonNull
    final String adUnitId;
    @Nullable
    final Location location;
    @Nullable
    final Date birthday;
    @Nullable
    final Integer gender;
    @NonNull
    final Set<String> testDeviceIds;

    /**
     * Flattens both parts into one object; the test device set stays the unmodifiable one made by
     * LocalArgs.
     */
    Args(@NonNull final ServerArgs serverArgs,
         @NonNull final LocalArgs localArgs) {
        this.adUnitId = serverArgs.adUnitId;
        this.testDeviceIds = localArgs.testDeviceIds;
        this.location = localArgs.location;
        this.birthday = localArgs.birthday;
        this.gender = localArgs.gender;
    }

    @NonNull
    AdRequest buildAdRequest(@NonNull final MediationLogger mediationLogger) {
        final AdRequest.Builder builder = new AdRequest.Builder();
        // Every test device id is added; location, birthday and gender are set, and logged at
        // debug level, only when non-null.
        for (final String deviceId : testDeviceIds) {
            builder.addTestDevice(deviceId);
        }
        if (location != null) {
            builder.setLocation(location);
            mediationLogger.debug("This location setted in AdMob: " + location);
        }
        if (birthday != null) {
            builder.setBirthday(birthday);
            mediationLogger.debug("This user birthday setted in AdMob from Birthday field: " + birthday);
        }
        if (gender != null) {
            builder.setGender(gender);
            mediationLogger.debug("This user GENDER setted in AdMob: " + gender);
        }

        return builder.build();
    }
}
