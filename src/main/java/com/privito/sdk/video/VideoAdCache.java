package com.privito.sdk.video;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.banner.Ad;
import com.privito.sdk.banner.ActivityDestroyAdHandler;

/**
 * Cache of video ad wrappers keyed by ad unit id; the overrides route through synchronized methods
 * so puts and removals are serialized.
 */
class VideoAdCache extends ActivityDestroyAdHandler {

    @Override
    @Nullable
    protected Ad putAd(@NonNull Ad ad) {
        // Only VideoAdWrapper instances may be put here; any other Ad type throws
        // ClassCastException.
        return putWrapper((VideoAdWrapper) ad);
    }

    @Override
    @Nullable
    protected Ad removeAd(@NonNull String adUnitId) {
        return removeByAdUnitId(adUnitId);
    }

    @Nullable
    protected synchronized VideoAd putWrapper(@NonNull VideoAdWrapper wrapper) {
        // Stores the wrapper and returns what the parent's putAd returns.
        return (VideoAd) super.putAd(wrapper);
    }

    @Nullable
    protected synchronized VideoAd removeByAdUnitId(@NonNull String adUnitId) {
        // Removes the entry for the ad unit id and returns the removed ad, or null.
        return (VideoAd) super.removeAd(adUnitId);
    }
}
