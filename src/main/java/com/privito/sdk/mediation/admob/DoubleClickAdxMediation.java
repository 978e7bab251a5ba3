/*
 * Registers DoubleClick AdX as a mediation network that reuses the AdMob native adapters. It
 * answers to a base name plus two format identifiers, and it builds an app-install or a content
 * adapter according to which identifier the request names. Args are built from the request data
 * before the identifier is checked.
 */
package com.privito.sdk.mediation.admob;

import android.content.Context;
import android.support.annotation.NonNull;

import com.privito.sdk.mediation.AdRequestData;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.NativeMediationAdapter;
import com.privito.sdk.mediation.NativeMediationListener;

import java.util.Arrays;
import java.util.List;

public class DoubleClickAdxMediation extends AdMobMediation {

    @NonNull
    private static final String DOUBLE_CLICK_ADX = "doubleclick-adx";
    private static final String APP_INSTALL = "doubleclick-adx_ntv_app_inst";
    private static final String CONTENT_ADS = "doubleclick-adx_ntv_cont_ads";

    @NonNull
    @Override
    public String name() {
        return DOUBLE_CLICK_ADX;
    }

    @NonNull
    @Override
    public List<String> names() {
        // The base name is listed here, but buildNativeAdAdapter accepts only the two format
        // identifiers, so passing "doubleclick-adx" itself throws.
        return Arrays.asList(DOUBLE_CLICK_ADX, APP_INSTALL, CONTENT_ADS);
    }

    @NonNull
    @Override
    public NativeMediationAdapter buildNativeAdAdapter(@NonNull final Context context,
                                                       @NonNull final String adNetworkIdentifier,
                                                       @NonNull final AdRequestData data,
                                                       final boolean videoAllowed,
                                                       @NonNull final NativeMediationListener listener,
                                                       @NonNull final MediationLogger logger) throws InvalidConfigurationException {
        final Args args = buildArgs(data);

        // An unknown identifier throws, e.g. "foo" gives "[foo] not supported on [admob]".
        switch (adNetworkIdentifier) {
            case APP_INSTALL:
                return new AdMobAppInstallNativeMediationAdapter(args, context, listener, logger);
            case CONTENT_ADS:
                return new AdMobContentNativeMediationAdapter(args, context, listener, logger);
            default:
                throw new InvalidConfigurationException("[" + adNetworkIdentifier + "] not supported on [admob]");
        }
    }
}
