/*
 * When the configuration says signals should rotate, clears the current encryption key's id and
 * expiry, and adds a copy of the old key to the key set to keep until now plus the signals TTL.
 * Nothing happens without a current key.
 */
package com.privito.sdk.insights;

import android.content.Context;
import android.support.annotation.NonNull;

class VisitorRotationJob implements Runnable {
    @NonNull
    private final Context context;

    VisitorRotationJob(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        final Configuration configuration = ConfigurationStore.load(context);
        if (configuration.encryptionKey == null) return;
        if (configuration.shouldRotateSignals()) {
            // The retained copy's keep time is absolute, e.g. TTL 86400000 at time 1000 gives
            // 86401000.
            ConfigurationStore.save(
                    context,
                    configuration.toBuilder()
                            .setEncryptionKey(
                                    configuration.encryptionKey.toBuilder()
                                            .setId(null)
                                            .setExpired(null)
                            )
                            .setEncryptionKeysBuilder(
                                    new Configuration.EncryptionKeySet(configuration.encryptionKeys).toBuilder()
                                            .addBuilder(
                                                    configuration.encryptionKey.toBuilder()
                                                            .setKeep(System.currentTimeMillis() +
                                                                    configuration.collectedSignalsTtlMillis)
                                            )
                            )
                            .build()
            );
        }
    }
}
