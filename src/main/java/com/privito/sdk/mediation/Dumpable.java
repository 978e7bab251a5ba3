/*
 * Lets an object write its state to a Printer under a given prefix.
 */
package com.privito.sdk.mediation;

import android.support.annotation.NonNull;
import android.util.Printer;

public interface Dumpable {
    void dump(@NonNull Printer printer, @NonNull String prefix);
}
