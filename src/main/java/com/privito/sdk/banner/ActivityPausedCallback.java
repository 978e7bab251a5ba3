/*
 * Receives notice that the hosting activity has been paused.
 */
package com.privito.sdk.banner;

public interface ActivityPausedCallback {
    void onActivityPaused();
}
