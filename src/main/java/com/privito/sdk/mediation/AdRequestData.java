/*
 * An immutable request value put together through Builder and handed to a client ad network. The
 * builder supplies defaults, so build works even with nothing set: an empty parameter map, no
 * size, no location and a profile whose fields are null. User data is read into a UserProfile at
 * the moment setUserProfile is called.
 */
package com.privito.sdk.mediation;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.user.UserData;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * What a client ad network is given for one request: the server's adNetworkSettings, the ad size,
 * and the user's targeting data.
 */
public final class AdRequestData {
    @NonNull
    public final Map<String, String> serverParameters;
    @Nullable
    public final BannerSize bannerSize;
    @NonNull
    public final UserProfile userProfile;
    @Nullable
    public final Location location;

    private AdRequestData(@NonNull Builder builder) {
        this.serverParameters = builder.serverParameters;
        this.bannerSize = builder.bannerSize;
        this.userProfile = builder.userProfile;
        this.location = builder.location;
    }

    /**
     * A snapshot of the user data taken when the request is built.
     */
    public static final class UserProfile {
        @Nullable
        public final Date birthday;
        @Nullable
        public final Gender gender;

        UserProfile(@Nullable UserData userData) {
            // A null UserData gives a profile with both fields null; this is also the builder's
            // default profile.
            this.birthday = userData == null ? null : userData.getBirthday();
            this.gender = userData == null ? null : userData.getGender();
        }
    }

    public static final class Builder {
        @NonNull
        private Map<String, String> serverParameters = Collections.emptyMap();
        @Nullable
        private BannerSize bannerSize;
        @NonNull
        private UserProfile userProfile = new UserProfile(null);
        @Nullable
        private Location location;

        @NonNull
        public Builder setUserProfile(@Nullable UserData userData) {
            this.userProfile = new UserProfile(userData);
            return this;
        }

        @NonNull
        public Builder setBannerSize(@Nullable BannerSize bannerSize) {
            this.bannerSize = bannerSize;
            return this;
        }

        @NonNull
        public Builder setLocation(@Nullable Location location) {
            this.location = location;
            return this;
        }

        @NonNull
        public Builder setServerParameters(@Nullable Map<String, String> serverParameters) {
            // A non-null map is copied into a new HashMap and wrapped, so later changes to the
            // caller's map do not reach the request. Null becomes the empty map.
            this.serverParameters = serverParameters == null
                    ? Collections.<String, String>emptyMap()
                    : Collections.unmodifiableMap(new HashMap<>(serverParameters));
            return this;
        }

        @NonNull
        public AdRequestData build() {
            // Each call reads the builder's current fields, so one builder can produce several
            // requests.
            return new AdRequestData(this);
        }
    }
}
