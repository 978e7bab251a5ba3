package com.privito.sdk.insights;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.logger.Logger;

/**
 * Runs one flush per start and stops itself once the flush reports that it is done.
 */
public class ScheduleAlarmService extends Service implements Insights.Callback {
    int lastStartId;
    int runningFlushes;

    @NonNull
    static Intent createIntent(@NonNull Context context) {
        return new Intent(context, ScheduleAlarmService.class)
                .setAction("com.privito.sdk.insights.ACTION_EXECUTE");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.logPrivate("Insights | start " + (intent == null ? "null" : intent.toUri(0)));
        if (intent != null && "com.privito.sdk.insights.ACTION_EXECUTE".equals(intent.getAction())) {
            // Each start runs a flush; the service stops with the latest start id once all are done.
            lastStartId = startId;
            runningFlushes++;
            Insights.getInstance().flushWithCallback(this, this);
        } else {
            // Unexpected or null intents stop at once, so the service does not linger.
            stopSelf(startId);
        }
        // Not sticky, so a killed service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDone() {
        // Stops only when the last running flush is done, so no flush is left without the service.
        if (--runningFlushes == 0) {
            stopSelf(lastStartId);
        }
    }
}
