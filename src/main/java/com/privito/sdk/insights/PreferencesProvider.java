/*
 * Returns the single private SharedPreferences file for insights, so every caller reads and writes
 * the same store.
 */
package com.privito.sdk.insights;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

abstract class PreferencesProvider {
    @NonNull
    static SharedPreferences getPreferences(@NonNull Context context) {
        return context.getSharedPreferences("com.privito.sdk.insights.v1", Context.MODE_PRIVATE);
    }
}
