/*
 * Maps the telephony service's current data network type to a readable label. Instances come only
 * from create, which looks up the TelephonyManager system service and returns null when there is
 * none, so callers must null-check before calling getNetworkTypeName. Each call reads the network
 * type again. Listed types get fixed labels, and any other code gets "AND_NT_" followed by its
 * number.
 */
package com.privito.sdk.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;

public final class NetworkTypeResolver {
    @NonNull
    private final TelephonyManager telephonyManager;

    /**
     * Private, so every instance comes from create and holds a non-null manager.
     */
    private NetworkTypeResolver(@NonNull TelephonyManager telephonyManager) {
        this.telephonyManager = telephonyManager;
    }

    /**
     * Returns null instead of throwing when getSystemService yields no TelephonyManager.
     */
    @Nullable
    public static NetworkTypeResolver create(@NonNull Context context) {
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager != null ? new NetworkTypeResolver(telephonyManager) : null;
    }

    /**
     * Never returns null, because every branch of the switch, including the default chain, assigns
     * name.
     */
    @NonNull
    @SuppressLint("InlinedApi, MissingPermission")
    public String getNetworkTypeName() {
        // Read on every call rather than cached, so the label follows the network the device is on
        // now.
        final int networkType = telephonyManager.getNetworkType();
        String name;
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                name = "CDMA - 1xRTT";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                name = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                name = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                name = "CDMA - eHRPD";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                name = "CDMA - EvDo rev. 0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                name = "CDMA - EvDo rev. A";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                name = "CDMA - EvDo rev. B";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                name = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                name = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                name = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                name = "HSPA+";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                name = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                name = "iDEN";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                name = "LTE";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                name = "UMTS";
                break;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                name = "UNKNOWN";
                break;
            // Types without a case label are compared one at a time, and a type that matches none
            // of them gets the numeric label.
            default:
                if (networkType == TelephonyManager.NETWORK_TYPE_GSM) {
                    name = "GSM";
                } else if (networkType == TelephonyManager.NETWORK_TYPE_IWLAN) {
                    name = "IWLAN";
                } else if (networkType == 19) { // carrier-aggregated LTE
                    name = "LTE_CA";
                } else if (networkType == TelephonyManager.NETWORK_TYPE_TD_SCDMA) {
                    name = "TD_SCDMA";
                } else {
                    // Example: an unlisted type 99 yields "AND_NT_99", so unrecognised types still
                    // give distinct strings.
                    name = "AND_NT_" + networkType;
                }
        }
        return name;
    }
}
