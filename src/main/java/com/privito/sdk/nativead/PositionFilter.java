package com.privito.sdk.nativead;

/**
 * Contract of instance able to resolve, whether given position can be used as ad-position or not.
 */
public interface PositionFilter {
    boolean isAdPosition(int position);
}
