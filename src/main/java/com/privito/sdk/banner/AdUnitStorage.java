/*
 * Holds server state for one ad unit and ad type. getInstance shares it with every caller, keyed
 * by type name and unit id, in a static map that never removes entries. Each public instance
 * method is synchronized, so the handshake token, the last settings and both cool-down deadlines
 * can be used from several threads. Settings drive the rest: set stores them and updates the
 * layout template, and the cool-down and ttl methods read durations from them. When settings are
 * absent, no cool-down applies and the ad type's ttl is used.
 */
package com.privito.sdk.banner;

import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.privito.sdk.consts.AdType;
import com.privito.sdk.mediation.ImpressionOptions;
import com.privito.sdk.nativead.PeriodicPositionFilter;
import com.privito.sdk.network.response.ConfigResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Server state of one ad unit and format: the handshake, the handshake's settings, and the
 * cool-downs that they start.
 */
public final class AdUnitStorage {

    /**
     * Guarded by its own lock in getInstance, not by the per-instance lock.
     */
    private static final Map<String, AdUnitStorage> INSTANCES = new HashMap<>();

    @NonNull
    private final AdType adType;
    @Nullable
    private ExpiringToken handshake;
    @Nullable
    private ConfigResponse.ConfigSettings settings;
    @Nullable
    private LayoutConfig dynamicLayoutTemplate;
    /**
     * Wall-clock times until which requests are refused: after an empty or error answer, and
     * after an impression or click.
     */
    private long doNotDisturbUntilMillis;
    /**
     * Set by the impression and click methods and checked by isRequestTimeoutElapsed; 0 or a past
     * time lets requests through.
     */
    private long requestTimeoutUntilMillis;

    private AdUnitStorage(@NonNull AdType adType) {
        this.adType = adType;
    }

    @NonNull
    public static AdUnitStorage getInstance(@NonNull String adUnitId, @NonNull AdType adType) {
        synchronized (INSTANCES) {
            // The type name comes first, so the same unit id gets a separate instance for each ad
            // type.
            final String key = adType.name() + ':' + adUnitId;
            AdUnitStorage storage = INSTANCES.get(key);
            if (storage == null) {
                storage = new AdUnitStorage(adType);
                INSTANCES.put(key, storage);
            }
            return storage;
        }
    }

    // HANDSHAKE -----------------------------------------------------------------------------------

    @Nullable
    public synchronized String getHandshakeKey() {
        return handshake == null ? null : handshake.getKey();
    }

    public synchronized boolean hasValidHandshake() {
        return handshake != null && handshake.isValid();
    }

    /**
     * A missing handshake counts as expired here, while hasValidHandshake returns false for it.
     */
    public synchronized boolean isHandshakeExpired() {
        return handshake == null || handshake.isExpired();
    }

    public synchronized void setHandshake(@Nullable ExpiringToken handshake) {
        this.handshake = handshake;
    }

    public synchronized void resetHandshake() {
        handshake = null;
    }

    // SETTINGS ------------------------------------------------------------------------------------

    public synchronized void set(@NonNull ConfigResponse.ConfigSettings settings) {
        this.settings = settings;
        final String url = settings.dynamicLayoutTemplateUrl;
        // The template itself is downloaded later; a new URL replaces whatever was loaded before.
        if (TextUtils.isEmpty(url)) {
            dynamicLayoutTemplate = null;
        } else if (dynamicLayoutTemplate == null || !url.equals(dynamicLayoutTemplate.getUrl())) {
            // Only the URL is stored. An unchanged URL keeps the current object, so a template set
            // through setDynamicLayoutTemplate survives a settings refresh.
            dynamicLayoutTemplate = new LayoutConfig.Builder().setUrl(url).build();
        }
    }

    @Nullable
    public synchronized LayoutConfig getDynamicLayoutTemplate() {
        return dynamicLayoutTemplate;
    }

    public synchronized void setDynamicLayoutTemplate(@Nullable LayoutConfig template) {
        this.dynamicLayoutTemplate = template;
    }

    @Nullable
    public synchronized PeriodicPositionFilter getStreamAdPositioning() {
        return settings == null ? null : settings.streamAdPositioning;
    }

    @Nullable
    public synchronized FrequencyConfig getInFeedAdPoolSettings() {
        return settings == null ? null : settings.inFeedAdPoolSettings;
    }

    @NonNull
    public synchronized ImpressionOptions getImpressionOptions() {
        // Without settings, a default built from null JSON is returned, a new object on each call.
        return settings != null && settings.impressionOptions != null
                ? settings.impressionOptions
                : new ImpressionOptions.Builder(null).build();
    }

    // COOL-DOWNS ----------------------------------------------------------------------------------

    public synchronized boolean isDoNotDisturb() {
        final RefreshDelay doNotDisturb = settings == null ? null : settings.doNotDisturb;
        // Either a RefreshDelay from the settings or the local deadline blocks requests.
        return (doNotDisturb != null && doNotDisturb.isActive())
                || System.currentTimeMillis() < doNotDisturbUntilMillis;
    }

    public synchronized void setDoNotDisturbByErrorResponse() {
        // Without cool-down settings the deadline becomes 0, which clears an earlier cool-down
        // rather than keeping it.
        doNotDisturbUntilMillis = until(coolDown() == null ? null : coolDown().responseErrorMillis);
    }

    public synchronized void setDoNotDisturbByEmptyResponse() {
        doNotDisturbUntilMillis = until(coolDown() == null ? null : coolDown().responseEmptyMillis);
    }

    public synchronized boolean isRequestTimeoutElapsed() {
        return System.currentTimeMillis() >= requestTimeoutUntilMillis;
    }

    public synchronized long getRequestTimeoutRemainingSeconds() {
        final long remaining = requestTimeoutUntilMillis - System.currentTimeMillis();
        // Rounds up to whole seconds: 1 ms or 1000 ms left gives 1, and 1001 ms gives 2.
        return remaining <= 0 ? 0 : (remaining + 999) / 1000;
    }

    public synchronized void startRequestTimeoutByImpression() {
        requestTimeoutUntilMillis = until(coolDown() == null ? null : coolDown().impressionMillis);
    }

    public synchronized void startRequestTimeoutByClick() {
        requestTimeoutUntilMillis = until(coolDown() == null ? null : coolDown().clickMillis);
    }

    /**
     * The handshake's AD_POOL ttl when it gives one, else the ad type's.
     *
     * @param loadedAtUptimeMillis {@link SystemClock#uptimeMillis()} when the ad was loaded
     */
    public synchronized boolean isTtlExpired(long loadedAtUptimeMillis) {
        final Long ttlMillis = settings == null || settings.adPoolSettings == null ? null : settings.adPoolSettings.ttlMillis;
        // Elapsed uptime is compared inclusively. For example, an ad loaded at 10000 is expired at
        // 70000 with a 60000 ms ttl. A configured ttl is never zero, because CapacityConfig stores
        // only positive values.
        return SystemClock.uptimeMillis() - loadedAtUptimeMillis >= (ttlMillis == null ? adType.ttlMillis() : ttlMillis);
    }

    @Nullable
    private ConfigResponse.ConfigSettings.CoolDownSettings coolDown() {
        return settings == null ? null : settings.coolDown;
    }

    private static long until(@Nullable Long durationMillis) {
        // Deadlines use wall-clock time, unlike the uptime-based ttl check, so changing the device
        // clock shifts them.
        return durationMillis == null ? 0 : System.currentTimeMillis() + durationMillis;
    }
}
