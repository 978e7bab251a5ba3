/*
 * Loads the stream ad positioning and the in-feed pool settings that a handshake produces. It runs
 * the handshake call only when the stored handshake has expired or when storage holds neither
 * setting. Results go into volatile fields that the getters read from other threads after load
 * finishes. Both stay null until then, and both are reset to null when, after a handshake call,
 * the handshake is still expired or do-not-disturb is set.
 */
package com.privito.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.banner.FrequencyConfig;
import com.privito.sdk.nativead.PeriodicPositionFilter;

import java.io.IOException;

public class HandshakeLoader implements Loader.Loadable {

    @NonNull
    private final Context context;
    @NonNull
    private final AdUnitStorage adUnitStorage;
    @NonNull
    private final HandshakeCall handshakeCall;
    /**
     * Set by cancelLoad and reported through isLoadCanceled.
     */
    private volatile boolean loadCanceled;
    @Nullable
    private volatile PeriodicPositionFilter streamAdPositioning;
    @Nullable
    private volatile FrequencyConfig inFeedAdPoolSettings;

    public HandshakeLoader(@NonNull final Context context,
                           @NonNull final AdUnitStorage adUnitStorage,
                           @NonNull final HandshakeCall handshakeCall) {
        this.context = context;
        this.adUnitStorage = adUnitStorage;
        this.handshakeCall = handshakeCall;
    }

    @Nullable
    public PeriodicPositionFilter getStreamAdPositioning() {
        return streamAdPositioning;
    }

    @Nullable
    public FrequencyConfig getInFeedAdPoolSettings() {
        return inFeedAdPoolSettings;
    }

    @Override
    public void cancelLoad() {
        loadCanceled = true;
    }

    @Override
    public boolean isLoadCanceled() {
        return loadCanceled;
    }

    @Override
    @WorkerThread
    public void load() throws IOException, InterruptedException {
        // With an expired handshake, storage is refreshed first and its settings are used only if
        // the refresh leaves it current.
        if (adUnitStorage.isHandshakeExpired()) {
            handshakeCall.execute(context);
            // A still-expired handshake or do-not-disturb after the call clears both results, so
            // callers see no configuration.
            if (adUnitStorage.isHandshakeExpired() || adUnitStorage.isDoNotDisturb()) {
                streamAdPositioning = null;
                inFeedAdPoolSettings = null;
            } else {
                streamAdPositioning = adUnitStorage.getStreamAdPositioning();
                inFeedAdPoolSettings = adUnitStorage.getInFeedAdPoolSettings();
            }
        } else {
            PeriodicPositionFilter streamAdPositioning = adUnitStorage.getStreamAdPositioning();
            FrequencyConfig inFeedAdPoolSettings = adUnitStorage.getInFeedAdPoolSettings();
            // A current handshake with at least one stored setting is used as is: for example,
            // positioning present with null pool settings gives that positioning and null.
            if (streamAdPositioning != null || inFeedAdPoolSettings != null) {
                this.streamAdPositioning = streamAdPositioning;
                this.inFeedAdPoolSettings = inFeedAdPoolSettings;
            } else {
                // Neither setting is stored although the handshake is current, so the handshake
                // runs again and the same check as in the expired branch decides the result.
                handshakeCall.execute(context);
                if (adUnitStorage.isHandshakeExpired() || adUnitStorage.isDoNotDisturb()) {
                    this.streamAdPositioning = null;
                    this.inFeedAdPoolSettings = null;
                } else {
                    this.streamAdPositioning = adUnitStorage.getStreamAdPositioning();
                    this.inFeedAdPoolSettings = adUnitStorage.getInFeedAdPoolSettings();
                }
            }
        }
    }
}
