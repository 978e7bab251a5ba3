/*
 * A mediation listener that is also told when a video finishes playing.
 */
package com.privito.sdk.mediation;

public interface VideoMediationListener extends MediationListener {
    void onVideoComplete();
}
