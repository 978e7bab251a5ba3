/*
 * Receives notice that the hosting activity has been resumed.
 */
package com.privito.sdk.banner;

public interface ActivityResumedCallback {
    void onActivityResumed();
}
