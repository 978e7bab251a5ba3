/*
 * Base type for the commands that drive mediation. Each command carries a command type, an
 * optional mediation token and an ad network id. Subclasses implement createAdapter by passing
 * themselves to an adapter factory. The constructor derives an adapter timeout from the
 * networkTimeout setting through parseTimeout, and getAdapterTimeoutMillis reads it back within
 * the package.
 */
package com.privito.sdk.banner;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.mediation.MediationAdapterFactory;

import java.util.Map;

public abstract class MediationCommand {

    // FIELDS --------------------------------------------------------------------------------------

    @NonNull
    final protected CommandType type;
    @Nullable
    final protected String mediationToken;
    @NonNull
    final protected String adNetworkId;
    final private long adapterTimeoutMillis;


    // INIT ----------------------------------------------------------------------------------------

    protected MediationCommand(
            @NonNull CommandType type,
            @Nullable String mediationToken,
            @NonNull String adNetworkId,
            @NonNull Map<String, String> adNetworkSettings) {
        this.type = type;
        this.mediationToken = mediationToken;
        this.adNetworkId = adNetworkId;
        // A missing networkTimeout key yields null, which parseTimeout turns into the default.
        this.adapterTimeoutMillis = parseTimeout(adNetworkSettings.get("networkTimeout"));
    }

    @VisibleForTesting
    static long parseTimeout(@Nullable String value) {
        // Default used when the value is null, empty, not a whole number, too large for a long, or
        // not above zero.
        long timeoutMillis = 30000L;
        if (!TextUtils.isEmpty(value)) {
            try {
                // Clamps to 0..3000000 ms: "5000000" becomes 3000000, "1500" stays 1500, and "-5"
                // becomes 0 and then the default.
                timeoutMillis = Math.min(3000000L, Math.max(0, Long.parseLong(value)));
                if (timeoutMillis == 0) {
                    timeoutMillis = 30000L;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return timeoutMillis;
    }

    // PUBLIC METHODS ------------------------------------------------------------------------------

    @NonNull
    public abstract <T extends MediationAdapter> T createAdapter(@NonNull MediationAdapterFactory<T> factory)
            throws InvalidConfigurationException;

    @NonNull
    public CommandType getType() {
        return type;
    }

    @Nullable
    public String getMediationToken() {
        return mediationToken;
    }

    @NonNull
    public String getAdNetworkId() {
        return adNetworkId;
    }

    long getAdapterTimeoutMillis() {
        return adapterTimeoutMillis;
    }

    @Override
    public String toString() {
        return "MediationCommand{" +
               "type=" + type +
               ", mediationToken='" + mediationToken + '\'' +
               ", adNetworkId='" + adNetworkId + '\'' +
               ", adapterTimeoutMillis=" + adapterTimeoutMillis +
               '}';
    }
}
