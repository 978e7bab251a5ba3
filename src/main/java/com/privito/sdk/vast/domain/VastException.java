/*
 * Wraps any cause as an IOException that callers can catch separately.
 */
package com.privito.sdk.vast.domain;

import java.io.IOException;

public class VastException extends IOException {

    VastException(Throwable e) {
        super(e);
    }
}
