/*
 * Adds an optional latency measurement to the API request builders. The self-referencing type
 * parameters let setLatency return the concrete request type for chaining. newPayload, the base
 * class hook, passes the current latency into the subclass's createPayloadWithLatency, so the
 * value present when the payload is built is the one sent. Latency is parcelled after the base
 * fields, and subclasses append their own fields after it.
 */
package com.privito.sdk.network;

import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.consts.AdType;
import com.privito.sdk.mediation.Latency;
import com.privito.sdk.vast.util.ParcelUtils;

public abstract class LatencyRequest<TRequest extends LatencyRequest<TRequest, TPayload>, TPayload extends LatencyRequest.RequestPayload> extends BaseApiRequest<TRequest, TPayload> {

    @Nullable
    public Latency latency;

    LatencyRequest() {
    }

    LatencyRequest(@NonNull Parcel parcel) {
        super(parcel);
        // Read after super so the order mirrors writeToParcel: base fields first, then latency.
        this.latency = ParcelUtils.readParcelable(parcel, Latency.CREATOR);
    }

    @NonNull
    public TRequest setLatency(@Nullable Latency latency) {
        this.latency = latency;
        // Returns self() rather than this so chained calls keep the subclass type; for example,
        // new ImpressionRequest().setLatency(l) is still an ImpressionRequest.
        return self();
    }

    @Nullable
    @Override
    protected TPayload newPayload(
        @NonNull String adUnitId,
        boolean disableClientAdapters,
        @NonNull AdType adType,
        @NonNull String mediationToken,
        @NonNull String adNetworkId
    ) {
        return createPayloadWithLatency(adUnitId, disableClientAdapters, adType, mediationToken, adNetworkId, latency);
    }

    /**
     * Creates the payload with the given latency. Can return null.
     */
    @Nullable
    protected abstract TPayload createPayloadWithLatency(
        @NonNull String adUnitId,
        boolean disableClientAdapters,
        @NonNull AdType adType,
        @NonNull String mediationToken,
        @NonNull String adNetworkId,
        @Nullable Latency latency
    );

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelUtils.writeParcelable(dest, flags, latency);
    }

    abstract static class RequestPayload extends BaseApiRequest.Payload {

        /**
         * Captured when the payload is created, so a later setLatency on the request does not
         * change an already built payload.
         */
        @Nullable
        final Latency latency;

        RequestPayload(
            @NonNull String adUnitId,
            boolean disableClientAdapters,
            @NonNull AdType adType,
            @NonNull String mediationToken,
            @NonNull String adNetworkId,
            @Nullable Latency latency
        ) {
            super(adUnitId, disableClientAdapters, adType, mediationToken, adNetworkId);
            this.latency = latency;
        }
    }
}
