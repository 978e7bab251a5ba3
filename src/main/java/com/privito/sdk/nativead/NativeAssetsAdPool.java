package com.privito.sdk.nativead;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextUtils;

import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.listeners.NativeAssetsAdCallback;
import com.privito.sdk.nativead.pool.NativeAssetsAdFilter;

/**
 * Storage and generator of native assets advertisements. Constructs {@link NativeAssetsAd} instances
 * <p>Call {@code NativeAssetsAdPool.load(...)} to start loading</p>
 */
public class NativeAssetsAdPool {

	// One pool shared by all load calls.
	@NonNull
	private static final NativeAssetsAdStorage pool = new NativeAssetsAdStorage();

	private NativeAssetsAdPool() {
	}

	/**
	 * Load a native assets advertisement by unique id
	 *
	 * @param context current context
	 * @param uid     native ad unique identifier
	 * @return {@link NativeAssetsAd} instance
	 */
	@NonNull
	@UiThread
	@SuppressWarnings({"unused", "WeakerAccess"}) // Public API
	public static NativeAssetsAd load(@NonNull Context context, @NonNull String uid) {
		return load(context, uid, null, null);
	}

	/**
	 * Load a native assets advertisement by unique id
	 *
	 * @param context  current context
	 * @param uid      native ad unique identifier
	 * @param callback {@link NativeAssetsAdCallback} instance
	 * @return {@link NativeAssetsAd} instance
	 */
	@NonNull
	@UiThread
	@SuppressWarnings({"unused", "WeakerAccess"}) // Public API
	public static NativeAssetsAd load(@NonNull Context context, @NonNull String uid, @Nullable NativeAssetsAdCallback callback) {
		return load(context, uid, null, callback);
	}

	/**
	 * Load a native assets advertisement by unique id
	 *
	 * @param context current context
	 * @param uid     native ad unique identifier
	 * @param builder {@link NativeAssetsConfig.Builder} instance, that contains configuration for current ad. Can be {@code null}
	 * @return {@link NativeAssetsAd} instance
	 */
	@NonNull
	@UiThread
	@SuppressWarnings({"unused", "WeakerAccess"}) // Public API
	public static NativeAssetsAd load(@NonNull Context context, @NonNull String uid, @Nullable NativeAssetsConfig.Builder builder) {
		return load(context, uid, builder, null);
	}

	/**
	 * Load a native assets advertisement by unique id
	 *
	 * @param context  current context
	 * @param uid      native ad unique identifier
	 * @param builder  {@link NativeAssetsConfig.Builder} instance, that contains configuration for current ad. Can be {@code null}
	 * @param callback {@link NativeAssetsAdCallback} instance
	 * @return {@link NativeAssetsAd} instance
	 */
	@NonNull
	@UiThread
	@SuppressWarnings("WeakerAccess") // Public API
	public static NativeAssetsAd load(@NonNull Context context, @NonNull String uid,
									  @Nullable NativeAssetsConfig.Builder builder, @Nullable NativeAssetsAdCallback callback) {
		if (TextUtils.isEmpty(uid)) {
			throw new IllegalArgumentException("adUnitId is missing");
		}
		NativeAssetsConfig config;
		if (builder == null) {
			// With no builder, the shared default config is used, with all prefetching turned off.
			config = NativeAssetsConfig.DEFAULT_CONFIG;
		} else {
			config = builder.build();
		}
		// Pooled ads are matched by uid and config. Two builders with equal options and mediation
		// info can therefore share one ad.
		NativeAssetsAd ad = pool.findNativeAssetsAd(uid, new NativeAssetsAdFilter(config));
		if (ad == null) {
			// Assets ads keep their storage under the BANNER ad type for this uid.
			AdUnitStorage storage = AdUnitStorage.getInstance(uid, AdType.BANNER);
			NativeAssetsAdImpl realAd = new NativeAssetsAdImpl(context, uid, config, storage);
			NativeAssetsAdWrapper wrapper = new NativeAssetsAdWrapper(realAd, pool);
			pool.putNativeAssetsAd(wrapper);
			ad = wrapper;
		}
		// Any earlier callback is overwritten, null included, and the ad is always reloaded,
		// pooled or not.
		ad.setCallback(callback);
		ad.reloadAd();
		return ad;
	}

}
