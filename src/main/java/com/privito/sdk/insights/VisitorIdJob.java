/*
 * Creates and stores a visitor id once, if none is stored yet. createVisitorId prefers the
 * advertising id, falls back to the secure ANDROID_ID, and finally uses a random UUID, tagging the
 * type to match. Once an id is saved, later runs find it and change nothing, even if a preferred
 * identifier becomes available.
 */
package com.privito.sdk.insights;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.privito.sdk.device.AdvertisingIdInfoRetriever;
import com.privito.sdk.logger.Logger;

import java.util.UUID;

class VisitorIdJob implements Runnable {
    @NonNull
    private final Context context;

    VisitorIdJob(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        VisitorId visitorId = VisitorIdStorage.getVisitorId(context);
        // Only a missing or incomplete stored id triggers creation, so an existing id is never
        // overwritten.
        if (visitorId == null) {
            visitorId = createVisitorId();
            if (visitorId != null) {
                Logger.logPrivate("Insights | VisitorIdJob | New visitorId: " + visitorId);
                VisitorIdStorage.saveVisitorId(context, visitorId);
            }
        }
    }

    @SuppressLint("HardwareIds")
    @Nullable
    VisitorId createVisitorId() {
        VisitorId.VisitorIdBuilder builder = new VisitorId.VisitorIdBuilder();
        String gaid = new AdvertisingIdInfoRetriever(context).getAdvertisingId();
        if (!TextUtils.isEmpty(gaid)) {
            builder.setType(VisitorId.VisitorIdType.GAID).setValue(gaid);
        } else {
            String androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(androidId)) {
                builder.setType(VisitorId.VisitorIdType.ANDROID_ID).setValue(androidId);
            } else {
                builder.setType(VisitorId.VisitorIdType.INTERNAL_ID)
                        .setValue(UUID.randomUUID().toString());
            }
        }
        // Every branch sets a value and a type, so build returns null only if getPackageName gives
        // null.
        return builder.setPackageName(context.getPackageName()).build();
    }
}
