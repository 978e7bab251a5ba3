/*
 * Checked exception for response handling that carries a message and, optionally, the underlying
 * cause.
 */
package com.privito.sdk.network.response;

public class ResponseException extends Exception {

    public ResponseException(String detailMessage) {
        super(detailMessage);
    }

    public ResponseException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
