/*
 * A Parcelable request that, when executed, builds a payload and sends it as an AdUnitRequest to
 * the video-completed endpoint. Payload creation goes from newPayload to createPayload, so a
 * subclass can change the payload by overriding createPayload. Parceling is handled by
 * BaseApiRequest through super(in) and writeToParcel, and this class adds no fields of its own.
 * CREATOR rebuilds instances from a Parcel. execute discards the server's reply, so only an
 * IOException reaches the caller.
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

public class VideoCompleteRequest extends BaseApiRequest implements Parcelable {

    @Nullable
    protected AdRequestPayload createPayload(@NonNull final String adUnitId, final boolean disableClientAdapters, @NonNull final AdType adType, @NonNull final String mediationToken, @NonNull final String adNetworkId) {
        // The five values are passed through unchanged.
        return new AdRequestPayload(adUnitId, disableClientAdapters, adType, mediationToken, adNetworkId);
    }

    //region Parcelable

    @NonNull
    public static final AdRequestCreator CREATOR = new AdRequestCreator();

    public VideoCompleteRequest() {
    }

    private VideoCompleteRequest(@NonNull Parcel in) {
        super(in);
    }

    @NonNull
    VideoCompleteRequest selfParcel() {
        return this;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull final Parcel parcel, final int i) {
        // Only the parent's state is written, which matches the private constructor reading it
        // back through super(in).
        super.writeToParcel(parcel, i);
    }
    //endregion

    @Override
    @NonNull
    BaseApiRequest self() {
        // Returns this instance as the concrete type.
        return selfParcel();
    }

    @Override
    @Nullable
    protected BaseApiRequest.Payload newPayload(@NonNull final String adId, final boolean disableClientAdapters, @NonNull final AdType adType,
                                                @NonNull final String mediationToken,
                                                @NonNull final String adNetworkId) {
        return createPayload(adId, disableClientAdapters, adType, mediationToken, adNetworkId);
    }

    @Override
    public void execute(@NonNull final Context context, @NonNull final HttpClient httpClient) throws IOException {
        // The cast expects the payload built through newPayload; a payload of another type would
        // raise ClassCastException.
        final AdRequestPayload payload = (AdRequestPayload) validateAndBuildPayload();
        // A null payload sends nothing and raises no error.
        if (payload != null) {
            // The SimpleResponse returned by executeRequest is not kept.
            new AdUnitRequest(
                    payload.adUnitId,
                    payload.disableClientAdapters,
                    payload.adType,
                    payload.mediationToken,
                    payload.adNetworkId,
                    httpClient
            ).executeRequest(context);
        }
    }

    //region inner classes

    static class AdRequestCreator implements Parcelable.Creator<VideoCompleteRequest> {
        @Override
        public VideoCompleteRequest createFromParcel(@NonNull Parcel in) {
            return new VideoCompleteRequest(in);
        }

        @Override
        @NonNull
        public VideoCompleteRequest[] newArray(int size) {
            // Returns an array of nulls of the requested size, as Parcelable.Creator requires.
            return new VideoCompleteRequest[size];
        }
    }

    static class AdRequestPayload extends Payload {
        AdRequestPayload(@NonNull final String adId,
                         final boolean disableClientAdapters,
                         @NonNull final AdType adType,
                         @NonNull final String mediationToken,
                         @NonNull final String adNetworkId) {
            super(adId, disableClientAdapters, adType, mediationToken, adNetworkId);
        }
    }

    //endregion
}
