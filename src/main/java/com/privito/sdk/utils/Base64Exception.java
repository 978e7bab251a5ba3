/*
 * Checked exception wrapping a failed Base64 encode or decode.
 */
package com.privito.sdk.utils;

public class Base64Exception extends CodecException {

    public Base64Exception(Throwable cause) {
        super(cause);
    }
}
