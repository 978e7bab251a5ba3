package com.privito.sdk.nativead.model;

/**
 * The star rating of a native ad: value out of scale.
 */
public interface Rating {

    /**
     * Meaningful only relative to getScale, e.g. 4 of scale 5.
     */
    double getValue();

    double getScale();
}
