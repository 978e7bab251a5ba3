package com.privito.sdk.nativead;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.Arrays;

/**
 * Extra information for {@link NativeAd}
 */
public class MediationInfo {

	@Nullable
	private final String platform;

	@Nullable
	private final String sdkVersion;

	@Nullable
	private final String adapterVersion;

	/**
	 * Private, so instances come only from Builder.build().
	 */
	private MediationInfo(@Nullable String platform, @Nullable String sdkVersion, @Nullable String adapterVersion) {
		this.platform = platform;
		this.sdkVersion = sdkVersion;
		this.adapterVersion = adapterVersion;
	}

	/**
	 * Infos built with the same values are equal, so configs holding them match in the pool.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		MediationInfo that = (MediationInfo) o;
		return TextUtils.equals(platform, that.platform) && TextUtils.equals(sdkVersion, that.sdkVersion)
				&& TextUtils.equals(adapterVersion, that.adapterVersion);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[]{platform, sdkVersion, adapterVersion});
	}

	/**
	 * Builder for {@link MediationInfo}
	 */
	public static class Builder {
		@Nullable
		private String platform;

		@Nullable
		private String sdkVersion;

		@Nullable
		private String adapterVersion;

		/**
		 * Set mediation platform name, not required
		 *
		 * @param platform name of mediation partner
		 * @return {@link Builder} instance
		 */
		@NonNull
		public Builder setPlatform(@NonNull String platform) {
			this.platform = platform;
			return this;
		}

		/**
		 * Set sdk version, that used by mediation partner, not required
		 *
		 * @param sdkVersion sdk version
		 * @return {@link Builder} instance
		 */
		@NonNull
		public Builder setSdkVersion(@NonNull String sdkVersion) {
			this.sdkVersion = sdkVersion;
			return this;
		}

		/**
		 * Set adapter version, that used by mediation partner, not required
		 *
		 * @param adapterVersion adapter version
		 * @return {@link Builder} instance
		 */
		@NonNull
		public Builder setAdapterVersion(@NonNull String adapterVersion) {
			this.adapterVersion = adapterVersion;
			return this;
		}

		/**
		 * Create {@link MediationInfo} instance
		 */
		@NonNull
		public MediationInfo build() {
			// Fields that were never set stay null. Calling build more than once gives separate
			// instances with the same values.
			return new MediationInfo(platform, sdkVersion, adapterVersion);
		}
	}

}
