package com.privito.sdk.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Downloaded media files, kept in the app cache directory for a fixed time.
 */
public class MediaStorage {

    @NonNull
    private final File directory;
    private final long ttlMillis;

    public MediaStorage(@NonNull Context context, long ttlMillis) {
        // Lives under the app cache directory, which the system may clear. A stored copy can
        // therefore vanish before its TTL.
        this.directory = new File(context.getCacheDir(), "media");
        this.ttlMillis = ttlMillis;
    }

    /**
     * Writes the body to the cache file of the URL.
     *
     * @return the absolute path of the stored copy
     */
    @Nullable
    public String store(@NonNull InputStream body, @NonNull String url) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Can't create " + directory);
        }
        final File file = fileFor(url);
        // The body goes to a temporary file first and is then renamed. Readers never see a
        // half-written file under the final name.
        final File temp = new File(directory, file.getName() + ".tmp");
        IoUtils.write(temp, body);
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Can't store " + url);
        }
        return file.getAbsolutePath();
    }

    /**
     * @return the absolute path of a copy stored less than the TTL ago, else null
     */
    @Nullable
    public String getCacheUrl(@NonNull String mediaUrl) {
        final File file = fileFor(mediaUrl);
        // Age counts from the file's last write, so storing again refreshes it. For example, a TTL
        // of 3600000 keeps a copy for one hour.
        if (file.isFile() && System.currentTimeMillis() - file.lastModified() < ttlMillis) {
            return file.getAbsolutePath();
        }
        return null;
    }

    @NonNull
    private File fileFor(@NonNull String url) {
        try {
            final StringBuilder name = new StringBuilder();
            // The SHA-1 of the URL gives every URL a fixed 40-character hex name that is valid as
            // a file name.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"))) {
                // %02x keeps leading zeros, so byte 0x0a becomes "0a".
                name.append(String.format("%02x", b));
            }
            return new File(directory, name.toString());
        } catch (NoSuchAlgorithmException | IOException e) {
            // Used when SHA-1 or UTF-8 is unavailable. The name is then the URL's hashCode in
            // decimal.
            return new File(directory, String.valueOf(url.hashCode()));
        }
    }
}
