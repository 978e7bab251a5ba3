/*
 * Schedules a one-shot wake-up broadcast to ScheduleAlarmReceiver at a wall-clock time. create
 * fetches the AlarmManager, returning null if there is none, and picks one AlarmImpl strategy by
 * SDK level. schedule then builds the PendingIntent and passes it to that strategy. Both intent
 * creation and alarm setting swallow exceptions, so a failed schedule goes unnoticed by the
 * caller. Every call uses the same request code and intent, so each call addresses the same
 * PendingIntent.
 */
package com.privito.sdk.insights;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

class AlarmScheduler {
    @NonNull
    final Context context;
    /**
     * Chosen once in create and never replaced, so the SDK level check runs only once per
     * scheduler.
     */
    @NonNull
    private final AlarmScheduler.AlarmImpl impl;

    private AlarmScheduler(@NonNull Context context, @NonNull AlarmScheduler.AlarmImpl impl) {
        this.context = context;
        this.impl = impl;
    }

    /**
     * Returns null when the alarm service is unavailable, and callers must then skip scheduling.
     */
    @Nullable
    static AlarmScheduler create(@NonNull Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return alarmManager == null ? null : new AlarmScheduler(context, selectImpl(alarmManager));
    }

    /**
     * From M on, setExactAndAllowWhileIdle is used so the alarm can fire in Doze. From KitKat up
     * to M, setExact is used. Below KitKat, plain set is used, which was exact on those levels.
     */
    @NonNull
    @SuppressLint("InlinedApi")
    private static AlarmScheduler.AlarmImpl selectImpl(@NonNull AlarmManager alarmManager) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? new AlarmScheduler.IdleAlarmImpl(alarmManager)
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                ? new AlarmScheduler.ExactAlarmImpl(alarmManager)
                : new AlarmScheduler.LegacyAlarmImpl(alarmManager);
    }

    /**
     * Returns null if getBroadcast throws. Request code 0 plus the fixed intent from
     * ScheduleAlarmReceiver.createIntent means every call addresses one PendingIntent.
     */
    @Nullable
    private static PendingIntent createAlarmIntent(@NonNull Context context, int flags) {
        Intent intent = ScheduleAlarmReceiver.createIntent(context);
        PendingIntent pendingIntent = null;
        try {
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags);
        } catch (Exception e) {/* no-do */}
        return pendingIntent;
    }

    /**
     * triggerAtMillis is wall-clock time, because every strategy uses RTC_WAKEUP. For example,
     * System.currentTimeMillis() + 60000 fires about a minute ahead. FLAG_ONE_SHOT allows the
     * PendingIntent to be sent only once.
     */
    void schedule(long triggerAtMillis) {
        PendingIntent pendingIntent = createAlarmIntent(context,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        // If no PendingIntent could be made, nothing is scheduled and the caller is not told.
        if (pendingIntent != null) {
            try {
                impl.scheduleAlarm(triggerAtMillis, pendingIntent);
            } catch (Exception e) {/* no-do */}
        }
    }

    interface AlarmImpl {
        void scheduleAlarm(long triggerAtMillis, @NonNull PendingIntent pendingIntent);
    }

    /**
     * Holds the AlarmManager shared by the three strategies, which differ only in which set method
     * they call.
     */
    abstract static class BaseAlarmImpl implements AlarmImpl {
        @NonNull
        final AlarmManager alarmManager;

        BaseAlarmImpl(@NonNull AlarmManager alarmManager) {
            this.alarmManager = alarmManager;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private static final class IdleAlarmImpl extends AlarmScheduler.BaseAlarmImpl {
        private IdleAlarmImpl(@NonNull AlarmManager alarmManager) {
            super(alarmManager);
        }

        @Override
        public void scheduleAlarm(long triggerAtMillis, @NonNull PendingIntent pendingIntent) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    triggerAtMillis,
                    pendingIntent);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @SuppressLint("InlinedApi, NewApi")
    private static final class ExactAlarmImpl extends AlarmScheduler.BaseAlarmImpl {
        private ExactAlarmImpl(@NonNull AlarmManager alarmManager) {
            super(alarmManager);
        }

        @Override
        public void scheduleAlarm(long triggerAtMillis, @NonNull PendingIntent pendingIntent) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                    triggerAtMillis,
                    pendingIntent);
        }
    }

    @SuppressWarnings("deprecation")
    private static final class LegacyAlarmImpl extends AlarmScheduler.BaseAlarmImpl {
        private LegacyAlarmImpl(AlarmManager alarmManager) {
            super(alarmManager);
        }

        @Override
        public void scheduleAlarm(long triggerAtMillis, @NonNull PendingIntent pendingIntent) {
            alarmManager.set(AlarmManager.RTC_WAKEUP,
                    triggerAtMillis,
                    pendingIntent);
        }
    }
}
