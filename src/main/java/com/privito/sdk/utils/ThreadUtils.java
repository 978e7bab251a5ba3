package com.privito.sdk.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.support.annotation.NonNull;

public final class ThreadUtils {

    private ThreadUtils() {
    }

    /**
     * How many loads may run at once: one per processor, one on a low-RAM device, and always
     * between 1 and maxCount.
     */
    public static int getThreadCount(@NonNull Context context, int maxCount) {
        int count = Runtime.getRuntime().availableProcessors();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null && manager.isLowRamDevice()) {
            count = 1;
        }
        // The result is never below 1, even when maxCount is 0 or negative. For example, 8
        // processors and maxCount 4 give 4.
        return Math.max(1, Math.min(count, maxCount));
    }
}
