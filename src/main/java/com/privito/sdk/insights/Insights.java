/*
 * Singleton entry point that sends host lifecycle events and flush requests to a signal
 * dispatcher, which it builds lazily. Components holds the current config, the dispatcher and a
 * lifecycle listener. The first lifecycle call creates the listener on top of the dispatcher, and
 * configure rebuilds both when the config changes. From API 14 the listener registers activity
 * callbacks itself, so resumes and pauses reach it without help from the host. Each resume
 * registers a screen on/off receiver and sends a signal; a pause unregisters that receiver and
 * sends another signal, and every signal goes to SignalDispatcher.send.
 */
package com.privito.sdk.insights;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.VisibleForTesting;
import android.text.format.DateUtils;

import com.privito.sdk.logger.Logger;

import java.lang.ref.WeakReference;
import java.util.Date;

public final class Insights {

    /*package*/ interface Callback {
        void onDone();
    }

    /**
     * Gets a builder and returns the one to build; configure passes a fresh
     * InsightsConfig.Builder, and SignalSampleTask passes a SignalRecord.Builder.
     */
    public interface Configurator<T> {
        T apply(@NonNull T value);
    }

    /**
     * Owns all mutable state (config, dispatcher, listener); only the singleton creates one.
     */
    @NonNull
    @VisibleForTesting
    final Components components;

    private Insights() {
        components = new Components();
    }

    /**
     * Holder idiom: the JVM creates the instance on first access to InstanceHolder, once, under
     * class-initialization locking.
     */
    @NonNull
    public static Insights getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Arms an alarm 20 s ahead on the wall clock: 20 * 1000 = 20000 ms added to
     * System.currentTimeMillis(), logged as "00:20". If AlarmScheduler.create returns null,
     * nothing is scheduled.
     */
    public static void scheduleRefresh(@NonNull Context context) {
        long elapsedSec = 20L;

        Logger.logPrivate("Insights | Refresh[Ad]: " + DateUtils.formatElapsedTime(elapsedSec));

        AlarmScheduler alarmScheduler = AlarmScheduler.create(context);
        if (alarmScheduler != null) {
            alarmScheduler.schedule(System.currentTimeMillis() + (elapsedSec * 1000));
        }
    }

    /**
     * Settings that the setter leaves unset fall back to builder defaults, not to the previous
     * config.
     */
    public void configure(@NonNull Configurator<InsightsConfig.Builder> setter) {
        components.configure(setter);
    }

    /**
     * The first call builds the dispatcher and listener from the application context; from API 14
     * this also registers the activity callbacks.
     */
    public void onApplicationCreated(@NonNull Application application) {
        components.ensureListener(application.getApplicationContext()).onApplicationCreated(application);
    }

    /**
     * Acts only while the listener has no callbacks registered (below API 14, or before
     * onApplicationCreated); passing the application context keeps the long-lived dispatcher off
     * the activity.
     */
    public void onActivityResumed(@NonNull Activity activity) {
        components.ensureListener(activity.getApplicationContext()).onActivityResumed(activity);
    }

    public void onActivityPaused(@NonNull Activity activity) {
        components.ensureListener(activity.getApplicationContext()).onActivityPaused(activity);
    }

    /**
     * With no callback, the run's end drains queued signals instead of notifying anyone.
     */
    public void flush(@NonNull Context context) {
        flushWithCallback(context, null);
    }

    /**
     * With a callback, that run's end calls it and does not drain the queued signals.
     */
    public void flushWithCallback(@NonNull Context context, @Nullable Callback callback) {
        components.ensureProxy(context.getApplicationContext()).flush(callback);
    }

