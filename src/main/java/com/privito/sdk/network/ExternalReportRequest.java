/*
 * A parcelable, builder-style description of an adapter status report that can be passed between
 * Android components and executed later. Callers set the status, and optionally the latency
 * through LatencyRequest. Payload creation runs from LatencyRequest.newPayload into
 * createPayloadWithLatency and buildPayload, and buildPayload refuses to build one without a
 * status. On execute, a non-null payload is copied field by field into an ExternalReportCall,
 * which runs directly on the calling thread.
 */
package com.privito.sdk.network;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.consts.AdType;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.Latency;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.vast.util.ParcelUtils;

import java.io.IOException;

public class ExternalReportRequest extends LatencyRequest<ExternalReportRequest, ExternalReportRequest.ExternalReportPayload> implements Parcelable {

    /**
     * Android's Parcelable contract requires this public static CREATOR field to rebuild instances
     * from a Parcel.
     */
    @NonNull
    public static final ExternalReportCreator CREATOR = new ExternalReportCreator();

    /**
     * Required before execution; if it is left null, buildPayload logs a warning and no report is
     * sent.
     */
    @Nullable
    public AdapterStatus status;

    @NonNull
    @Override
    ExternalReportRequest self() {
        return this;
    }

    @Nullable
    @Override
    protected ExternalReportPayload createPayloadWithLatency(
        @NonNull String adUnitId,
        boolean disableClientAdapters,
        @NonNull AdType adType,
        @NonNull String mediationToken,
        @NonNull String adNetworkId,
        @Nullable Latency latency
    ) {
        return buildPayload(adUnitId, disableClientAdapters, adType, mediationToken, adNetworkId, latency);
    }

    public ExternalReportRequest() {
    }

    private ExternalReportRequest(@NonNull Parcel parcel) {
        super(parcel);
        // Reads in the same order writeToParcel writes: first the base and latency fields through
        // super, then the status name, which may be null.
        this.status = AdapterStatus.parse(ParcelUtils.readNullableString(parcel));
    }

    @NonNull
    public ExternalReportRequest setStatus(@Nullable AdapterStatus status) {
        this.status = status;
        return self();
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Writes the enum name, or null when the status is unset, so an absent status survives the
        // round trip through the parcel.
        ParcelUtils.writeNullableString(dest, status == null ? null : status.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Nullable
    protected ExternalReportPayload buildPayload(
        @NonNull String adUnitId,
        boolean disableClientAdapters,
        @NonNull AdType adType,
        @NonNull String mediationToken,
        @NonNull String adNetworkId,
        @Nullable Latency latency
    ) {
        // This null return is what stops a report without a status; execute treats a null payload
        // as nothing to send.
        if (status == null) {
            Logger.warn("ExternalReportApiRequest | [status] is empty");
            return null;
        }

        return new ExternalReportPayload(adUnitId, disableClientAdapters, adType, mediationToken, adNetworkId, latency, status);
    }

    @Override
    public void execute(
        @NonNull Context context,
        @NonNull HttpClient httpClient
    ) throws IOException {
        ExternalReportPayload payload = (ExternalReportPayload) validateAndBuildPayload();
        if (payload != null) {
            // adNetworkId from the payload is passed in the adNetworkId position of the call
            // constructor.
            ExternalReportCall call = new ExternalReportCall(
                payload.adUnitId,
                payload.disableClientAdapters,
                payload.adType,
                payload.mediationToken,
                payload.adNetworkId,
                payload.status,
                payload.latency,
                httpClient
            );
            // The returned DataResponse is not used here; an IOException from the call propagates
            // to the caller of execute.
            call.executeReport(context);
        }
    }

    /**
     * Snapshot of the request taken when the payload is built, adding the non-null status to the
     * common fields.
     */
    static class ExternalReportPayload extends LatencyRequest.RequestPayload {

        @NonNull
        final AdapterStatus status;

        ExternalReportPayload(@NonNull String adUnitId, boolean disableClientAdapters, @NonNull AdType adType, @NonNull String mediationToken, @NonNull String adNetworkId, @Nullable Latency latency, @NonNull AdapterStatus status) {
            super(adUnitId, disableClientAdapters, adType, mediationToken, adNetworkId, latency);
            this.status = status;
        }
    }

    static class ExternalReportCreator implements Creator<ExternalReportRequest> {

        @Override
        public ExternalReportRequest createFromParcel(@NonNull Parcel source) {
            return new ExternalReportRequest(source);
        }

        @Override
        public ExternalReportRequest[] newArray(int size) {
            return new ExternalReportRequest[size];
        }
    }
}
