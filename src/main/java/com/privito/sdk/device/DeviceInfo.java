/*
 * Static helpers that read the current device state from Android system services on every call:
 * screen size, last known location, carrier codes, orientation, connection type and app version.
 * Nothing is cached, so each result reflects the moment of the call. Reads that need a permission
 * check it first and fall back to null or UNKNOWN instead of throwing. getVisitorLocation wraps
 * getLastKnownLocation so its callers always get an object, even when no location is known.
 */
package com.privito.sdk.device;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.privito.sdk.network.MccMnc;
import com.privito.sdk.network.VisitorLocation;

/**
 * Current state of the device: screen, location, carrier and connection.
 */
public final class DeviceInfo {

    /**
     * NONE means there is no connected active network. UNKNOWN covers two cases: the network-state
     * permission is missing, or the active network is of a type not listed here.
     */
    public enum ConnectionType {
        NONE,
        WIFI,
        CELLULAR,
        ETHERNET,
        UNKNOWN
    }

    private DeviceInfo() {
    }

    /**
     * The screen size in pixels.
     */
    @NonNull
    public static Point getDisplaySize(@NonNull Context context) {
        final Point size = new Point();
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            // getRealSize reports the whole display without subtracting system decorations. The
            // display-metrics fallback below is used only when no WindowManager is returned.
            windowManager.getDefaultDisplay().getRealSize(size);
        } else {
            size.set(context.getResources().getDisplayMetrics().widthPixels,
                    context.getResources().getDisplayMetrics().heightPixels);
        }
        return size;
    }

    /**
     * Never null; the coordinates are null when the location is unknown.
     */
    @NonNull
    public static VisitorLocation getVisitorLocation(@NonNull Context context) {
        final VisitorLocation visitorLocation = new VisitorLocation();
        final Location location = getLastKnownLocation(context);
        if (location != null) {
            visitorLocation.latitude = location.getLatitude();
            visitorLocation.longitude = location.getLongitude();
        }
        return visitorLocation;
    }

    /**
     * The newest location any provider knows, or null without a location permission.
     */
    @SuppressLint("MissingPermission")
    @Nullable
    public static Location getLastKnownLocation(@NonNull Context context) {
        // Either location permission is enough. With neither, returning early avoids asking the
        // providers at all.
        if (!hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                && !hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return null;
        }
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        // getProviders(true) lists only enabled providers, and the newest timestamp wins. For
        // example, a network location at time 2000 replaces a GPS location at 1500.
        for (String provider : manager.getProviders(true)) {
            try {
                // A single provider may still refuse access here. Its SecurityException is
                // swallowed so the remaining providers are still consulted.
                final Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException ignored) {
            }
        }
        return best;
    }

    @Nullable
    public static MccMnc getCarrier(@NonNull Context context) {
        final TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String operator = manager == null ? null : manager.getNetworkOperator();
        // The operator string is the three-digit MCC followed by the MNC, so "310260" splits into
        // "310" and "260". A string shorter than five characters, including an empty one, gives
        // null.
        if (operator == null || operator.length() < 5) {
            return null;
        }
        try {
            return new MccMnc(operator.substring(0, 3), operator.substring(3));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @NonNull
    public static String getOrientation(@NonNull Context context) {
        // Only ORIENTATION_LANDSCAPE is reported as landscape; every other configuration value
        // maps to PORTRAIT.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? "LANDSCAPE" : "PORTRAIT";
    }

    @SuppressLint("MissingPermission")
    @NonNull
    public static ConnectionType getConnectionType(@NonNull Context context) {
        if (!hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            return ConnectionType.UNKNOWN;
        }
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A null ConnectivityManager, no active network and a network that is not yet connected
        // all give NONE.
        if (info == null || !info.isConnected()) {
            return ConnectionType.NONE;
        }
        // Only the legacy wifi, mobile and ethernet types are mapped; any other type, such as a
        // VPN, gives UNKNOWN.
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return ConnectionType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return ConnectionType.CELLULAR;
            case ConnectivityManager.TYPE_ETHERNET:
                return ConnectionType.ETHERNET;
            default:
                return ConnectionType.UNKNOWN;
        }
    }

    @Nullable
    public static String getAppVersion(@NonNull Context context) {
        try {
            // Flags 0 asks for no extra package details. versionName may itself be null, and a
            // missing package also gives null.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static boolean hasPermission(@NonNull Context context, @NonNull String permission) {
        // The check passes if either the current IPC caller or this app holds the permission.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
