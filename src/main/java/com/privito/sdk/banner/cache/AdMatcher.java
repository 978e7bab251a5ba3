package com.privito.sdk.banner.cache;

import android.support.annotation.NonNull;

import com.privito.sdk.banner.validation.AdValidator;

/**
 * The cache check under the name "matches".
 */
public interface AdMatcher<T> extends AdValidator<T> {

    boolean matches(@NonNull T ad);

    /**
     * isValid forwards to matches, so implementers only write matches.
     */
    @Override
    default boolean isValid(@NonNull T ad) {
        return matches(ad);
    }
}
