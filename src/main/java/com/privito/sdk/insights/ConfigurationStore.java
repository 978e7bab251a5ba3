/*
 * Loads and saves the single insights Configuration in the preferences from PreferencesProvider,
 * under the "configuration" prefix.
 */
package com.privito.sdk.insights;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

class ConfigurationStore extends PreferencesProvider {

    @NonNull
    static Configuration load(@NonNull Context context) {
        return new Configuration.ConfigurationBuilder(getPreferences(context), "configuration").build();
    }

    static void save(@NonNull Context context, @NonNull Configuration configuration) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        configuration.save(editor, "configuration");
        // apply() writes asynchronously, so the data may not be on disk when this returns.
        editor.apply();
    }

}
