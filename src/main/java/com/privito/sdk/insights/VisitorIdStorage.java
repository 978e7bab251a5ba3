/*
 * Reads and writes the single stored visitor id in the SDK preferences under the "visitorId"
 * prefix, going through VisitorId's builder and save so the keys match. getVisitorId returns null
 * until all three fields are stored.
 */
package com.privito.sdk.insights;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

class VisitorIdStorage extends PreferencesProvider {
    @Nullable
    static VisitorId getVisitorId(@NonNull Context context) {
        return new VisitorId.VisitorIdBuilder(getPreferences(context), "visitorId").build();
    }

    static void saveVisitorId(@NonNull Context context, @NonNull VisitorId visitorId) {
        SharedPreferences.Editor edit = getPreferences(context).edit();
        visitorId.save(edit, "visitorId");
        // apply writes to disk in the background, while the in-memory preferences show the new id
        // at once.
        edit.apply();
    }
}
