/*
 * Turns a response status code and body stream into ResponseContent. HttpClient closes the stream
 * right after this returns, so everything needed must be read here.
 */
package com.privito.sdk.network.http;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;

public interface ContentFactory<T> {

    @NonNull
    ResponseContent<T> createContent(final int statusCode, @NonNull final InputStream stream) throws IOException;

}
