/*
 * Adds to the native ad callbacks one argument-free signal for a failed stream ad load.
 */
package com.privito.sdk.listeners;

import android.support.annotation.Keep;

@Keep
public interface StreamNativeAdCallback extends NativeAdCallback {
    void onStreamAdLoadFailed();
}
