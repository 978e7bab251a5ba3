/*
 * A process-wide singleton holding the device facts each ad request needs: build constants, a
 * lazily resolved device id and user agent, the screen size and the locale. The id and the user
 * agent are computed on first use and cached under the instance lock. getDeviceId blocks on the
 * advertising id lookup, so it must run on a worker thread. Screen size and locale are read fresh
 * on every call.
 */
package com.privito.sdk.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.webkit.WebSettings;

import java.util.Locale;
import java.util.UUID;

/**
 * Facts about the device that every ad request carries.
 */
public final class DeviceProfile {

    public static final String manufacturer = Build.MANUFACTURER;
    public static final String model = Build.MODEL;
    public static final String osVersion = Build.VERSION.RELEASE;

    @Nullable
    private static DeviceProfile instance;

    @NonNull
    private final Context context;
    @Nullable
    private DeviceId deviceId;
    @Nullable
    private String userAgent;

    private DeviceProfile(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    public static synchronized DeviceProfile getInstance(@NonNull Context context) {
        if (instance == null) {
            // The application context is kept so the singleton does not hold an activity. The
            // context passed to any later call is ignored.
            instance = new DeviceProfile(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The advertising id when there is one, else ANDROID_ID, else a random id kept for the app.
     */
    @SuppressLint("HardwareIds")
    @WorkerThread
    @NonNull
    public synchronized DeviceId getDeviceId() {
        // The id is resolved once and then cached for the life of the process. A later change to
        // the advertising id is not picked up until the process restarts.
        if (deviceId == null) {
            final String gaid = new AdvertisingIdInfoRetriever(context).getAdvertisingId();
            final String androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(gaid)) {
                deviceId = new DeviceId(gaid, DeviceId.Type.GAID);
            } else if (!TextUtils.isEmpty(androidId)) {
                deviceId = new DeviceId(androidId, DeviceId.Type.ANDROID_ID);
            } else {
                // The random id is stored so it stays the same across launches. apply writes it to
                // disk asynchronously.
                final SharedPreferences prefs = context.getSharedPreferences("privito_device", Context.MODE_PRIVATE);
                String id = prefs.getString("internal_id", null);
                if (id == null) {
                    id = UUID.randomUUID().toString();
                    prefs.edit().putString("internal_id", id).apply();
                }
                deviceId = new DeviceId(id, DeviceId.Type.INTERNAL_ID);
            }
        }
        return deviceId;
    }

    @Nullable
    public synchronized String getUserAgent() {
        if (userAgent == null) {
            try {
                // If getDefaultUserAgent throws a RuntimeException, the http.agent system property
                // is used instead, and that value may be null.
                userAgent = WebSettings.getDefaultUserAgent(context);
            } catch (RuntimeException e) {
                userAgent = System.getProperty("http.agent");
            }
        }
        return userAgent;
    }

    /**
     * The screen size in pixels.
     */
    @NonNull
    public Point getDisplaySize() {
        return DeviceInfo.getDisplaySize(context);
    }

    @NonNull
    public DeviceLocale getDeviceLocale() {
        // A new object is built from the current default locale on each call, so locale changes
        // show up immediately.
        return new DeviceLocale(Locale.getDefault());
    }

    public static final class DeviceLocale {
        public final String country;
        public final String language;

        DeviceLocale(@NonNull Locale locale) {
            this.country = locale.getCountry();
            this.language = locale.getLanguage();
        }
    }
}
