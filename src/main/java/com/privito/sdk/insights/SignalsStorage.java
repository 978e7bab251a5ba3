/*
 * Maps encryption-key records to SignalsFile objects in one directory, each file named by the
 * record's id and bound to its key. The directory is the app-private "com_privito_insights" dir
 * unless a source directory is passed in. Each open or delete first makes sure the directory
 * exists, creating it if needed. open returns null, and delete does nothing, when that fails.
 */
package com.privito.sdk.insights;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;

class SignalsStorage {
    @NonNull
    private final File directory;

    SignalsStorage(@NonNull Context context, @Nullable File source) {
        if (source == null) {
            directory = context.getDir("com_privito_insights", Context.MODE_PRIVATE);
        } else {
            directory = source;
        }
    }

    @Nullable
    SignalsFile open(@NonNull SignalRecord encryptionKey) {
        SignalsFile signalsFile = null;
        try {
            signalsFile = openFile(encryptionKey.id, encryptionKey.key);
        } catch (IOException e) {/* no-do */}
        return signalsFile;
    }

    /**
     * Only the file is removed; dropping the record itself is left to the caller.
     */
    void delete(@NonNull SignalRecord encryptionKey) {
        try {
            openFile(encryptionKey.id, encryptionKey.key).delete();
        } catch (IOException e) {/* no-do */}
    }

    @NonNull
    private SignalsFile openFile(@NonNull String filename, @NonNull String key) throws IOException {
        // mkdirs returns false if the directory appeared meanwhile, so isDirectory is checked
        // again before failing.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            if (!directory.isDirectory()) {
                throw new IOException("Failure to open [" + directory + "]");
            }
        }
        return new SignalsFile(directory, filename, key);
    }
}
