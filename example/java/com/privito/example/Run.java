package com.privito.example;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Lets the main looper and the SDK's background work run, as a device would, in Robolectric's paused looper.
 */
public final class Run {

    private static final long STEP_MS = 10;

    private Run() {
    }

    /** Runs the app until the condition holds; false when the time ran out first. */
    public static boolean until(BooleanSupplier condition, long timeoutMs) {
        for (long waited = 0; waited < timeoutMs; waited += STEP_MS) {
            if (condition.getAsBoolean()) {
                return true;
            }
            step();
        }
        return condition.getAsBoolean();
    }

    public static void forMs(long ms) {
        for (long waited = 0; waited < ms; waited += STEP_MS) {
            step();
        }
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        try {
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
