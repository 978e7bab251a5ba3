package com.privito.sdk.mediation;

/**
 * Ad place sizes in dp; the interstitial's is taken from the screen instead.
 */
public enum BannerSize {
    BANNER_SIZE_320x50(320, 50),
    BANNER_SIZE_728x90(728, 90),
    /**
     * Zero by zero, since no fixed size applies here.
     */
    BANNER_SIZE_INTERSTITIAL(0, 0);

    public final int width;
    public final int height;

    BannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
