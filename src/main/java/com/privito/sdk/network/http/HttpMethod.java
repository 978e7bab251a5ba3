/*
 * The request methods HttpClient supports. toString gives the exact verb passed to
 * HttpURLConnection.setRequestMethod.
 */
package com.privito.sdk.network.http;

import android.support.annotation.NonNull;

public enum HttpMethod {
    GET,
    POST,
    PUT,
    DELETE;

    @Override
    @NonNull
    public String toString() {
        // Each constant maps to its own upper-case name, the form setRequestMethod expects.
        switch (this) {
            case GET:
                return "GET";
            case POST:
                return "POST";
            case PUT:
                return "PUT";
            case DELETE:
                return "DELETE";
            default:
                throw new IllegalArgumentException("Invalid http method: <" + this + ">");
        }
    }

}
