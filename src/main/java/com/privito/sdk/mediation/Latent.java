package com.privito.sdk.mediation;

import android.support.annotation.Nullable;

/**
 * An adapter that measured its own latency, sent with the impression.
 */
public interface Latent {
    /**
     * May be null, so callers check before reading it.
     */
    @Nullable
    Latency getLatency();
}
