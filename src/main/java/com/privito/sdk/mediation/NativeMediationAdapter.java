/*
 * Contract for a native-ad mediation adapter: an integer id, rendering into a NativeAdView on the
 * UI thread with visibility and impression settings, and a clear step.
 */
package com.privito.sdk.mediation;

import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import com.privito.sdk.nativead.NativeAdView;

public interface NativeMediationAdapter extends MediationAdapter {
    int getUniqueId();

    @UiThread
    void renderAdView(@NonNull final NativeAdView nativeAdView,
                      @NonNull VisibilityChecker visibilityChecker,
                      @NonNull final ImpressionOptions impressionOptions);

    void clear();
}
