package com.privito.sdk.nativead;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.view.ViewGroup;

/**
 * Configuration for {@link NativeAd}
 */
public class NativeAdConfig {

	@Nullable
	final NativeAdView adView;

	private NativeAdConfig(@Nullable NativeAdView adView) {
		this.adView = adView;
	}

	/**
	 * A Builder that hands back the same view on every call and ignores the context and parent.
	 */
	private static class FixedViewBuilder implements NativeAdView.Builder {

		@NonNull
		private final NativeAdView adView;

		FixedViewBuilder(@NonNull NativeAdView adView) {
			this.adView = adView;
		}

		@Override
		@NonNull
		public NativeAdView createAdView(@NonNull Context context, @Nullable ViewGroup parent) {
			return adView;
		}

	}

	/**
	 * Builder for {@link NativeAdConfig}
	 */
	public static class Builder {

		@Nullable
		@VisibleForTesting
		NativeAdView.Attributes attributes;

		@Nullable
		private NativeAdView adView;

		@Nullable
		private NativeAdView.Builder adViewBuilder;

		/**
		 * Set custom {@link NativeAdView} instance to {@link NativeAd}
		 *
		 * @param adView {@link NativeAdView} instance
		 * @return builder instance
		 */
		@NonNull
		public Builder setAdView(@NonNull NativeAdView adView) {
			// Only the builder is replaced. A view given here is used only when build runs, and a
			// later setAdViewBuilder call overrides it.
			this.adViewBuilder = new FixedViewBuilder(adView);
			return this;
		}

		@NonNull
		public Builder setAdViewBuilder(@NonNull NativeAdView.Builder builder) {
			this.adViewBuilder = builder;
			return this;
		}

		/**
		 * Set properties for ad view
		 *
		 * @param attributes properties for current ad. Can be {@code null}, in this case it is ignored
		 * @return builder instance
		 */
		@NonNull
		public Builder setAdViewAttributes(@Nullable NativeAdView.Attributes attributes) {
			if (attributes != null) {
				this.attributes = attributes;
			}
			return this;
		}

		/**
		 * Creates the view with a null parent. Attributes are applied only if both a view and
		 * attributes exist. With no builder set, the config has a null adView.
		 */
		@NonNull
		NativeAdConfig build(@NonNull Context context) {
			if (adViewBuilder != null) {
				adView = adViewBuilder.createAdView(context, null);
			}
			if (adView != null && attributes != null) {
				adView.setAttributes(attributes);
			}
			return new NativeAdConfig(adView);
		}

	}

}
