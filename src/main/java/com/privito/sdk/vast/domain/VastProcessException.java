/*
 * IOException thrown by Vast.process when no usable ads remain.
 */
package com.privito.sdk.vast.domain;

import java.io.IOException;

public class VastProcessException extends IOException {
    VastProcessException(String s) {
        super(s);
    }
}
