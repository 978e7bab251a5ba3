/*
 * Supplies the feed-style native ad layout. BUILDER inflates the feed layout resource and
 * registers every asset view by its resource id. The cover image is looked up and set directly, so
 * that it keeps its drawable's aspect ratio.
 */
package com.privito.sdk.nativead;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.privito.sdk.R;

/**
 * Feed template based view wrapper, that offers layout options for {@link NativeAd}
 */
@Keep
public class FeedNativeAdView extends NativeAdView {

	@NonNull
	public static final Builder BUILDER = new Builder() {

		@Override
		@NonNull
		public NativeAdView createAdView(@NonNull Context context, @Nullable ViewGroup parent) {
			return createDefaultView(context, parent);
		}

		@NonNull
		public FeedNativeAdView createDefaultView(@NonNull Context context, @Nullable ViewGroup parent) {
			// attachToRoot is false, so parent only supplies layout parameters and the view is not
			// added to it. The cast needs the layout's root to be a FeedNativeAdView.
			FeedNativeAdView view = (FeedNativeAdView) LayoutInflater.from(context)
					.inflate(R.layout.amp_core_native_ad_feed, parent, false);
			view.setIconView(R.id.native_ad_icon);
			view.setMediaContainerView(R.id.native_ad_media_container);
			view.setTextView(R.id.native_ad_text);
			view.setTitleView(R.id.native_ad_title);
			view.setCallToActionView(R.id.native_ad_call_to_action);
			view.setStarRatingView(R.id.native_ad_star_rating);
			view.setAdChoiceContainerView(R.id.native_ad_choices_container);
			view.setAdChoiceIconView(R.id.native_ad_choices_icon);
			view.setAdAttributionView(R.id.native_ad_attribution);
			// Fetched directly instead of through the id setter so adjustViewBounds can be set
			// first; true lets the ImageView resize its bounds to the image's aspect ratio.
			ImageView coverImageView = (ImageView) view.findViewById(R.id.native_ad_image);
			coverImageView.setAdjustViewBounds(true);
			view.setCoverImageView(coverImageView);
			return view;
		}

	};

	/**
	 * These constructors are the ones LayoutInflater uses when it builds this class from the
	 * layout XML.
	 */
	public FeedNativeAdView(@NonNull Context context) {
		super(context);
	}

	public FeedNativeAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public FeedNativeAdView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

}
