package com.privito.sdk.device;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the Google advertising id; blocking, so worker threads only. Without Play services it
 * gives no id and no tracking limit.
 */
public class AdvertisingIdInfoRetriever {

    @Nullable
    private final AdvertisingIdClient.Info info;

    @WorkerThread
    public AdvertisingIdInfoRetriever(@NonNull Context context) {
        AdvertisingIdClient.Info result = null;
        // LinkageError is caught as well as Exception, so a missing Play services library leaves
        // info null instead of crashing.
        try {
            result = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
        } catch (Exception | LinkageError ignored) {
        }
        this.info = result;
    }

    @Nullable
    public String getAdvertisingId() {
        return info == null ? null : info.getId();
    }

    public boolean isLimitAdTrackingEnabled() {
        // Without info, tracking is reported as not limited.
        return info != null && info.isLimitAdTrackingEnabled();
    }
}
