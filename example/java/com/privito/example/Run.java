package com.privito.example;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device's part in Robolectric: lets the main looper and the SDK's background work run,
 * starts the activities and services that the app starts, gives the video views on screen a surface, and
 * keeps the other intents (a URL opened in a browser).
 */
public final class Run {

    private static final long STEP_MS = 10;

    /** Activities started so far, newest last. */
    public static final List<Activity> activities = Collections.synchronizedList(new ArrayList<Activity>());
    /** Intents that no activity of the app takes, such as ACTION_VIEW of a click URL. */
    public static final List<Intent> opened = Collections.synchronizedList(new ArrayList<Intent>());

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static Context servicesContext;
    private static int startId;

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
        startServices();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String window : windows.getViewRootNames()) {
            giveSurfaces(windows.getRootView(window));
        }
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

    /** The instance of a service that the app started, or null. */
    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> service = services.get(type.getName());
        return service == null ? null : type.cast(service.get());
    }

    /** A started service runs as one instance until it stops itself, as on a device. */
    @SuppressWarnings("unchecked")
    private static void startServices() {
        if (servicesContext != RuntimeEnvironment.getApplication()) {
            servicesContext = RuntimeEnvironment.getApplication();
            services.clear();
        }
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                try {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** The renderer's part: a TextureView that waits for its surface gets one. */
    private static void giveSurfaces(View view) {
        if (view instanceof TextureView) {
            TextureView texture = (TextureView) view;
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
