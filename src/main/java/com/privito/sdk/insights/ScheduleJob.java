/*
 * Schedules the next insights flush from the configuration's next delay. A short delay is posted
 * to a Handler that runs the flush, and an alarm is also set two minutes out. A longer delay goes
 * only to the alarm scheduler, which may be null.
 */
package com.privito.sdk.insights;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.format.DateUtils;

import com.privito.sdk.logger.Logger;

class ScheduleJob implements Runnable {
    @NonNull
    private final Context context;
    @NonNull
    private final Handler handler;
    @Nullable
    private final AlarmScheduler alarmScheduler;
    @NonNull
    private final Runnable refreshTask;

    ScheduleJob(@NonNull Context context, @NonNull Handler handler) {
        this(context, handler, AlarmScheduler.create(context));
    }

    @VisibleForTesting
    ScheduleJob(@NonNull Context context, @NonNull Handler handler,
                @Nullable AlarmScheduler alarmScheduler) {
        this.context = context;
        this.handler = handler;
        this.alarmScheduler = alarmScheduler;
        this.refreshTask = new RefreshTask(context);
    }

    @Override
    public void run() {
        final Configuration configuration = ConfigurationStore.load(context);
        scheduleRefresh(configuration);
    }

    @VisibleForTesting
    void scheduleRefresh(@NonNull Configuration configuration) {
        long delay = configuration.getNextDelayMillis();
        Logger.logPrivate("Insights | Refresh[Job]: " + ((delay == Long.MAX_VALUE) ? "None" : DateUtils.formatElapsedTime(delay / 1000L)));
        // Long.MAX_VALUE means nothing is due, so no post and no alarm are set.
        if (delay == Long.MAX_VALUE) return;
        // Short delays run on the handler; the alarm then fires no sooner than two minutes
        if (delay < 2 * 60 * 1000) {
            // Clearing every callback and message first leaves at most one pending refresh on this
            // handler.
            handler.removeCallbacksAndMessages(null);
            // Floors the post delay at 500 ms, e.g. 200 becomes 500.
            handler.postDelayed(refreshTask, delay > 500 ? delay : 500);
            // e.g. delay 30000 posts at 30 s and sets the alarm for now + 120000, while delay
            // 600000 sets only the alarm for now + 600000.
            delay = 2 * 60 * 1000;
        }
        if (alarmScheduler != null) alarmScheduler.schedule(System.currentTimeMillis() + delay);
    }

    /**
     * Flushes the Insights singleton with the context captured at construction.
     */
    private static final class RefreshTask implements Runnable {
        @NonNull
        private final Context context;

        private RefreshTask(@NonNull Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            Insights.getInstance().flush(context);
        }
    }
}
