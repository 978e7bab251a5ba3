/*
 * Mediation listener that also receives a callback when the ad's video completes.
 */
package com.privito.sdk.mediation;

public interface NativeMediationListener extends MediationListener {
    void onVideoComplete();
}
