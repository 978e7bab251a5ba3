/*
 * Supplies the list-row native ad layout. BUILDER inflates the list layout resource and registers
 * the icon, text, title, call to action, rating, ad choices and attribution views by id. It
 * registers no media container or cover image, so this layout shows no large media.
 */
package com.privito.sdk.nativead;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.privito.sdk.R;

/**
 * List template based view wrapper, that offers layout options for {@link NativeAd}
 */
@Keep
public class ListNativeAdView extends NativeAdView {

	@NonNull
	public static final Builder BUILDER = new Builder() {

		@Override
		@NonNull
		public NativeAdView createAdView(@NonNull Context context, @Nullable ViewGroup parent) {
			return createDefaultView(context, parent);
		}

		@NonNull
		public ListNativeAdView createDefaultView(@NonNull Context context, @Nullable ViewGroup parent) {
			// attachToRoot is false, so parent only supplies layout parameters. The cast needs the
			// layout's root to be a ListNativeAdView.
			ListNativeAdView view = (ListNativeAdView) LayoutInflater.from(context)
					.inflate(R.layout.amp_core_native_ad_list, parent, false);
			view.setIconView(R.id.native_ad_icon);
			view.setTextView(R.id.native_ad_text);
			view.setTitleView(R.id.native_ad_title);
			view.setCallToActionView(R.id.native_ad_call_to_action);
			view.setStarRatingView(R.id.native_ad_star_rating);
			view.setAdChoiceContainerView(R.id.native_ad_choices_container);
			view.setAdChoiceIconView(R.id.native_ad_choices_icon);
			view.setAdAttributionView(R.id.native_ad_attribution);
			return view;
		}

	};

	/**
	 * These constructors are the ones LayoutInflater uses when it builds this class from the
	 * layout XML.
	 */
	public ListNativeAdView(@NonNull Context context) {
		super(context);
	}

	public ListNativeAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public ListNativeAdView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

}
