package com.privito.sdk.banner.validation;

import android.support.annotation.NonNull;

/**
 * Decides whether a cached ad may be handed out again.
 */
public interface AdValidator<T> {

    /**
     * True lets the cached ad be handed out again; false keeps it back.
     */
    boolean isValid(@NonNull T ad);
}
