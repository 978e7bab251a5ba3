/*
 * Video ad contract that adds to the banner ad and lifecycle interfaces a load-then-show call, an
 * explicit show, a replaceable callback and the close button setting.
 */
package com.privito.sdk.video;

import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.privito.sdk.banner.Ad;
import com.privito.sdk.banner.LifecycleCallback;
import com.privito.sdk.listeners.VideoAdCallback;

public interface VideoAd extends Ad, LifecycleCallback {

    @UiThread
    void reloadAndShowAd();

    void setCallback(@Nullable VideoAdCallback callback);

    boolean isCloseButtonEnabled();

    @UiThread
    void showAd();

}
