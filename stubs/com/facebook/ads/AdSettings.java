// Stand-in for Facebook Audience Network, com.facebook.ads.AdSettings: not served here. Besides the
// process-wide settings it holds the stand-in's test hook failNextLoad, and answers every load.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class AdSettings {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Set<String> testDevices = new LinkedHashSet<>();
    private static String mediationService;
    private static Integer nextLoadError;

    private AdSettings() {
    }

    public static synchronized void setMediationService(String service) {
        mediationService = service;
    }

    /**
     * This stub only records devices, unlike the real SDK, which serves test ads to them.
     */
    public static synchronized void addTestDevice(String deviceIdHash) {
        testDevices.add(deviceIdHash);
    }

    /**
     * Test hook: the test devices added so far.
     */
    public static synchronized Set<String> getTestDevices() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(testDevices));
    }

    /**
     * Test hook: the next load of any Facebook ad fails with this code
     * (AdError.NO_FILL_ERROR_CODE, or any other code for an error) instead of loading.
     */
    public static synchronized void failNextLoad(int errorCode) {
        nextLoadError = errorCode;
    }

    /**
     * Answers a load on the main thread: the pending failure if a test set one, else loaded.
     */
    static void answer(final Ad ad, final ListenerSource source, final Runnable loaded) {
        final Integer error;
        synchronized (AdSettings.class) {
            error = nextLoadError;
            nextLoadError = null;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    loaded.run();
                }
                final AdListener listener = source.listener();
                if (listener == null) {
                    return;
                }
                if (error == null) {
                    listener.onAdLoaded(ad);
                } else {
                    listener.onError(ad, new AdError(error, error == AdError.NO_FILL_ERROR_CODE ? "No fill" : "Error"));
                }
            }
        });
    }

    interface ListenerSource {
        AdListener listener();
    }

    static void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
