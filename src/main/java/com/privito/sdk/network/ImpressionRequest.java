/*
 * A parcelable, builder-style impression report that can be passed between Android components and
 * executed later. It adds no fields of its own: latency and the common fields live in
 * LatencyRequest and BaseApiRequest, and the parcel format is theirs. On execute, a non-null
 * payload is copied into an ImpressionCall that runs on the calling thread. Unlike
 * ExternalReportRequest, buildPayload here never returns null itself.
 */
package com.privito.sdk.network;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.consts.AdType;
import com.privito.sdk.mediation.Latency;
import com.privito.sdk.network.http.HttpClient;

import java.io.IOException;

public class ImpressionRequest extends LatencyRequest<ImpressionRequest, ImpressionRequest.ImpressionPayload> implements Parcelable {

    /**
     * The public static CREATOR field that Android's Parcelable contract requires.
     */
    @NonNull
    public static final ImpressionCreator CREATOR = new ImpressionCreator();

    @NonNull
    @Override
    ImpressionRequest self() {
        return this;
    }

    @Nullable
    @Override
    protected ImpressionPayload createPayloadWithLatency(
        @NonNull String adUnitId,
        boolean disableClientAdapters,
        @NonNull AdType adType,
        @NonNull String mediationToken,
        @NonNull String adNetworkId,
        @Nullable Latency latency
    ) {
        return buildPayload(adUnitId, disableClientAdapters, adType, mediationToken, adNetworkId, latency);
    }

    public ImpressionRequest() {
    }

    private ImpressionRequest(@NonNull Parcel parcel) {
        // Everything is read through the superclasses because this class writes nothing extra; a
        // new field would have to be read here in the same order writeToParcel writes it.
        super(parcel);
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Only delegates; a new field would have to be written after the superclass fields to
        // mirror the parcel constructor.
        super.writeToParcel(dest, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Nullable
    protected ImpressionPayload buildPayload(@NonNull String adUnitId, boolean disableClientAdapters, @NonNull AdType adType, @NonNull String mediationToken, @NonNull String adNetworkId, @Nullable Latency latency) {
        // Always returns a payload; the null in the signature only matches the overridable
        // contract.
        return new ImpressionPayload(adUnitId, disableClientAdapters, adType, mediationToken, adNetworkId, latency);
    }

    @Override
    public void execute(
        @NonNull Context context,
        @NonNull HttpClient httpClient
    ) throws IOException {
        ImpressionPayload payload = (ImpressionPayload) validateAndBuildPayload();
        if (payload != null) {
            // adNetworkId is passed in the call's adNetworkId slot, while mediationToken goes
            // where the call declares mediationToken.
            ImpressionCall call = new ImpressionCall(
                payload.adUnitId,
                payload.disableClientAdapters,
                payload.adType,
                payload.mediationToken,
                payload.adNetworkId,
                payload.latency,
                httpClient
            );
            // The StatusOnlyResponse result is not used; an IOException propagates to the caller
            // of execute.
            call.executeReport(context);
        }
    }

    /**
     * Adds nothing to the latency-carrying payload; it gives the generic type and the cast in
     * execute a concrete class.
     */
    static class ImpressionPayload extends LatencyRequest.RequestPayload {

        ImpressionPayload(
            @NonNull String adUnitId,
            boolean disableClientAdapters,
            @NonNull AdType adType,
            @NonNull String mediationToken,
            @NonNull String adNetworkId,
            @Nullable Latency latency
        ) {
            super(adUnitId, disableClientAdapters, adType, mediationToken, adNetworkId, latency);
        }
    }

    static class ImpressionCreator implements Creator<ImpressionRequest> {

        @Override
        public ImpressionRequest createFromParcel(@NonNull Parcel source) {
            return new ImpressionRequest(source);
        }

        @Override
        public ImpressionRequest[] newArray(int size) {
            return new ImpressionRequest[size];
        }
    }
}
