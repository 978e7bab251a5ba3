/*
 * Checked exception that carries the cause of a failed encode or decode.
 */
package com.privito.sdk.utils;

public class CodecException extends Exception {

    public CodecException(Throwable cause) {
        super(cause);
    }
}
