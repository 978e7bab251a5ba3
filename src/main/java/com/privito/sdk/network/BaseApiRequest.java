/*
 * Holds the common fields of parcelable API requests, which are set through chained setters and
 * checked before use. The self-typed generic lets every setter return the concrete subclass
 * through self(), so chains need no casts. The fields are written to and read back from a Parcel
 * in one fixed order. validateAndBuildPayload turns a complete set of fields into an immutable
 * payload that the subclass creates.
 */
package com.privito.sdk.network;

import android.os.Parcel;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.privito.sdk.consts.AdType;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.vast.util.ParcelUtils;

public abstract class BaseApiRequest<TRequest extends BaseApiRequest<TRequest, TPayload>,
        TPayload extends BaseApiRequest.Payload> extends CallbackAction {

    @Nullable
    public String adUnitId;
    public boolean disableClientAdapters;
    @Nullable
    public AdType adType;
    @Nullable
    public String adNetworkId;
    @Nullable
    public String mediationToken;

    /**
     * An immutable snapshot of the fields after validation. Every reference field is non-null,
     * because validateAndBuildPayload builds a payload only when all of them are present.
     */
    abstract static class Payload {
        @NonNull
        final String adUnitId;
        final boolean disableClientAdapters;
        @NonNull
        final AdType adType;
        @NonNull
        final String mediationToken;
        @NonNull
        final String adNetworkId;

        Payload(@NonNull String adUnitId, boolean disableClientAdapters, @NonNull AdType adType,
                        @NonNull String mediationToken, @NonNull String adNetworkId) {
            this.adUnitId = adUnitId;
            this.disableClientAdapters = disableClientAdapters;
            this.adType = adType;
            this.mediationToken = mediationToken;
            this.adNetworkId = adNetworkId;
        }
    }

    /**
     * Returns this as the concrete request type; each setter returns it so that chains keep the
     * subclass type.
     */
    abstract @NonNull TRequest self();

    @Nullable
    protected abstract TPayload newPayload(@NonNull String adUnitId,
                                            boolean disableClientAdapters,
                                            @NonNull AdType adType,
                                            @NonNull String mediationToken,
                                            @NonNull String adNetworkId);

    BaseApiRequest() {}

    /**
     * Reads in exactly the order writeToParcel writes: ad unit id, flag byte, ad type name, ad
     * network id, mediation token. Changing one side alone misaligns every field after the change.
     */
    BaseApiRequest(final @NonNull Parcel in) {
        adUnitId = ParcelUtils.readNullableString(in);
        disableClientAdapters = in.readByte() != 0;
        // The type travels as the enum name that writeToParcel stores with name(), or as null when
        // no type was set.
        adType = AdType.parse(ParcelUtils.readNullableString(in));
        adNetworkId = ParcelUtils.readNullableString(in);
        mediationToken = ParcelUtils.readNullableString(in);
    }

    @NonNull
    public TRequest setAdUnitId(final @Nullable String adUnitId) {
        this.adUnitId = adUnitId;
        return self();
    }

    @NonNull
    public TRequest setDisableClientAdapters(final boolean flag) {
        this.disableClientAdapters = flag;
        return self();
    }

    @NonNull
    public TRequest setAdType(final @Nullable AdType adType) {
        this.adType = adType;
        return self();
    }

    @NonNull
    public TRequest setAdNetworkId(final @Nullable String adNetworkId) {
        this.adNetworkId = adNetworkId;
        return self();
    }

    @NonNull
    public TRequest setMediationToken(final @Nullable String mediationToken) {
        this.mediationToken = mediationToken;
        return self();
    }

    /**
     * Subclasses that add parcel data must call this first, so the base fields sit at the start in
     * the order the Parcel constructor reads them.
     */
    @Override
    @CallSuper
    public void writeToParcel(final @NonNull Parcel dest, final int flags) {
        ParcelUtils.writeNullableString(dest, adUnitId);
        dest.writeByte(disableClientAdapters ? (byte) 1 : (byte) 0);
        ParcelUtils.writeNullableString(dest, adType == null ? null : adType.name());
        ParcelUtils.writeNullableString(dest, adNetworkId);
        ParcelUtils.writeNullableString(dest, mediationToken);
    }

    /**
     * Checks the fields in a fixed order, logs only the first missing one and returns null. For
     * example, with no ad unit id and no token, only the ad unit id warning appears. An empty
     * string counts as missing, just like null. Only when every check passes does the subclass
     * build the payload.
     */
    @Nullable
    TPayload validateAndBuildPayload() {
        final TPayload result;
        if (TextUtils.isEmpty(adUnitId)) {
            Logger.warn("BaseApiRequest | [adUnitId] is empty");
            result = null;
        } else if (adType == null) {
            Logger.warn("BaseApiRequest | [adType] is empty");
            result = null;
        } else if (TextUtils.isEmpty(mediationToken)) {
            Logger.warn("BaseApiRequest | [mediationToken] is empty");
            result = null;
        } else if (TextUtils.isEmpty(adNetworkId)) {
            Logger.warn("BaseApiRequest | [adNetworkId] is empty");
            result = null;
        } else {
            result = newPayload(adUnitId, disableClientAdapters, adType, mediationToken, adNetworkId);
        }
        return result;
    }

}
