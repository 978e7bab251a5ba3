/*
 * Holds a validated pair of mobile country code and mobile network code. The constructor throws
 * IllegalArgumentException for any value that is null, not all digits, or the wrong length. A
 * constructed instance therefore always has a 3-digit MCC and a 2- or 3-digit MNC.
 */
package com.privito.sdk.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class MccMnc {

    @NonNull
    public final String mcc;
    @NonNull
    public final String mnc;

    public MccMnc(@Nullable String mcc, @Nullable String mnc) throws IllegalArgumentException {
        if (mcc == null || !isDigitsOnly(mcc) || mcc.length() != 3) {
            throw new IllegalArgumentException("MCC must be digits only and have 3 chars length.");
        }

        // For example, 26 or 260 pass, while 2, 2604 or an empty string throw; an empty string
        // passes the digit test but fails the length test.
        if (mnc == null || !isDigitsOnly(mnc) || mnc.length() > 3 || mnc.length() < 2) {
            throw new IllegalArgumentException("MNC must be digits only and have from 2 to 3 chars length.");
        }

        this.mcc = mcc;
        this.mnc = mnc;
    }

    private static boolean isDigitsOnly(@NonNull CharSequence str) {
        final int len = str.length();
        for (int i = 0; i < len; i++) {
            // Character.isDigit accepts any Unicode decimal digit, not only ASCII 0-9.
            if (!Character.isDigit(str.charAt(i))) return false;
        }
        return true;
    }
}
