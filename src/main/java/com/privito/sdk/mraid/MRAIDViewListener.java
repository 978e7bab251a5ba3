package com.privito.sdk.mraid;

/**
 * Receives the MRAID view's load event and the creative's mraid.expand, close and resize calls.
 */
public interface MRAIDViewListener {

    void mraidViewLoaded(MRAIDView mraidView);

    void mraidViewExpand(MRAIDView mraidView);

    void mraidViewClose(MRAIDView mraidView);

    /**
     * Receives the creative's resize properties. A field the creative left out arrives as 0.
     */
    boolean mraidViewResize(MRAIDView mraidView, int width, int height, int offsetX, int offsetY);
}
