package com.privito.sdk.nativead;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.privito.sdk.banner.Ad;
import com.privito.sdk.listeners.NativeAssetsAdCallback;

import java.util.Collection;

/**
 * Interface for native assets advertisement
 */
public interface NativeAssetsAd extends Ad {

	/**
	 * Get callback of this ad
	 *
	 * @return last set callback or {@code null}
	 */
	@Nullable
	NativeAssetsAdCallback getCallback();

	/**
	 * Set callback of this ad
	 *
	 * @param callback {@link NativeAssetsAdCallback} instance or {@code null}
	 */
	void setCallback(@Nullable NativeAssetsAdCallback callback);

	/**
	 * Returns the config the ad was created with, and never null.
	 */
	@NonNull
	NativeAssetsConfig getConfig();

	/**
	 * Register native assets ad view for track interactions
	 *
	 * @param view view that will be tracked for interactions
	 */
	void registerViewForImpression(@NonNull View view);

	/**
	 * Register views for track interactions
	 *
	 * @param views views that should be tracked for interactions
	 */
	void registerViewsForClick(@NonNull Collection<View> views);

	/**
	 * Register ad choice for track interactions
	 *
	 * @param view view that should be tracked for interactions
	 */
	void registerAdChoiceViewForClick(@NonNull View view);

	/**
	 * Unregister all previously registered views
	 */
	void unregisterViews();

	/**
	 * Detaches all internal entities related to this ad instance.
	 */
	void destroy();

}