    @VisibleForTesting
    /*package*/ static final class Components {

        @Nullable
        @VisibleForTesting
        SignalDispatcher proxy;

        @NonNull
        private InsightsConfig config = new InsightsConfig.Builder().build();

        @Nullable
        private BaseListener listener;

        private Components() {
            // nothing
        }

        /**
         * A changed config drops the dispatcher and listener so both are rebuilt lazily with the
         * new settings; callbacks that the old listener registered move to the new one. An equal
         * config keeps the existing ones.
         */
        public void configure(@NonNull Configurator<InsightsConfig.Builder> setter) {
            // The setter starts from an empty builder, so the result depends only on what it sets
            // plus defaults.
            InsightsConfig newConfig = setter.apply(new InsightsConfig.Builder()).build();
            // Compares thread name, endpoint, timeout and cache file, using InsightsConfig.equals.
            if (!config.equals(newConfig)) {
                config = newConfig;
                // The next ensureProxy call builds a dispatcher with the new config.
                proxy = null;
                // release() unregisters the old listener's callbacks and screen receiver; it
                // returns null when no listener exists or callbacks were never registered.
                Application application = listener == null ? null : listener.release();
                listener = null;
                // Without an application, the listener is rebuilt on the next lifecycle call
                // instead.
                if (application != null) {
                    // This creates the new dispatcher through ensureProxy and registers fresh
                    // callbacks on the same application.
                    ensureListener(application).onApplicationCreated(application);
                }
            }
        }

        /**
         * The context is used only when a dispatcher is built; once one exists, the argument is
         * ignored.
         */
        @NonNull
        private SignalDispatcher ensureProxy(@NonNull Context context) {
            if (proxy == null)
                proxy = new SignalDispatcher.Builder().setConfig(config).build(context);

            return proxy;
        }

        /**
         * Creating the listener also forces the dispatcher into existence, because the listener
         * sends through it.
         */
        @NonNull
        private BaseListener ensureListener(@NonNull Context context) {
            if (listener == null)
                listener = new LifecycleListener(ensureProxy(context));

            return listener;
        }
    }

