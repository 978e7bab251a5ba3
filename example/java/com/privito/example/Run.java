package com.privito.example;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device's part in Robolectric: lets the main looper and the SDK's background work run,
 * starts the activities and services that the app starts and plays their lifecycle as a phone does,
 * gives the video views on screen a surface, plays the videos, the screen, the clock's alarms and the
 * links a user taps, and keeps the other intents (a URL opened in a browser).
 */
public final class Run {

    /**
     * Each step moves the main looper on 10 ms and also sleeps 10 ms of real time. A 10000 ms wait
     * is therefore at most 1000 steps.
     */
    private static final long STEP_MS = 10;

    /** Activities started so far, newest last. */
    public static final List<Activity> activities = Collections.synchronizedList(new ArrayList<Activity>());
    /** Intents that no activity of the app takes, such as ACTION_VIEW of a click URL. */
    public static final List<Intent> opened = Collections.synchronizedList(new ArrayList<Intent>());

    /** The activities on screen, the one at the back first; only the last is resumed. */
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static Context device;
    private static int startId;

    private Run() {
    }

    /** Runs the app until the condition holds; false when the time ran out first. */
    public static boolean until(BooleanSupplier condition, long timeoutMs) {
        // The condition is checked before each step and once more after the last step, so a
        // condition that turns true on the final step still counts.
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

    /** The user opens a screen of the app: it is created and resumed over the one on screen. */
    public static <T extends Activity> T launch(Class<T> type) {
        return open(Robolectric.buildActivity(type));
    }

    /** Each video the device plays lasts that long (Robolectric's media player has no decoder). */
    public static void videosLast(int durationMs) {
        // The data source is ignored, so every video gets the same duration.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** The user turns the screen off or on: the system's broadcast. */
    public static void screen(boolean on) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
    }

    /**
     * Time passes on the device: the main looper's clock moves on and each alarm that falls due by then
     * fires. The SDK's wall clock is the machine's, which Robolectric does not move, so the times that
     * the SDK's insights stored on it are moved back by as much.
     */
    public static void later(Duration time) {
        // The bound uses the machine's clock, which Robolectric does not move.
        long until = System.currentTimeMillis() + time.toMillis();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.privito.sdk.insights.v1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // Only keys ending in .expired, .keep or .elapsed are shifted, and each must hold a
            // Long or the cast throws. For 10 minutes, a stored 1,000,000 becomes 400,000.
            if (entry.getKey().matches(".*\\.(expired|keep|elapsed)")) {
                editor.putLong(entry.getKey(), (Long) entry.getValue() - time.toMillis());
            }
        }
        // commit writes synchronously, so the shifted times are stored before the looper runs the
        // SDK's work.
        editor.commit();
        shadowOf(Looper.getMainLooper()).idleFor(time);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm;
        // Each fired alarm gets one step, so the work it starts is picked up before the next alarm
        // is checked.
        while ((alarm = alarms.peekNextScheduledAlarm()) != null && alarm.getTriggerAtMs() <= until) {
            System.out.println("[device] alarm");
            alarms.fireAlarm(alarm);
            forMs(STEP_MS);
        }
    }

    /** The user taps the page's first link: as a WebView does, the page's client may take the URL, else the page loads it. */
    public static void tapLink(WebView page) {
        // The page must have been loaded with loadDataWithBaseURL. Only the first href in that
        // data is tapped.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(shadowOf(page).getLastLoadDataWithBaseURL().data);
        // The page loads the URL only when the client declines it, as a WebView does.
        if (link.find() && !shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.group(1))) {
            page.loadUrl(link.group(1));
        }
    }

    private static void step() {
        // The order is: reset on a new application, run the looper, end finished activities, start
        // activities and services, then give surfaces to views that are now attached.
        sameDevice();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        endFinished();
        startActivities();
        startServices();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String window : windows.getViewRootNames()) {
            giveSurfaces(windows.getRootView(window));
        }
        try {
            // Real sleep gives the SDK's threads off the main looper time to run.
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @SuppressWarnings("unchecked")
    private static void startActivities() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // An intent with no component, such as a browser view of a URL, is recorded but not
            // started.
            if (intent.getComponent() == null) {
                System.out.println("[device] open " + intent.getDataString());
                opened.add(intent);
                continue;
            }
            try {
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                System.out.println("[device] start " + type.getSimpleName());
                // Only activities the app starts are added to activities. Those opened by launch
                // are not.
                activities.add(open(Robolectric.buildActivity(type, intent)));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The activity on screen is paused, the new one created and resumed over it, then the one below stopped. */
    private static <T extends Activity> T open(ActivityController<T> activity) {
        sameDevice();
        // The order matches a device: the one below pauses, the new one is created and resumed,
        // then the one below stops.
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) {
            below.pause();
        }
        stack.add(activity.setup());
        if (below != null) {
            below.stop();
        }
        return activity.get();
    }

    /** An activity that finishes is paused, stopped and destroyed; the one it covered is resumed. */
    private static void endFinished() {
        // Walking from the top down keeps the lower indexes valid after a removal.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> activity = stack.get(i);
            if (!activity.get().isFinishing()) {
                continue;
            }
            stack.remove(i);
            // i equal to the new size means the removed activity was on top. Only then is it
            // paused and the one below resumed before it stops. One lower down was already stopped
            // by open.
            if (i == stack.size()) {
                activity.pause();
                if (i > 0) {
                    stack.get(i - 1).restart().resume();
                }
                activity.stop();
            }
            System.out.println("[device] end " + activity.get().getClass().getSimpleName());
            activity.destroy();
        }
    }

    /** The instance of a service that the app started, or null. */
    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> service = services.get(type.getName());
        return service == null ? null : type.cast(service.get());
    }

    /** A started service runs as one instance until it stops itself, as on a device. */
    @SuppressWarnings("unchecked")
    private static void startServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            // A new instance is built only when none exists or the last one stopped itself.
            // Otherwise the same instance gets another onStartCommand.
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                try {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, service);
            }
            // startId increases across all services, and the flags are always 0.
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** A test's new application is a new device: the activities and services of the last one are gone. */
    private static void sameDevice() {
        // Robolectric gives each test a new application, and comparing by identity detects that.
        if (device != RuntimeEnvironment.getApplication()) {
            device = RuntimeEnvironment.getApplication();
            stack.clear();
            services.clear();
        }
    }

    /** The renderer's part: a TextureView that waits for its surface gets one. */
    private static void giveSurfaces(View view) {
        if (view instanceof TextureView) {
            TextureView texture = (TextureView) view;
            // Only a view that has a listener and no surface yet gets one, so each view gets a
            // single new SurfaceTexture.
            if (!texture.isAvailable() && texture.getSurfaceTextureListener() != null) {
                SurfaceTexture surface = new SurfaceTexture(false);
                texture.setSurfaceTexture(surface);
                texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                giveSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
