/*
 * A static, non-instantiable front for the SDK that holds no state of its own. Each method
 * forwards to a singleton or a static registry: user data storage, the mediation adapter registry,
 * the Insights lifecycle tracker, or the loggers. The debug switch is applied to three loggers at
 * once so their output stays consistent.
 */
package com.privito.sdk;

import android.app.Activity;
import android.app.Application;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.insights.Insights;
import com.privito.sdk.insights.InsightsConfig;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.mediation.Gender;
import com.privito.sdk.mediation.MediationAdapterRegistry;
import com.privito.sdk.mediation.MediationConfig;
import com.privito.sdk.mraid.internal.MRAIDLog;
import com.privito.sdk.user.UserDataStorage;
import com.privito.sdk.vast.util.VASTLog;

import java.util.Collection;
import java.util.Date;

public final class Privito {

    @NonNull
    public static final String THREAD_PREFIX = "Privito";

    /**
     * The private constructor prevents instances; every member is static.
     */
    private Privito() {}

    @NonNull
    public static String sdkVersion() {
        return "4.2.0";
    }

    /**
     * Sets the same flag on the general, MRAID and VAST loggers so all three log alike.
     */
    public static void setDebugMode(boolean debugMode) {
        Logger.setDebugMode(debugMode);
        MRAIDLog.setDebugMode(debugMode);
        VASTLog.setDebugMode(debugMode);
    }

    /**
     * The value, null included, goes straight to the UserDataStorage singleton, as it does in the
     * two setters below.
     */
    public static void setUserBirthday(@Nullable Date birthday) {
        UserDataStorage.getInstance().setUserBirthday(birthday);
    }

    public static void setUserGender(@Nullable Gender gender) {
        UserDataStorage.getInstance().setUserGender(gender);
    }

    public static void setUserInterests(@Nullable Collection<String> interests) {
        UserDataStorage.getInstance().setUserInterests(interests);
    }

    public static void addMediationAdapter(@NonNull MediationConfig config) {
        MediationAdapterRegistry.add(config);
    }

    /**
     * This and the next two methods pass the host's lifecycle events to the Insights singleton.
     */
    public static void onApplicationCreated(@NonNull Application application) {
        Insights.getInstance().onApplicationCreated(application);
    }

    public static void onActivityResumed(@NonNull Activity activity) {
        Insights.getInstance().onActivityResumed(activity);
    }

    public static void onActivityPaused(@NonNull Activity activity) {
        Insights.getInstance().onActivityPaused(activity);
    }

    @Keep
    private static void setInsightsEndpoint(@Nullable final String endpoint) {
        Insights.getInstance().configure(new Insights.Configurator<InsightsConfig.Builder>() {
            @Override
            public InsightsConfig.Builder apply(@NonNull InsightsConfig.Builder builder) {
                return builder.setEndpoint(endpoint);
            }
        });
    }

}
