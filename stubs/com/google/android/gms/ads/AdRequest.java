// Stand-in for Google Mobile Ads (AdMob), com.google.android.gms.ads.AdRequest: not served here.
// Besides the targeting it carries, it holds the stand-in's two test hooks: failNextLoad and
// getLastRequest.
package com.google.android.gms.ads;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

public final class AdRequest {
    public static final int GENDER_UNKNOWN = 0;
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static Integer nextLoadError;
    private static AdRequest lastRequest;

    /**
     * Test devices and location are kept but nothing here reads them; the real SDK sends them with
     * the request.
     */
    private final Set<String> testDevices;
    private final Location location;
    private final Date birthday;
    private final int gender;

    private AdRequest(Builder builder) {
        this.testDevices = Collections.unmodifiableSet(new LinkedHashSet<>(builder.testDevices));
        this.location = builder.location;
        this.birthday = builder.birthday;
        this.gender = builder.gender;
    }

    public Date getBirthday() {
        return birthday;
    }

    public int getGender() {
        return gender;
    }

    /**
     * Test hook: the next load of any AdMob ad fails with this code (ERROR_CODE_NO_FILL, or any
     * other code for an error) instead of loading.
     */
    public static synchronized void failNextLoad(int errorCode) {
        nextLoadError = errorCode;
    }

    /**
     * Test hook: the request of the last load, or null.
     */
    public static synchronized AdRequest getLastRequest() {
        return lastRequest;
    }

    /**
     * Answers a load on the main thread: the pending failure if a test set one, else loaded.
     */
    static void answer(AdRequest request, final Failure failure, Runnable loaded) {
        final Integer error;
        synchronized (AdRequest.class) {
            lastRequest = request;
            error = nextLoadError;
            nextLoadError = null;
        }
        mainHandler.post(error == null ? loaded : new Runnable() {
            @Override
            public void run() {
                failure.onFailed(error);
            }
        });
    }

    interface Failure {
        void onFailed(int errorCode);
    }

    public static final class Builder {
        private final Set<String> testDevices = new LinkedHashSet<>();
        private Location location;
        private Date birthday;
        private int gender = GENDER_UNKNOWN;

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public Builder setBirthday(Date birthday) {
            this.birthday = birthday;
            return this;
        }

        public Builder setGender(int gender) {
            this.gender = gender;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
