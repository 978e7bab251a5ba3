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
    /**
     * The {@link Type} name, kept as text so that any JSON writer takes it.
     */
    @NonNull
    public final String type;

    DeviceId(@NonNull String id, @NonNull Type type) {
        this.id = id;
        // Stored as the enum name, for example "GAID", so readers compare strings, not enum
        // values.
        this.type = type.name();
    }
}
