/*
 * Runs ad callback requests in the background: each start intent carries a CallbackAction that is
 * queued on a private HandlerThread and executed with one shared HttpClient. If the request throws
 * IOException, it is re-queued with a doubling delay. The main thread records each start id in a
 * lock-guarded set in onStartCommand, and the worker thread removes it when the request ends. When
 * the set empties, the service stops itself. onCreate must build the thread before starts arrive,
 * and onDestroy quits it and clears the set so that any late removal does nothing.
 */
package com.privito.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.privito.sdk.logger.Logger;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.network.CallbackAction;
import com.privito.sdk.network.NetworkException;
import com.privito.sdk.network.http.HttpClient;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class CallbackService extends Service {

    /**
     * Guards pendingStartIds and lastStartId, which the main thread adds to and the handler thread
     * removes from.
     */
    @NonNull
    private final Object lock = new Object();
    /**
     * Set only when the HandlerThread produced a looper; quitting it in onDestroy ends the worker
     * thread.
     */
    @Nullable
    @VisibleForTesting
    volatile Looper looper;
    @Nullable
    private volatile CallbackHandler handler;
    /**
     * Start ids whose request is running or waiting for a retry; null before onCreate and after
     * onDestroy.
     */
    @Nullable
    private volatile Set<Integer> pendingStartIds;
    /**
     * Passed to stopSelf(int), which stops the service only if no newer start has arrived since
     * this id.
     */
    private volatile int lastStartId;

    /**
     * Throws when the explicit intent resolves to no service or a disabled one, so it never
     * returns false.
     */
    public static boolean checkIfServiceAvailable(@NonNull Context context) throws InvalidConfigurationException {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(context, CallbackService.class);
        final ResolveInfo serviceInfo = packageManager.resolveService(intent, 0);
        if (serviceInfo == null || serviceInfo.serviceInfo == null || !serviceInfo.serviceInfo.enabled) {
            throw new InvalidConfigurationException("You must add CallbackService in your manifest.");
        }
        return true;
    }

    /**
     * The action and extra key must match those read in onStartCommand, and the request must be a
     * CallbackAction because handleMessage casts it.
     */
    @NonNull
    public static Intent buildIntent(@NonNull Context context, @NonNull Parcelable request) {
        return new Intent(context, CallbackService.class)
                .setAction("com.privito.sdk.action.CALLBACKS")
                .putExtra("com.privito.sdk.extra.REQUEST", request);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        pendingStartIds = new HashSet<>();
        final HandlerThread handlerThread = new HandlerThread("Privito_CallbackService");
        handlerThread.start();
        final Looper looper = handlerThread.getLooper();
        // If no looper is returned, handler stays null and later starts are recorded but never
        // dispatched.
        if (looper != null) {
            handler = new CallbackHandler(looper, new HttpClient());
            this.looper = looper;
        }
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // The id is recorded before the message is sent, so the handler cannot remove it before it
        // has been added.
        synchronized (lock) {
            final Set<Integer> pendingStartIds = this.pendingStartIds;
            if (pendingStartIds != null) {
                pendingStartIds.add(startId);
            }
            lastStartId = startId;
        }
        final CallbackHandler handler = this.handler;
        if (handler != null) {
            final Message message = handler.obtainMessage();
            message.arg1 = startId;
            // A null intent or another action still sends a message with a null obj, which only
            // releases the start id.
            if (intent != null && "com.privito.sdk.action.CALLBACKS".equals(intent.getAction())) {
                message.obj = intent.getParcelableExtra("com.privito.sdk.extra.REQUEST");
            } else {
                message.obj = null;
            }
            handler.sendMessage(message);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean stopService(Intent intent) {
        if (intent != null && "com.privito.sdk.action.REMOVE_MESSAGES".equals(intent.getAction())) {
            final CallbackHandler handler = this.handler;
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        }
        return super.stopService(intent);
    }

    @Override
    public void onDestroy() {
        // Quitting the looper drops messages still queued, including scheduled retries.
        final Looper looper = this.looper;
        if (looper != null) {
            looper.quit();
        }
        synchronized (lock) {
            pendingStartIds = null;
            lastStartId = 0;
        }
    }

    @Nullable
    @Override
    public final IBinder onBind(@Nullable Intent intent) {
        return null;
    }

    /**
     * Runs on the HandlerThread; arg1 carries the start id and obj carries the action.
     */
    private final class CallbackHandler extends Handler {

        @NonNull
        private final HttpClient httpClient;

        private CallbackHandler(@NonNull Looper looper, @NonNull HttpClient httpClient) {
            super(looper);
            this.httpClient = httpClient;
        }

        @Override
        public void handleMessage(@NonNull Message message) {
            // Stays true only when a delayed copy was queued, which keeps the start id pending.
            boolean retried = false;
            CallbackAction callbackAction = null;
            try {
                callbackAction = (CallbackAction) message.obj;
                if (callbackAction != null) {
                    if (callbackAction.retryCount > 0) {
                        Logger.debug(callbackAction.retryCount + " attempt to resend request");
                    }
                    callbackAction.execute(CallbackService.this, httpClient);
                }
            } catch (NetworkException e) {
                Logger.error(e.getMessage());
            } catch (IOException e) {
                Logger.error("Failed to send network request", e);
                // Uses the count before it is incremented, so the first failure (retryCount 0)
                // waits 1000 ms.
                final long retryMillis = RetryPolicy.backoffMillis(callbackAction.retryCount);
                Logger.debug("Next attempt will be in " + (retryMillis / 1000L) + " seconds");
                // retryCount counts earlier failures: delays are 1 s, 2 s, 4 s and so on up to 2^11
                // s = 2048 s; the next, 4096 s, passes one hour, so there are at most 12 retries.
                if (RetryPolicy.shouldRetry(retryMillis)) {
                    // The same object is re-queued, so the next failure doubles the delay.
                    callbackAction.retryCount++;
                    final Message newMessage = obtainMessage();
                    // Keeps the original start id so the service does not stop while the retry
                    // waits.
                    newMessage.arg1 = message.arg1;
                    newMessage.obj = callbackAction;
                    sendMessageDelayed(newMessage, retryMillis);
                    retried = true;
                }
            } finally {
                // Success, a null action, a NetworkException and a given-up retry all release the
                // id here.
                if (!retried) {
                    removeStartId(message.arg1);
                }
            }
        }

        /**
         * With ids 1 and 2 pending, finishing 1 leaves {2} and the service keeps running;
         * finishing 2 empties the set and calls stopSelf(2).
         */
        private void removeStartId(int startId) {
            synchronized (lock) {
                final Set<Integer> pendingStartIds = CallbackService.this.pendingStartIds;
                if (pendingStartIds != null) {
                    pendingStartIds.remove(startId);
                    if (pendingStartIds.isEmpty()) {
                        stopSelf(lastStartId);
                    }
                }
            }
        }
    }

    private static final class RetryPolicy {

        /**
         * Computes 1000 × 2^n through a double and casts it to long; for example n = 3 gives 8000
         * ms.
         */
        private static long backoffMillis(int numFailures) {
            return (long) (1_000 * Math.pow(2, numFailures));
        }

        /**
         * The bound is inclusive, so a delay of exactly 3,600,000 ms would still retry.
         */
        private static boolean shouldRetry(long retryMillis) {
            return retryMillis <= 3_600_000; // 1 hour
        }
    }
}