    @VisibleForTesting
    /*package*/ static final class LifecycleListener extends BaseListener {
        @NonNull
        private final SignalDispatcher proxy;
        /**
         * Non-null once callbacks are registered, and its presence switches off the manual
         * resume/pause path.
         */
        @Nullable
        private ActivityCallbacks activityCallbacks;
        /**
         * Set only by registerLifecycleCallbacks; release returns it so Components can
         * re-register.
         */
        @Nullable
        private Application application;
        /**
         * At most one receiver at a time, owned by the activity that registered it.
         */
        @Nullable
        private LifecycleListener.ScreenReceiver screenReceiver;

        @VisibleForTesting
        LifecycleListener(@NonNull SignalDispatcher proxy) {
            this.proxy = proxy;
        }

        @Override
        /*package*/ void onApplicationCreated(@NonNull Application application) {
            Logger.logPrivate("Insights | Application created");
            // Activity lifecycle callbacks exist from API 14. Below that, the host must call the
            // onActivityResumed and onActivityPaused methods.
            if (Build.VERSION.SDK_INT >= 14) {
                registerLifecycleCallbacks(application);
            }
        }

        @Override
        /*package*/ void onActivityResumed(@NonNull Activity activity) {
            // if callbacks supported, do nothing
            if (activityCallbacks == null) {
                Logger.logPrivate("Insights | Activity resumed");
                startScreenTracking(activity);
            }
        }

        @Override
        /*package*/ void onActivityPaused(@NonNull Activity activity) {
            // if callbacks supported, do nothing
            if (activityCallbacks == null) {
                Logger.logPrivate("Insights | Activity paused");
                stopScreenTracking(activity);
            }
        }

        /**
         * A second resume before the matching pause keeps the first activity's receiver; the
         * resume signal is sent every time.
         */
        private void startScreenTracking(@NonNull Activity activity) {
            if (screenReceiver == null) {
                screenReceiver = registerScreenReceiver(activity);
            }

            sendSignal("68C60C9D9DF61B17438427D45879201A");
        }

        private void stopScreenTracking(@NonNull Activity activity) {
            // Identity check: only the owning activity unregisters. Example: A resumes (receiver
            // on A), B resumes (no new receiver), A pauses and unregisters, B pauses and only
            // sends the signal.
            if (screenReceiver != null && screenReceiver.activityRef.get() == activity) {
                activity.unregisterReceiver(screenReceiver);
                screenReceiver = null;
            }
            sendSignal("EF0F9CF00816F57521371D517C73FE06");
        }

        /**
         * The signal carries value true and the current time; a null build result is dropped
         * without sending.
         */
        private void sendSignal(@NonNull String key) {
            Signal signal = new Signal.SignalBuilder()
                    .setKey(key)
                    .setValue(true)
                    .setDatetime(new Date())
                    .build();

            if (signal != null) {
                proxy.send(signal);
            }
        }

        /**
         * Unregistering before registering keeps a single registration if onApplicationCreated
         * runs twice.
         */
        @RequiresApi(api = 14)
        private void registerLifecycleCallbacks(@NonNull Application application) {
            Logger.logPrivate("Insights | Activity lifecycle callbacks registered");
            if (activityCallbacks == null) {
                activityCallbacks = new ActivityCallbacks();
            } else {
                application.unregisterActivityLifecycleCallbacks(activityCallbacks);
            }
            application.registerActivityLifecycleCallbacks(activityCallbacks);
            this.application = application;
        }

        /**
         * Unregisters the callbacks and the screen receiver, so nothing sends through this
         * listener's dispatcher any more, and returns the application of the callbacks.
         */
        @Override
        @Nullable
        /*package*/ Application release() {
            // The receiver is unregistered only if its activity is still reachable; screenReceiver
            // itself is left as is.
            if (screenReceiver != null && screenReceiver.activityRef.get() != null) {
                screenReceiver.activityRef.get().unregisterReceiver(screenReceiver);
            }
            if (application != null) {
                application.unregisterActivityLifecycleCallbacks(activityCallbacks);
            }
            return application;
        }

        /**
         * Registered on the activity's own context, so it must be unregistered there too.
         */
        @NonNull
        private LifecycleListener.ScreenReceiver registerScreenReceiver(@NonNull Activity activity) {
            LifecycleListener.ScreenReceiver receiver = new LifecycleListener.ScreenReceiver(activity);
            activity.registerReceiver(receiver, receiver.buildFilter());
            return receiver;
        }

        /**
         * Only resume and pause act; the other lifecycle events are ignored.
         */
        @RequiresApi(api = 14)
        private class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {

            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {

            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                Logger.logPrivate("Insights | Callbacks | Activity resumed");
                startScreenTracking(activity);
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                Logger.logPrivate("Insights | Callbacks | Activity paused");
                stopScreenTracking(activity);
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @Nullable Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {

            }
        }

        /**
         * The weak reference does not keep the activity alive; it serves the identity check in
         * stopScreenTracking and the unregister in release.
         */
        private class ScreenReceiver extends BroadcastReceiver {
            @NonNull
            private final WeakReference<Activity> activityRef;

            public ScreenReceiver(@NonNull Activity activity) {
                this.activityRef = new WeakReference<>(activity);
            }

            /**
             * Screen off and screen on each send their own signal key; a null intent or any other
             * action does nothing.
             */
            @Override
            public void onReceive(@NonNull Context context, @Nullable Intent intent) {
                if (intent != null) {
                    if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                        sendSignal("DACFABB058CE510C434166803D12C1A9");
                    } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                        sendSignal("DE982A27A86C400C078E2D7B2C98B606");
                    }
                }
            }

            @NonNull
            public IntentFilter buildFilter() {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_SCREEN_ON);
                intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
                return intentFilter;
            }
        }

    }

    /**
     * No-op base; a release result of null tells Components there is nothing to re-register.
     */
    private static class BaseListener {
        /*package*/ void onApplicationCreated(@NonNull Application application) {
            // nothing
        }

        /*package*/ void onActivityResumed(@NonNull Activity activity) {
            // nothing
        }

        /*package*/ void onActivityPaused(@NonNull Activity activity) {
            // nothing
        }

        @Nullable
        /*package*/ Application release() {
            return null;
        }
    }

    @VisibleForTesting
    /*package*/ static final class InstanceHolder {
        @NonNull
        /*package*/ static final Insights instance = new Insights();
    }
}
