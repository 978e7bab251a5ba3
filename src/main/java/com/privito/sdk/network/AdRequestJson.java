/*
 * Builds the org.json objects that make up an ad request body. buildRequestJson assembles the
 * top-level object from private builders for the user, device, location, sdk and app sections,
 * reading shared singletons such as UserDataStorage and DeviceProfile. The package-level builders
 * for sizes, ad units and keys are called separately by request classes such as
 * MediationAdRequest. Optional sections drop out when their data is absent: a builder that returns
 * null is passed to JSONObject.put, which removes the key instead of writing a null value.
 */
package com.privito.sdk.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.privito.sdk.Privito;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.device.AdvertisingIdInfoRetriever;
import com.privito.sdk.device.DeviceId;
import com.privito.sdk.device.DeviceInfo;
import com.privito.sdk.device.DeviceProfile;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.mediation.MediationAdapterRegistry;
import com.privito.sdk.user.UserData;
import com.privito.sdk.user.UserDataStorage;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AdRequestJson {

    /**
     * Resolves the width and height first, then for video orders them as landscape. An
     * interstitial takes its size from the screen in density-independent pixels, so it follows the
     * device: 1080x1920 pixels at density 3.0 gives 360x640, and the int cast truncates any
     * fraction. Every other size uses the fixed width and height carried by the enum constant.
     */
    @NonNull
    static JSONObject buildSizeJson(final @NonNull Context context,
                                    final @NonNull BannerSize size,
                                    final @NonNull AdType adType) throws JSONException {
        final JSONObject resultJson = new JSONObject();
        final int width;
        final int height;
        switch (size) {
            case BANNER_SIZE_INTERSTITIAL:
                // Use dip for adaptive size
                final Point pixelSize = DeviceInfo.getDisplaySize(context);
                width = (int) (pixelSize.x / context.getResources().getDisplayMetrics().density);
                height = (int) (pixelSize.y / context.getResources().getDisplayMetrics().density);
                break;
            default:
                width = size.width;
                height = size.height;
        }
        // Video always sends the larger side as w, so 360x640 becomes w=640, h=360; other ad types
        // keep the orientation they resolved to.
        if (adType == AdType.VIDEO) {
            resultJson.put("w", width < height ? height : width);
            resultJson.put("h", width < height ? width : height);
        } else {
            resultJson.put("w", width);
            resultJson.put("h", height);
        }
        return  resultJson;
    }

    /**
     * An ad unit reference holding the id and the type; MediationAdRequest uses it as the adPlace
     * value.
     */
    @NonNull
    static JSONObject buildAdUnitJson(final @NonNull String adUnitId,
                                      final @NonNull AdType adType) throws JSONException {
        final JSONObject resultJson = new JSONObject();
        resultJson.put("id", adUnitId);
        resultJson.put("type", adType);
        return resultJson;
    }

    /**
     * Like buildAdUnitJson, but it carries a size object from buildSizeJson instead of the type;
     * here adType only decides the video orientation inside that size.
     */
    @NonNull
    static JSONObject buildAdUnitWithSizeJson(final @NonNull Context context,
                                      final @NonNull String adUnitId,
                                      final @NonNull BannerSize bannerSize,
                                      final @NonNull AdType adType) throws JSONException {
        final JSONObject resultJson = new JSONObject();
        resultJson.put("id", adUnitId);
        resultJson.put("size", buildSizeJson(context, bannerSize, adType));
        return resultJson;
    }

    /**
     * A null key leaves the object empty, because JSONObject.put with a null value removes the
     * mapping.
     */
    @NonNull
    static JSONObject buildKeyJson(final @Nullable String key) throws JSONException {
        final JSONObject resultJson = new JSONObject();
        resultJson.put("key", key);
        return resultJson;
    }

    /**
     * The user section is added only when the stored user data is not empty, and location only
     * when both coordinates are known. Device, sdk and app are always attempted, but app and the
     * adapter list can come back null and then drop out.
     */
    @WorkerThread
    @NonNull
    static JSONObject buildRequestJson(final @NonNull Context context,
                                       final boolean disableClientAdapters) throws JSONException {
        final JSONObject json = new JSONObject();
        if (!UserDataStorage.getInstance().getUserData().isEmpty()) {
            json.put("user", buildUserJson());
        }
        json.put("device", buildDeviceJson(context));
        final VisitorLocation location = DeviceInfo.getVisitorLocation(context);
        // A latitude without a longitude, or the reverse, sends no location at all.
        if (location.latitude != null && location.longitude != null) {
            json.put("location", buildLocationJson(location));
        }
        json.put("sdk", buildSdkJson(context, disableClientAdapters));
        json.put("app", buildAppJson(context));
        return json;
    }

    /**
     * Each user field is written only when it is set, so an unset gender or birthday is absent
     * from the object rather than null.
     */
    @NonNull
    private static JSONObject buildUserJson() throws JSONException {
        final UserData userData = UserDataStorage.getInstance().getUserData();
        final JSONObject userJson = new JSONObject();

        // birthday
        if (userData.hasBirthday()) {
            final Date birthday = userData.getBirthday();
            // Locale.US keeps ASCII digits and the Gregorian year whatever the device's locale; the
            // pattern gives a form like 1990-04-07.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            userJson.put("birthday", sdf.format(birthday));
        }

        // gender
        if (userData.hasGender()) {
            userJson.put("gender", userData.getGender());
        }

        // interests
        if (userData.hasInterests()) {
            final JSONArray interestsJson = new JSONArray();
            // Interests keep whatever iteration order the collection from getInterests has.
            for (String key : userData.getInterests()) {
                interestsJson.put(key);
            }
            userJson.put("interests", interestsJson);
        }

        return userJson;
    }

    @NonNull
    private static JSONObject buildDeviceJson(final @NonNull Context context) throws JSONException {
        final DeviceProfile deviceData = DeviceProfile.getInstance(context);
        final AdvertisingIdInfoRetriever advertisingIdInfoRetriever = new AdvertisingIdInfoRetriever(context);
        final JSONObject json = new JSONObject();
        final DeviceId deviceId = deviceData.getDeviceId();
        json.put("id", deviceId.id);
        json.put("idType", deviceId.type);
        json.put("platform", "ANDROID");
        json.put("vendor", DeviceProfile.manufacturer);
        json.put("model", DeviceProfile.model);
        json.put("osVersion", DeviceProfile.osVersion);
        json.put("userAgent", deviceData.getUserAgent());
        json.put("screenSize",  buildScreenSizeJson(deviceData));
        json.put("locale", buildLocaleJson(deviceData));
        // With no known carrier, buildCarrierJson returns null and the carrier key is dropped.
        json.put("carrier", buildCarrierJson(DeviceInfo.getCarrier(context)));
        // The limit-tracking flag comes from a new retriever created for each request.
        json.put("limitTracking", advertisingIdInfoRetriever.isLimitAdTrackingEnabled());
        json.put("screenOrientation", DeviceInfo.getOrientation(context));
        json.put("connectionType", DeviceInfo.getConnectionType(context));
        return json;
    }

    @NonNull
    private static JSONObject buildScreenSizeJson(final @NonNull DeviceProfile deviceData) throws JSONException {
        final int width = deviceData.getDisplaySize().x;
        final int height = deviceData.getDisplaySize().y;
        final JSONObject screenSizeJson = new JSONObject();
        // Normalises to portrait, so the shorter side is always w: 1920x1080 is sent as w=1080,
        // h=1920. Video ad sizes from buildSizeJson go the opposite way.
        if (width < height) {
            screenSizeJson.put("w", width);
            screenSizeJson.put("h", height);
        } else {
            screenSizeJson.put("w", height);
            screenSizeJson.put("h", width);
        }
        return screenSizeJson;
    }

    @NonNull
    private static JSONObject buildLocaleJson(final @NonNull DeviceProfile deviceData) throws JSONException {
        final JSONObject localeJson = new JSONObject();
        localeJson.put("country", deviceData.getDeviceLocale().country);
        localeJson.put("language", deviceData.getDeviceLocale().language);
        return localeJson;
    }

    @Nullable
    private static JSONObject buildCarrierJson(final @Nullable MccMnc params) throws JSONException {
        if (params == null)
            return null;
        JSONObject paramsJson = new JSONObject();
        // The mcc and mnc values are sent as strings through String.valueOf.
        paramsJson.put("mcc", String.valueOf(params.mcc));
        paramsJson.put("mnc", String.valueOf(params.mnc));
        return paramsJson;
    }

    @NonNull
    private static JSONObject buildLocationJson(final @NonNull VisitorLocation location) throws JSONException {
        final JSONObject locationJson = new JSONObject();
        locationJson.put("lat", location.latitude);
        locationJson.put("lon", location.longitude);
        return locationJson;
    }

    @WorkerThread
    @NonNull
    private static JSONObject buildSdkJson(final @NonNull Context context,
                                           final boolean disableClientAdapters) throws JSONException {
        JSONObject sdkJson = new JSONObject();
        // clientAdapters is left out when the caller disables client adapters. It also drops out
        // when the registry reports none, because the builder then returns null.
        if (!disableClientAdapters) {
            sdkJson.put("clientAdapters", buildClientAdaptersJson(context));
        }
        sdkJson.put("version", Privito.sdkVersion());
        sdkJson.put("features", buildFeaturesJson());
        return sdkJson;
    }

    @NonNull
    private static JSONArray buildFeaturesJson() {
        // The feature list always holds this one fixed entry.
        return new JSONArray(Collections.singletonList("CALLBACKS_TRACKING"));
    }

    @Nullable
    private static JSONArray buildClientAdaptersJson(final @NonNull Context context) {
        final Set<String> adaptersList = MediationAdapterRegistry.getAvailableAdapters(context);
        final JSONArray adaptersJson;
        // An empty set maps to null rather than to an empty array, so the key is omitted.
        if (adaptersList.isEmpty()) {
            adaptersJson = null;
        } else {
            adaptersJson = new JSONArray();
            for (String adapter : adaptersList) {
                adaptersJson.put(adapter);
            }
        }
        return adaptersJson;
    }

    /**
     * If the package manager can't find this app's own package, the result is null and the app key
     * is left out of the request.
     */
    @Nullable
    private static JSONObject buildAppJson(final @NonNull Context context) throws JSONException {
        JSONObject appJson;
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appJson = new JSONObject();
            appJson.put("bundle", packageInfo.packageName);
            appJson.put("version", packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            appJson = null;
        }
        return appJson;
    }
}
