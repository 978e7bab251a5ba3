package com.privito.sdk.nativead;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.privito.sdk.banner.ActivityPausedCallback;
import com.privito.sdk.banner.ActivityResumedCallback;
import com.privito.sdk.banner.Ad;
import com.privito.sdk.listeners.NativeAdCallback;

/**
 * Native advertisement interface
 */
public interface NativeAd extends ActivityPausedCallback, ActivityResumedCallback, Ad {

	/**
	 * Get callback of this ad
	 *
	 * @return last set callback or {@code null}
	 */
	@Nullable
	NativeAdCallback getCallback();

	/**
	 * Set callback of this ad
	 *
	 * @param callback {@link NativeAdCallback} instance or {@code null}
	 */
	void setCallback(@Nullable NativeAdCallback callback);

	/**
	 * Binds the given {@link NativeAdView} to this ad.
	 *
	 * @param view ad view that ready to be bound
	 */
	@UiThread
	void renderAdView(@NonNull NativeAdView view);

	/**
	 * Renders this ad into its {@link NativeAdView}.
	 *
	 * @return {@link NativeAdView} instance or {@code null}
	 */
	@Nullable
	@UiThread
	NativeAdView renderAdView();

	/**
	 * Getter for already rendered {@link NativeAdView}
	 *
	 * @return {@link NativeAdView} instance or {@code null}
	 */
	@Nullable
	NativeAdView getAdView();

	/**
	 * Detaches all internal entities related to this ad instance.
	 */
	void destroy();

}
