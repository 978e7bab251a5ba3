/*
 * Receives notice that the hosting activity has been destroyed.
 */
package com.privito.sdk.banner;

public interface ActivityDestroyedCallback {
    void onActivityDestroyed();
}
