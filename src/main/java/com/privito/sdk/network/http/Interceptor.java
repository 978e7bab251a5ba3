/*
 * A step that HttpClient runs before the network call. It receives a chain for the rest of the
 * processing and returns the response.
 */
package com.privito.sdk.network.http;

import android.support.annotation.NonNull;

import java.io.IOException;

interface Interceptor {

    @NonNull
    HttpResponse intercept(@NonNull final Chain chain) throws IOException;

    public interface Chain {

    }

}
