package com.privito.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device's part in Robolectric: lets the main looper and the SDK's background work run,
 * starts the activities that the app starts, and keeps the other intents (a URL opened in a browser).
 */
public final class Run {

    private static final long STEP_MS = 10;

    /** Activities started so far, newest last. */
    public static final List<Activity> activities = Collections.synchronizedList(new ArrayList<Activity>());
    /** Intents that no activity of the app takes, such as ACTION_VIEW of a click URL. */
    public static final List<Intent> opened = Collections.synchronizedList(new ArrayList<Intent>());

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
        startActivities();
        try {
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @SuppressWarnings("unchecked")
    private static void startActivities() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null) {
                System.out.println("[device] open " + intent.getDataString());
                opened.add(intent);
                continue;
            }
            try {
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                System.out.println("[device] start " + type.getSimpleName());
                activities.add(Robolectric.buildActivity(type, intent).setup().get());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
