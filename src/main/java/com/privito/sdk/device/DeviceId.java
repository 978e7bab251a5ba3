package com.privito.sdk.device;

import android.support.annotation.NonNull;

/**
 * The id the SDK sends for this device, and where it comes from.
 */
public final class DeviceId {

    public enum Type {
        GAID,
        ANDROID_ID,
        INTERNAL_ID
    }

    @NonNull
    public final String id;
    @NonNull
    public final Type type;

    DeviceId(@NonNull String id, @NonNull Type type) {
        this.id = id;
        this.type = type;
    }
}
