/*
 * Static facade for SDK logging, backed by a single lazily created instance. Each call except
 * logPrivate goes to logcat through AndroidLogger, whose threshold is switched by the debug mode.
 * Once configure has supplied settings, each call also goes to a RemoteLogger, which filters by
 * its own level, adds device metadata and uploads events in batches. A fair read-write lock lets
 * logging threads use the remote logger concurrently while configure swaps it. A static
 * initializer also routes MRAID and VAST log output into these same methods.
 */
package com.privito.sdk.logger;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.util.Log;

import com.privito.sdk.Privito;
import com.privito.sdk.banner.LoggerConfig;
import com.privito.sdk.device.AdvertisingIdInfoRetriever;
import com.privito.sdk.device.DeviceInfo;
import com.privito.sdk.device.DeviceProfile;
import com.privito.sdk.mraid.internal.MRAIDLog;
import com.privito.sdk.vast.util.VASTLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Logger {

    static {
        // Runs once, when the Logger class is first initialized, so from then on MRAID messages
        // pass through both the logcat threshold and the remote logger.
        MRAIDLog.setLogger(new MRAIDLog.Logger() {
            @Override
            public void verbose(@NonNull String message) {
                Logger.verbose(message);
            }

            @Override
            public void debug(@NonNull String message) {
                Logger.debug(message);
            }

            @Override
            public void info(@NonNull String message) {
                Logger.info(message);
            }

            @Override
            public void warn(@NonNull String message) {
                Logger.warn(message);
            }

            @Override
            public void error(@NonNull String message) {
                // The one-argument error form maps to a null throwable.
                Logger.error(message, null);
            }

            @Override
            public void error(@NonNull String message, @Nullable Throwable tr) {
                Logger.error(message, tr);
            }
        });
        // The same adapter for VAST output, with identical level mapping.
        VASTLog.setLogger(new VASTLog.Logger() {
            @Override
            public void verbose(@NonNull String message) {
                Logger.verbose(message);
            }

            @Override
            public void debug(@NonNull String message) {
                Logger.debug(message);
            }

            @Override
            public void info(@NonNull String message) {
                Logger.info(message);
            }

            @Override
            public void warn(@NonNull String message) {
                Logger.warn(message);
            }

            @Override
            public void error(@NonNull String message) {
                Logger.error(message, null);
            }

            @Override
            public void error(@NonNull String message, @Nullable Throwable tr) {
                Logger.error(message, tr);
            }
        });
    }

    @VisibleForTesting
    static class DeviceMetaInjector implements MetaInjector {
        @NonNull
        private final Map<String, Object> metaData = new HashMap<>();
        @NonNull
        private final Context context;

        private DeviceMetaInjector(@NonNull Context context) {
            this.context = context;
            DeviceProfile deviceData = DeviceProfile.getInstance(context);
            AdvertisingIdInfoRetriever advertisingInfo = new AdvertisingIdInfoRetriever(context);
            // Values come from DeviceProfile and stay fixed for the life of this injector.
            metaData.put("uuid", deviceData.getDeviceId().id);
            metaData.put("uuidType", deviceData.getDeviceId().type);
            metaData.put("vendor", Build.MANUFACTURER);
            metaData.put("deviceModel", Build.MODEL);
            metaData.put("osVersion", Build.VERSION.RELEASE);
            metaData.put("screenSizeWidth", deviceData.getDisplaySize().x);
            metaData.put("screenSizeHeight", deviceData.getDisplaySize().y);
            metaData.put("country", deviceData.getDeviceLocale().country);
            // Read once here, so a later change to the ad tracking setting is not seen until
            // configure runs again.
            metaData.put("limitTracking", advertisingInfo.isLimitAdTrackingEnabled());
            metaData.put("sdkVersion", Privito.sdkVersion());
            metaData.put("bundle", context.getPackageName());
            metaData.put("appVersion", DeviceInfo.getAppVersion(context));
        }

        /**
         * The connection type is written into the shared map again on every event; synchronized,
         * as events are logged from several threads.
         */
        @Override
        public synchronized void inject(@NonNull LogEvent logEvent) {
            //We need to keep connection type actual
            metaData.put("connectionType", DeviceInfo.getConnectionType(context).name());
            // putMeta copies the entries, so events already queued keep the connection type they
            // were logged with.
            logEvent.putMeta(metaData);
        }
    }

    private static final class InstanceHolder {
        /**
         * Holder class: the instance is created when getInstance first touches it, and JVM class
         * initialization makes that creation happen once across threads.
         */
        @NonNull
        private static final Logger instance = new Logger();
    }

    /**
     * Fair mode grants the lock roughly in arrival order, so a waiting configure is not starved by
     * a steady stream of log calls holding read locks.
     */
    @NonNull
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);
    /**
     * Null until configure receives settings with a level; configure with null settings sets it
     * back to null, which turns remote logging off.
     */
    @Nullable
    private RemoteLogger remoteLogger;
    /**
     * Starts at the ERROR threshold inherited from LeveledLogger, so only error() reaches logcat
     * until debug mode is on.
     */
    @NonNull
    private final AndroidLogger androidLogger = new AndroidLogger();

    private Logger() {

    }

    /**
     * PRIVATE messages skip logcat and go only to the remote logger, which passes them only when
     * its own level is PRIVATE, the lowest ordinal.
     */
    public static void logPrivate(
            @NonNull String message,
            @Nullable String... extra
    ) {
        getInstance().dispatchPrivate(message, extra);
    }

    @Keep
    public static void verbose(
            @NonNull String message,
            @Nullable String... extra
    ) {
        getInstance().dispatchVerbose(message, extra);
    }

    @Keep
    public static void debug(
            @NonNull String message,
            @Nullable String... extra
    ) {
        getInstance().dispatchDebug(message, extra);
    }

    /**
     * The stack trace travels as an "exception" extra rather than as a throwable. The remote event
     * therefore carries it under that key instead of "stacktrace", and logcat, which ignores
     * extras, shows only the message.
     */
    @Keep
    public static void debug(
            @NonNull String message,
            @NonNull Throwable tr
    ) {
        getInstance().dispatchDebugException(message, tr);
    }

    @Keep
    public static void info(
            @NonNull String message,
            @Nullable String... extra
    ) {
        getInstance().dispatchInfo(message, extra);
    }

    @Keep
    public static void warn(
            @NonNull String message,
            @Nullable String... extra
    ) {
        getInstance().dispatchWarn(message, extra);
    }

    @Keep
    public static void error(
            @NonNull String message
    ) {
        // Resolves to the varargs overload with a null throwable and no extras.
        error(message, null);
    }

    @Keep
    public static void error(
            @NonNull String message,
            @Nullable Throwable tr,
            @Nullable String... extra
    ) {
        getInstance().dispatchError(message, tr, extra);
    }

    /**
     * True only when the logcat threshold is exactly DEBUG; the remote logger's level plays no
     * part.
     */
    @Keep
    public static boolean isDebugMode() {
        return getInstance().isDebugLevel();
    }

    /**
     * Turning debug mode off resets logcat to ERROR, whatever the earlier level was; the remote
     * logger is untouched.
     */
    @Keep
    public static void setDebugMode(boolean debugMode) {
        getInstance().applyDebugMode(debugMode);
    }

    /**
     * Can be called again to reconfigure; passing null disables remote logging.
     */
    public static void configure(
            @NonNull Context context,
            @Nullable LoggerConfig loggerSettings
    ) {
        getInstance().applySettings(context, loggerSettings);
    }

    @NonNull
    private static Logger getInstance() {
        return InstanceHolder.instance;
    }

    private void dispatchPrivate(
            @NonNull String message,
            @Nullable String... extra
    ) {
        emit(LogLevel.PRIVATE, message, null, extra);
    }

    private void dispatchVerbose(
            @NonNull String message,
            @Nullable String... extra
    ) {
        androidLogger.verbose(message, extra);
        emit(LogLevel.VERBOSE, message, null, extra);
    }

    private void dispatchDebug(
            @NonNull String message,
            @Nullable String... extra
    ) {
        // Each dispatch writes to logcat first and then to the remote logger, with the same
        // extras.
        androidLogger.debug(message, extra);
        emit(LogLevel.DEBUG, message, null, extra);
    }

    private void dispatchDebugException(
            @NonNull String message,
            @NonNull Throwable tr
    ) {
        androidLogger.debug(message, "exception", Log.getStackTraceString(tr));
        emit(LogLevel.DEBUG, message, null, "exception", Log.getStackTraceString(tr));
    }

    private void dispatchInfo(
            @NonNull String message,
            @Nullable String... extra
    ) {
        androidLogger.info(message, extra);
        emit(LogLevel.INFO, message, null, extra);
    }

    private void dispatchWarn(
            @NonNull String message,
            @Nullable String... extra
    ) {
        androidLogger.warn(message, extra);
        emit(LogLevel.WARN, message, null, extra);
    }

    private void dispatchError(
            @NonNull String message,
            @Nullable Throwable tr,
            @Nullable String... extra
    ) {
        androidLogger.error(message, tr, extra);
        emit(LogLevel.ERROR, message, tr, extra);
    }

    private void emit(
            @NonNull LogLevel level,
            @NonNull String message,
            @Nullable Throwable tr,
            @Nullable String... extra
    ) {
        // The read lock is held for the whole remote call, including metadata injection and
        // queueing. configure therefore waits for in-flight calls, while many logging threads can
        // proceed together.
        lock.readLock().lock();
        try {
            if (remoteLogger != null) {
                remoteLogger.log(level, message, tr, extra);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    private boolean isDebugLevel() {
        // Compares the logcat logger only.
        return androidLogger.getLevel() == LogLevel.DEBUG;
    }

    private void applyDebugMode(boolean debugMode) {
        androidLogger.setLevel(debugMode ? LogLevel.DEBUG : LogLevel.ERROR);
    }

    private void applySettings(
            @NonNull Context context,
            @Nullable LoggerConfig loggerSettings
    ) {
        // The write lock excludes all emitters while the remote logger is replaced.
        lock.writeLock().lock();
        try {
            if (loggerSettings == null) {
                remoteLogger = null;
                return;
            }
            // Rebuilding from the current logger keeps its queue, executor and pending flush, so
            // events buffered before reconfiguration carry over.
            RemoteLogger.RemoteLoggerBuilder builder = remoteLogger == null
                    ? new RemoteLogger.RemoteLoggerBuilder()
                    : remoteLogger.toBuilder();
            // build returns null when the settings carry no level, which leaves remote logging
            // off. A missing endpoint, batch size or interval makes it throw
            // IllegalArgumentException; remoteLogger then keeps its old value, and the exception
            // leaves configure after finally releases the lock.
            remoteLogger = builder
                    .setSendBatchSize(loggerSettings.batchSize)
                    .setEndpoint(loggerSettings.endpoint)
                    .setLevel(loggerSettings.level)
                    .setSendIntervalMillis(loggerSettings.sendIntervalMillis)
                    .setMetaInjector(new DeviceMetaInjector(context))
                    .build();
        } finally {
            lock.writeLock().unlock();
        }
    }
}
