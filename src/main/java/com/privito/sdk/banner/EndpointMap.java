package com.privito.sdk.banner;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ad server's handshake base URL, and the endpoint base each ad unit got from its handshake.
 * No host is built in: the app (or the Unity bridge) sets the handshake URL.
 */
public final class EndpointMap {

    /**
     * A single instance holds every ad unit's endpoint, so units that get it by getInstance all
     * see the same map.
     */
    private static final EndpointMap INSTANCE = new EndpointMap();

    @Nullable
    private static volatile String handshakeUrl;

    /**
     * Concurrent map, so ad units may read and store their endpoints from different threads
     * without extra locking.
     */
    private final Map<String, String> endpoints = new ConcurrentHashMap<>();

    private EndpointMap() {
    }

    @NonNull
    public static EndpointMap getInstance() {
        return INSTANCE;
    }

    /**
     * @return the ad server base URL without a trailing slash, or null before one is set
     */
    @Nullable
    public static String getHandshakeUrl() {
        return handshakeUrl;
    }

    /**
     * Sets the ad server base URL; a trailing slash is dropped.
     */
    public static void setHandshakeUrl(@Nullable String url)
            throws NoSuchFieldException, IllegalAccessException {
        // Only one trailing slash is dropped: "base/" becomes "base", while "base//" keeps one
        // slash as "base/". A null url clears the handshake URL.
        handshakeUrl = url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    @Nullable
    public String getEndpoint(@NonNull String adUnitId) {
        return endpoints.get(adUnitId);
    }

    /**
     * A null endpoint removes the unit's entry, because a ConcurrentHashMap cannot hold null
     * values; getEndpoint then returns null for that unit.
     */
    public void putEndpoint(@NonNull String adUnitId, @Nullable String endpoint) {
        if (endpoint == null) {
            endpoints.remove(adUnitId);
        } else {
            endpoints.put(adUnitId, endpoint);
        }
    }
}
