/*
 * Uploads stored signal files and rebuilds the set of encryption-key records to match what
 * remains. run needs a visitor id and a configuration that reports an upload is due.
 * updateConfiguration then PUTs each handled file to the configuration's endpoint and saves the
 * configuration with the returned record set. Records that are not expired pass through unchanged.
 * Expired records are uploaded if still kept; otherwise they are deleted with their file.
 */
package com.privito.sdk.insights;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;
import android.text.format.DateUtils;
import android.text.format.Formatter;

import com.privito.sdk.Privito;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.network.http.HttpMethod;
import com.privito.sdk.network.http.HttpRequest;
import com.privito.sdk.network.http.HttpResponse;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

class SignalsJob implements Runnable {
    @NonNull
    private final Context context;
    @NonNull
    private final HttpClient httpClient;
    @NonNull
    private final SignalsStorage signalsStorage;

    SignalsJob(@NonNull Context context,
               @NonNull HttpClient httpClient,
               @NonNull SignalsStorage signalsStorage) {
        // The application context is held so the job does not keep a shorter-lived component
        // alive.
        this.context = context.getApplicationContext();
        this.httpClient = httpClient;
        this.signalsStorage = signalsStorage;
    }

    @Override
    public void run() {
        VisitorId visitorId = VisitorIdStorage.getVisitorId(context);
        if (visitorId != null) {
            Configuration configuration = ConfigurationStore.load(context);
            if (configuration.shouldUpload()) {
                ConfigurationStore.save(context, updateConfiguration(visitorId, configuration));
            }
        }
    }

    /**
     * The base request carries only identity headers. sendSignals copies it per file, adding the
     * key header and the file body.
     */
    @NonNull
    @VisibleForTesting
    Configuration updateConfiguration(@NonNull VisitorId visitorId,
                                      @NonNull Configuration configuration) {
        HttpRequest request = new HttpRequest.Builder()
                .setMethod(HttpMethod.PUT)
                .setUrl(configuration.endpointUrl)
                .addHeader("Privito-Visitor-Id", visitorId.value)
                .addHeader("Privito-Visitor-Id-Type", visitorId.type.name())
                .addHeader("Privito-App-Bundle", visitorId.packageName)
                .addHeader("Privito-Sdk-Version", Privito.sdkVersion())
                .build();
        return configuration.toBuilder()
                .setEncryptionKeys(sendSignals(request, configuration.encryptionKeys))
                .build();
    }

    /**
     * Builds a new set, and any record not added to it is forgotten once the caller saves the
     * configuration.
     */
    @NonNull
    @WorkerThread
    private Set<SignalRecord> sendSignals(@NonNull HttpRequest request,
                                          @NonNull Set<SignalRecord> encryptionKeys) {
        Set<SignalRecord> newEncryptionKeys = new HashSet<>();
        SignalsFile signalSample;
        for (SignalRecord encryptionKey : encryptionKeys) {
            if (encryptionKey.isExpired()) {
                signalSample = signalsStorage.open(encryptionKey);
                // A file that cannot be opened or read drops its record through continue, which
                // skips the add at the end.
                if ((null == signalSample) || (!signalSample.isReadable())) {
                    continue;
                }
                if (encryptionKey.isKept()) {
                    try {
                        HttpResponse response = httpClient.execute(request.toBuilder()
                                .addHeader("Privito-Signals-Encryption-Key", signalSample.getKey())
                                .setBody(signalSample.createUploadBody()).build());
                        int code = response.getStatusCode();
                        Logger.logPrivate(String.format("Insights | SignalsJob | Sending | Encryption key: %s, file size: %s, ttl would expire in: %s | Response code: %s",
                                encryptionKey.key,
                                Formatter.formatFileSize(context, signalSample.getSize()),
                                DateUtils.formatElapsedTime(encryptionKey.millisUntilKeepEnds() / 1000L),
                                code));
                        // Any status below 400 counts as delivered. 422 is also final, so a file
                        // the server rejects as invalid is deleted instead of being retried again
                        // and again.
                        if ((code < 400) || (code == 422)) { // accepted or unprocessable entity
                            signalsStorage.delete(encryptionKey);
                            continue;
                        }
                    } catch (IOException e) {/* no-do */}
                    // On a failure or IOException the failure count rises and the next try is
                    // delayed by a backoff measured on the wall clock.
                    encryptionKey = encryptionKey.toBuilder()
                            .setNumFailures(encryptionKey.numFailures + 1)
                            .setExpired(System.currentTimeMillis()
                                    + new Backoff(encryptionKey.numFailures + 1,
                                    encryptionKey.ttl)
                                    .getDelayMillis())
                            .build();
                } else {
                    // The keep period is over, so the file is deleted without being sent and the
                    // record is dropped.
                    Logger.logPrivate(String.format("Insights | SignalsJob | Expired | Encryption key: %s, signals file size: %s",
                            encryptionKey.key,
                            Formatter.formatFileSize(context, signalSample.getSize())));
                    signalsStorage.delete(encryptionKey);
                    encryptionKey = null;
                }
            }
            // A null record here was deleted above and is left out of the new set.
            if (encryptionKey != null) {
                newEncryptionKeys.add(encryptionKey);
            }
        }
        return newEncryptionKeys;
    }
}
