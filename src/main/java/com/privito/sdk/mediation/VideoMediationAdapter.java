/*
 * A mediation adapter that can also show a video ad, called on the UI thread.
 */
package com.privito.sdk.mediation;

import android.support.annotation.UiThread;

public interface VideoMediationAdapter extends MediationAdapter {
    @UiThread
    void showAd();
}
