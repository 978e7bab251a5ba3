/*
 * Adds native-specific calls to MediationAdapter: binding clickable views and the ad-choice view,
 * releasing them, and reading the loaded assets.
 */
package com.privito.sdk.nativead;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.nativead.model.NativeAssets;

import java.util.Collection;

interface NativeAssetsAdapter extends MediationAdapter {

    void registerView(@NonNull View view);

    void registerViews(@NonNull Collection<View> views);

    void registerAdChoiceView(@NonNull View view);

    void release();

    /**
     * Null while no assets are loaded.
     */
    @Nullable
    NativeAssets getNativeAssets();
}
