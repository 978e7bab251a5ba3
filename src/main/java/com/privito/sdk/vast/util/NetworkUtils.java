/*
 * Tells whether the device has a connected active network, answering false when the connectivity
 * service or the active network is absent.
 */
package com.privito.sdk.vast.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * Needs ACCESS_NETWORK_STATE.
     */
    public static boolean isNetworkAvailable(@NonNull Context context) {
        final ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
