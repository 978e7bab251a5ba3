package com.privito.sdk.mediation;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The registered client ad networks, by each of their names. add runs on the UI thread and
 * getAvailableAdapters on a loader thread, so every access is synchronized.
 */
public final class MediationAdapterRegistry {
    private static final Map<String, MediationConfig> configs = new HashMap<>();

    private MediationAdapterRegistry() {
    }

    /**
     * A config is stored under each of its names, so a later config answering to the same name
     * replaces the earlier one for that name only.
     */
    public static synchronized void add(@NonNull MediationConfig config) {
        for (String name : config.names()) {
            configs.put(name, config);
        }
    }

    @NonNull
    public static synchronized MediationConfig getMediationConfig(@NonNull String adNetworkId) throws InvalidConfigurationException {
        // An unknown id throws instead of returning null, so callers never get a null config.
        final MediationConfig config = configs.get(adNetworkId);
        if (config == null) {
            throw new InvalidConfigurationException("No mediation adapter registered for [" + adNetworkId + "]");
        }
        return config;
    }

    @WorkerThread
    @NonNull
    public static Set<String> getAvailableAdapters(@NonNull Context context) {
        final Map<String, MediationConfig> registered;
        // The map is copied under the lock, so the slow available() calls below run unlocked and
        // add can proceed meanwhile.
        synchronized (MediationAdapterRegistry.class) {
            registered = new HashMap<>(configs);
        }
        // available() may be slow (advertising id), so each config is asked once.
        final Map<MediationConfig, Boolean> availability = new HashMap<>();
        // A TreeSet returns the names sorted. An available config registered under two names
        // contributes both.
        final Set<String> names = new TreeSet<>();
        for (Map.Entry<String, MediationConfig> entry : registered.entrySet()) {
            Boolean available = availability.get(entry.getValue());
            if (available == null) {
                available = entry.getValue().available(context);
                availability.put(entry.getValue(), available);
            }
            if (available) {
                names.add(entry.getKey());
            }
        }
        return names;
    }
}
