package com.privito.sdk.network;

import java.io.IOException;

/**
 * IOException subtype so callers catching IOException also catch network failures.
 */
public class NetworkException extends IOException {

    public NetworkException(String detailMessage) {
        super(detailMessage);
    }

    public NetworkException() {
    }

}
