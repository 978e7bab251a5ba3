/*
 * Appends batches of signals to a file as encoded JSON lines and exposes that file for upload and
 * deletion. Each instance pairs a file in a given directory with a key. The writer and the Encoder
 * made from the key are created on the first non-empty append and reused afterwards, so close must
 * be called to flush and release the file. isReadable, getSize, createUploadBody and delete act on
 * the file on disk, apart from the writer.
 */
package com.privito.sdk.insights;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.network.http.FileContent;
import com.privito.sdk.network.http.HttpContent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

class SignalsFile {
    @NonNull
    private final File file;
    @NonNull
    private final String key;

    /**
     * Opened in append mode with the platform default charset, so lines written earlier are kept.
     */
    @Nullable
    private PrintWriter writer;
    @Nullable
    private Encoder encoder;

    SignalsFile(@NonNull File source, @NonNull String filename, @NonNull String key) {
        this.file = new File(source, filename);
        this.key = key;
    }

    /**
     * If a wrapper layer fails, the outermost layer already built is closed, which also closes the
     * ones beneath it, and the exception is rethrown.
     */
    @NonNull
    private static PrintWriter openWriter(@NonNull File filename) throws IOException {
        PrintWriter writer = null;
        BufferedWriter bufferedWriter = null;
        OutputStreamWriter osw = null;
        try {
            FileOutputStream fileStream = new FileOutputStream(filename, true);
            osw = new OutputStreamWriter(fileStream, Charset.defaultCharset());
            bufferedWriter = new BufferedWriter(osw);
            writer = new PrintWriter(bufferedWriter);
        } catch (Exception e) {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e1) {/* no-do */}
            } else if (osw != null) {
                try {
                    osw.close();
                } catch (IOException e1) {/* no-do */}
            }
            throw e;
        }
        return writer;
    }

    @NonNull
    String getKey() {
        return key;
    }

    /**
     * An empty list writes nothing, not even an empty array. Any other call writes one line: the
     * encoded JSON array of every signal that serialised, and a signal whose toJson throws is
     * dropped. Example: three signals with one failing give one line holding a two-element array.
     */
    void appendSignals(@NonNull List<Signal> signals, @NonNull EncoderFactory encoderFactory) {
        if (!signals.isEmpty()) {
            try {
                if (writer == null) {
                    writer = openWriter(file);
                }
                if (encoder == null) {
                    encoder = encoderFactory.createEncoder(key);
                }
            } catch (IOException e) {
                // Without a writer and an encoder nothing can be written.
                return;
            }
            JSONArray list = new JSONArray();
            for (Signal signal : signals) {
                try {
                    list.put(signal.toJson());
                } catch (JSONException e) {/* no-do */}
            }
            try {
                // PrintWriter keeps its own write errors to itself, so only encode's IOException
                // can reach this catch.
                writer.println(encoder.encode(list.toString()));
            } catch (IOException e) {/* no-do */}
        }
    }

    void close() {
        if (writer != null) {
            writer.close();
        }
    }

    boolean isReadable() {
        return file.exists() && file.canRead();
    }

    long getSize() {
        return file.length();
    }

    @Nullable
    HttpContent createUploadBody() {
        return file.exists() && file.canRead()
                ? new FileContent(file, "application/x-privito-signals")
                : null;
    }

    /**
     * Returns true when the file is gone afterwards, and a file that never existed counts as
     * success.
     */
    boolean delete() {
        return !file.exists() || file.delete() || !file.exists();
    }
}
