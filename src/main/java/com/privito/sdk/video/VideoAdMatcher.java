/*
 * Cache predicate used by VideoAdPool before reusing a video ad. It compares the context and the
 * close button flag, and logs a warning for whichever one differs.
 */
package com.privito.sdk.video;

import android.content.Context;
import android.support.annotation.NonNull;

import com.privito.sdk.banner.cache.AdMatcher;
import com.privito.sdk.logger.Logger;

// Accepts a cached ad only if it belongs to the same context and has the same close button setting
class VideoAdMatcher implements AdMatcher<VideoAd> {
    @NonNull
    private final Context context;
    private boolean closeButtonEnabled;

    VideoAdMatcher(@NonNull Context context, boolean closeButtonEnabled) {
        this.context = context;
        this.closeButtonEnabled = closeButtonEnabled;
    }

    @Override
    public boolean matches(@NonNull VideoAd ad) {
        boolean predicateResult;
        // Contexts are compared by reference, so an ad made for another instance of the same
        // activity is rejected.
        if (ad.getContext() != context) {
            predicateResult = false;
            Logger.warn("Ad is already initialized for different activity. Possible memory leak may occur.");
        } else if (ad.isCloseButtonEnabled() != closeButtonEnabled) {
            // Prints the cached ad's setting, which is the opposite of the requested one when this
            // branch is reached.
            Logger.warn("Ad is already initialized with CloseButtonEnabled: " + !closeButtonEnabled);
            predicateResult = false;
        } else {
            predicateResult = true;
        }
        return predicateResult;
    }
}
