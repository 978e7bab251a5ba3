package com.privito.sdk.banner;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

/**
 * A layout that builds the view of a native ad.
 */
public interface ViewTemplate {

    /**
     * The result may be null, so callers must check it before adding the view.
     */
    @Nullable
    View createView(@NonNull Context context, @Nullable ViewGroup parent, @NonNull Class<?> nativeAdType);
}
