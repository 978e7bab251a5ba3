/*
 * Connects BaseApiRequest to ClickCall. Fields set on the request, possibly after a Parcel round
 * trip, are validated into a SimplePayload and then sent as a click report. The class supplies the
 * Creator, the self() and newPayload hooks, and an execute that needs a Context and an HttpClient.
 */
package com.privito.sdk.network;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.consts.AdType;
import com.privito.sdk.network.http.HttpClient;

import java.io.IOException;

/**
 * Parcelable request that validates its fields and then runs a ClickCall with them.
 */
public class SimpleApiRequest extends BaseApiRequest implements Parcelable {

    /**
     * Rebuilds the request from a Parcel through the private Parcel constructor, which reads the
     * base fields.
     */
    static class Creator implements Parcelable.Creator {

        @NonNull
        @Override
        public Object createFromParcel(@NonNull Parcel parcel) {
            return create(parcel);
        }

        @NonNull
        @Override
        public Object[] newArray(int i) {
            return createArray(i);
        }

        @NonNull
        public SimpleApiRequest create(@NonNull Parcel parcel) {
            return new SimpleApiRequest(parcel);
        }

        @NonNull
        public SimpleApiRequest[] createArray(int size) {
            return new SimpleApiRequest[size];
        }
    }

    /**
     * Adds no fields to Payload; it is the concrete payload type that newPayload builds here.
     */
    static class SimplePayload extends Payload {

        SimplePayload(@NonNull String adUnitId, boolean disableClientAdapters, @NonNull AdType adType,
                         @NonNull String mediationToken, @NonNull String adNetworkId) {
            super(adUnitId, disableClientAdapters, adType, mediationToken, adNetworkId);
        }
    }

    @NonNull
    public static final Creator CREATOR = new Creator();

    public SimpleApiRequest() {}

    private SimpleApiRequest(final @NonNull Parcel in) {
        super(in);
    }

    @NonNull
    @Override
    SimpleApiRequest self() {
        return this;
    }

    @Nullable
    @Override
    protected SimplePayload newPayload(@NonNull String adUnitId, boolean disableClientAdapters,
                                           @NonNull AdType adType, @NonNull String mediationToken,
                                           @NonNull String adNetworkId) {
        return newSimplePayload(adUnitId, disableClientAdapters, adType, mediationToken, adNetworkId);
    }

    /**
     * A protected hook that newPayload forwards to, so a subclass can replace the payload built
     * here.
     */
    @Nullable
    protected SimplePayload newSimplePayload(@NonNull String adUnitId, boolean disableClientAdapters,
                                               @NonNull AdType adType, @NonNull String mediationToken,
                                               @NonNull String adNetworkId) {
        return new SimplePayload(adUnitId, disableClientAdapters, adType, mediationToken, adNetworkId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final @NonNull Parcel dest, final int flags) {
        // This class has no fields of its own, so the parcel holds only the base fields in their
        // fixed order.
        super.writeToParcel(dest, flags);
    }

    @Override
    public void execute(final @NonNull Context context,
                        final @NonNull HttpClient httpClient) throws IOException {
        // The cast holds because newPayload here only produces a SimplePayload. A null result
        // means a field was missing, which has already been logged, and no request is sent.
        final SimplePayload payload = (SimplePayload) validateAndBuildPayload();
        if (payload != null) {
            // The report's response is not used, and any IOException from the call reaches the
            // caller.
            new ClickCall(payload.adUnitId, payload.disableClientAdapters, payload.adType,
                    payload.mediationToken, payload.adNetworkId, httpClient).executeReport(context);
        }
    }
}
