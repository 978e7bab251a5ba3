/*
 * Turns the SDK's own alarm broadcast, and the boot, power-connected, date, time and time-zone
 * broadcasts, into a start of ScheduleAlarmService. createIntent builds the explicit intent that
 * AlarmScheduler wraps in its PendingIntent, and isScheduleAction accepts that intent's action.
 * Any other intent, or a null one, is logged and ignored.
 */
package com.privito.sdk.insights;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.logger.Logger;

public class ScheduleAlarmReceiver extends BroadcastReceiver {
    /**
     * Explicit component plus fixed action, so every alarm PendingIntent built from it matches the
     * same one.
     */
    @NonNull
    static Intent createIntent(@NonNull Context context) {
        return new Intent(context, ScheduleAlarmReceiver.class)
                .setAction("com.privito.sdk.COLLECT");
    }

    private static boolean isScheduleAction(String action) {
        return "com.privito.sdk.COLLECT".equals(action)
                || Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_POWER_CONNECTED.equals(action)
                || Intent.ACTION_DATE_CHANGED.equals(action)
                || Intent.ACTION_TIME_CHANGED.equals(action)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(action);
    }

    @Override
    public void onReceive(@NonNull Context context, @Nullable Intent intent) {
        Logger.logPrivate("Insights | receive " + (intent == null ? "null" : intent.toUri(0)));
        if (intent != null && isScheduleAction(intent.getAction())) {
            context.startService(ScheduleAlarmService.createIntent(context));
        }
    }
}
