/*
 * Wraps a decoded response body; HttpResponse.getContent returns whatever getContent yields.
 */
package com.privito.sdk.network.http;

import android.support.annotation.Nullable;

public interface ResponseContent<T> {

    @Nullable
    T getContent();

}
