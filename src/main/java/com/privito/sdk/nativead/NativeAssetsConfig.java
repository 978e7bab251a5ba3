/*
 * Holds immutable settings for a native assets ad: three image-prefetch flags and optional
 * mediation info. Builder collects the flags as nullable values and turns unset ones into false
 * when it builds a PrefetchOptions. That PrefetchOptions is exposed as the
 * NativeAdResourceLoader.Options given to the resource loader. Value-based equals and hashCode let
 * NativeAssetsAdPool treat configs with equal settings as the same, and DEFAULT_CONFIG is what the
 * pool uses when no builder is passed.
 */
package com.privito.sdk.nativead;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.mediation.NativeAdResourceLoader;

/**
 * Configuration for {@link NativeAssetsAd}
 */
public class NativeAssetsConfig {

	/**
	 * All flags are false and there is no mediation info, so this equals what an untouched Builder
	 * builds.
	 */
	@NonNull
	static final NativeAssetsConfig DEFAULT_CONFIG = new NativeAssetsConfig(PrefetchOptions.DEFAULT, null);

	/**
	 * Package-visible so code in this package can pass it to the resource loader as Options.
	 */
	@NonNull
	final NativeAdResourceLoader.Options prefetchOptions;

	@Nullable
	private final MediationInfo mediationInfo;

	private NativeAssetsConfig(@NonNull NativeAdResourceLoader.Options options, @Nullable MediationInfo mediationInfo) {
		this.prefetchOptions = options;
		this.mediationInfo = mediationInfo;
	}

	/**
	 * These getters only read the matching flag from prefetchOptions.
	 */
	public boolean prefetchIcon() {
		return prefetchOptions.prefetchIcon();
	}

	public boolean prefetchImage() {
		return prefetchOptions.prefetchImage();
	}

	public boolean prefetchAdChoiceIcon() {
		return prefetchOptions.prefetchAdChoiceIcon();
	}

	/**
	 * Equality covers the prefetch options and mediation info, which the pool relies on to match
	 * ads: configs built with the same settings are equal.
	 */
	@SuppressWarnings("SimplifiableIfStatement")
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		NativeAssetsConfig that = (NativeAssetsConfig) o;

		if (!prefetchOptions.equals(that.prefetchOptions)) return false;
		// Null-safe: two configs with no mediation info are equal here.
		return mediationInfo != null ? mediationInfo.equals(that.mediationInfo) : that.mediationInfo == null;

	}

	@Override
	public int hashCode() {
		// Combined with the usual 31 multiplier; missing mediation info adds 0, which matches
		// equals treating two nulls as equal.
		int result = prefetchOptions.hashCode();
		result = 31 * result + (mediationInfo != null ? mediationInfo.hashCode() : 0);
		return result;
	}

	private static class PrefetchOptions implements NativeAdResourceLoader.Options {

		static final PrefetchOptions DEFAULT = new PrefetchOptions(false, false, false);

		private final boolean prefetchIconEnabled;
		private final boolean prefetchImageEnabled;
		private final boolean prefetchAdChoiceIconEnabled;

		private PrefetchOptions(boolean prefetchIconEnabled, boolean prefetchImageEnabled, boolean prefetchAdChoiceIconEnabled) {
			this.prefetchIconEnabled = prefetchIconEnabled;
			this.prefetchImageEnabled = prefetchImageEnabled;
			this.prefetchAdChoiceIconEnabled = prefetchAdChoiceIconEnabled;
		}

		@Override
		public boolean prefetchIcon() {
			return prefetchIconEnabled;
		}

		@Override
		public boolean prefetchImage() {
			return prefetchImageEnabled;
		}

		@Override
		public boolean prefetchAdChoiceIcon() {
			return prefetchAdChoiceIconEnabled;
		}

		/**
		 * Fixed at false; no builder option can change it, and equals and hashCode ignore it.
		 */
		@Override
		public boolean cacheVideo() {
			return false;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			PrefetchOptions that = (PrefetchOptions) o;
			return prefetchIconEnabled == that.prefetchIconEnabled && prefetchImageEnabled == that.prefetchImageEnabled
					&& prefetchAdChoiceIconEnabled == that.prefetchAdChoiceIconEnabled;
		}

		@Override
		public int hashCode() {
			// Weights 1, 2 and 4 give each of the 8 flag combinations its own value from 0 to 7;
			// for example, icon plus ad choice icon gives 1 + 4 = 5.
			return (prefetchIconEnabled ? 1 : 0) + (prefetchImageEnabled ? 2 : 0) + (prefetchAdChoiceIconEnabled ? 4 : 0);
		}

	}

	/**
	 * A null Boolean means the option was never set; build turns it into false.
	 */
	public static class Builder {

		@Nullable
		private Boolean prefetchIcon;

		@Nullable
		private Boolean prefetchImage;

		@Nullable
		private Boolean prefetchAdChoiceIcon;

		@Nullable
		private MediationInfo mediationInfo;

		@NonNull
		public Builder prefetchIcon(boolean value) {
			this.prefetchIcon = value;
			return this;
		}

		@NonNull
		public Builder prefetchImage(boolean value) {
			this.prefetchImage = value;
			return this;
		}

		@NonNull
		public Builder prefetchAdChoiceIcon(boolean value) {
			this.prefetchAdChoiceIcon = value;
			return this;
		}

		/**
		 * Passing null removes any mediation info set before.
		 */
		@NonNull
		public Builder setMediationInfo(@Nullable MediationInfo mediationInfo) {
			this.mediationInfo = mediationInfo;
			return this;
		}

		@NonNull
		public NativeAssetsConfig build() {
			// build writes the defaults back into the builder's fields, so after one build every
			// flag is set and later builds give equal configs.
			if (prefetchIcon == null) {
				prefetchIcon = false;
			}
			if (prefetchImage == null) {
				prefetchImage = false;
			}
			if (prefetchAdChoiceIcon == null) {
				prefetchAdChoiceIcon = false;
			}
			// Each build makes a new PrefetchOptions, and the Boolean fields are unboxed into its
			// primitive flags.
			return new NativeAssetsConfig(new PrefetchOptions(prefetchIcon, prefetchImage, prefetchAdChoiceIcon), mediationInfo);
		}

	}

}
