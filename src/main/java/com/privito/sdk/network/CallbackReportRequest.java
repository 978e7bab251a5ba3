/*
 * A parcelable action that sends a single request to a stored callback URL and treats an error
 * status as an I/O failure. The URL is set through a chained setter and survives a Parcel round
 * trip as a nullable string. It is read only when execute runs.
 */
package com.privito.sdk.network;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.privito.sdk.logger.Logger;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.network.http.HttpRequest;
import com.privito.sdk.network.http.HttpResponse;
import com.privito.sdk.vast.util.ParcelUtils;

import java.io.IOException;

public class CallbackReportRequest extends CallbackAction implements Parcelable {

    /**
     * The Parcelable.Creator that Android uses to rebuild the request; the typed create and
     * createArray methods back the untyped interface methods.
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
        public CallbackReportRequest create(@NonNull Parcel parcel) {
            return new CallbackReportRequest(parcel);
        }

        @NonNull
        public CallbackReportRequest[] createArray(int size) {
            return new CallbackReportRequest[size];
        }
    }

    @NonNull
    public static final Creator CREATOR = new CallbackReportRequest.Creator();

    @Nullable
    private String url;

    public CallbackReportRequest() {}

    private CallbackReportRequest(final @NonNull Parcel in) {
        url = ParcelUtils.readNullableString(in);
    }

    @NonNull
    public CallbackReportRequest setUrl(final @NonNull String url) {
        this.url = url;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final @NonNull Parcel dest, final int flags) {
        ParcelUtils.writeNullableString(dest, url);
    }

    @Override
    public void execute(final @NonNull Context context,
                        final @NonNull HttpClient httpClient) throws IOException {
        // An empty or null URL, which can occur after unparcelling, is logged and nothing is sent,
        // without throwing.
        if (TextUtils.isEmpty(url)) {
            Logger.warn("CallbackReportRequest | [url] is empty");
        } else {
            final HttpResponse httpResponse = httpClient.execute(new HttpRequest.Builder()
                    .setUrl(url)
                    .build());
            final int statusCode = httpResponse.getStatusCode();
            // Any status of 400 or above, such as 404 or 503, becomes an IOException. Lower codes
            // that arrive here count as success, and the body is never read.
            if (statusCode >= 400) {
                throw new IOException("Server response status is: " + statusCode);
            }
        }
    }

}
