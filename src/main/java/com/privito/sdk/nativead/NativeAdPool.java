package com.privito.sdk.nativead;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextUtils;

import com.privito.sdk.listeners.NativeAdCallback;
import com.privito.sdk.mediation.StandaloneVisibilityChecker;
import com.privito.sdk.nativead.pool.NativeAdFilter;

/**
 * Storage and generator of native advertisements. Constructs {@link NativeAd} instances
 * <p>Call {@code NativeAdPool.load(...)} to start loading</p>
 */
public class NativeAdPool {

	// One pool shared by all load calls.
	@NonNull
	private static final NativeAdStorage pool = new NativeAdStorage();

	private NativeAdPool() {
	}

	/**
	 * Load a native advertisement by unique id
	 *
	 * @param context current context
	 * @param uid     native ad unique identifier
	 * @param builder {@link NativeAdConfig.Builder} instance, that contains configuration for current ad
	 * @return {@link NativeAd} instance
	 */
	@NonNull
	@SuppressWarnings({"WeakerAccess", "unused"}) // Public API
	@UiThread
	public static NativeAd load(@NonNull Context context, @NonNull String uid, @NonNull NativeAdConfig.Builder builder) {
		return load(context, uid, builder, null);
	}

	/**
	 * Load a native advertisement by unique id
	 *
	 * @param context  current context
	 * @param uid      native ad unique identifier
	 * @param builder  {@link NativeAdConfig.Builder} instance, that contains configuration for current ad
	 * @param callback {@link NativeAdCallback} instance
	 * @return {@link NativeAd} instance
	 */
	@NonNull
	@SuppressWarnings("WeakerAccess") // Public API
	@UiThread
	public static NativeAd load(@NonNull Context context, @NonNull String uid, @NonNull NativeAdConfig.Builder builder, @Nullable NativeAdCallback callback) {
		// Rejects both null and empty uid before any config is built.
		if (TextUtils.isEmpty(uid)) {
			throw new IllegalArgumentException("adUnitId is missing");
		}
		// Building the config here already creates the view, even when a pooled ad is found below.
		NativeAdConfig config = builder.build(context);
		// An existing pooled ad for this uid and view is reused, and only its callback is
		// replaced.
		NativeAd ad = pool.findNativeAd(uid, new NativeAdFilter(context, config.adView));
		if (ad == null) {
			// Only a DynamicNativeAdView marks the ad as dynamic.
			boolean dynamicView = config.adView instanceof DynamicNativeAdView;
			NativeAdImpl realAd = new NativeAdImpl(context, uid, config.adView, new StandaloneVisibilityChecker(), null, dynamicView);
			NativeAdWrapper wrapper = new NativeAdWrapper(realAd, pool);
			pool.putNativeAd(wrapper);
			ad = wrapper;
		}
		// The callback is always replaced, so passing null clears one set earlier. Every call ends
		// with a reload, whether the ad is new or pooled.
		ad.setCallback(callback);
		ad.reloadAd();
		return ad;
	}

}
