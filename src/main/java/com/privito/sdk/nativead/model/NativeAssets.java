package com.privito.sdk.nativead.model;

import android.support.annotation.Nullable;

/**
 * The assets of a native ad, handed to the app by NativeAssetsAdCallback.onAdLoaded.
 */
public interface NativeAssets {

    /**
     * Every asset is nullable, so an ad may carry any subset of them.
     */
    @Nullable
    String getTitle();

    @Nullable
    String getText();

    @Nullable
    String getCallToAction();

    @Nullable
    Rating getRating();

    @Nullable
    AdChoice getAdChoice();

    @Nullable
    Image getImage();

    @Nullable
    Image getIcon();

    @Nullable
    ClickUrl getClickUrl();

    @Nullable
    VastTag getVastTag();
}
