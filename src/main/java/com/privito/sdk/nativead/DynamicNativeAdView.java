/*
 * Builds a native ad view at runtime from a ViewTemplate rather than from a fixed layout resource.
 * BUILDER makes an empty instance that keeps the parent it was given, and inflate() then asks the
 * template for a view. The children of that view are moved into this one, and the asset views held
 * by the template root's TemplateViews tag are registered. If the template returns anything other
 * than a NativeAdView, or the root's tag is not a TemplateViews, inflate only logs an error.
 */
package com.privito.sdk.nativead;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.privito.sdk.banner.ViewTemplate;
import com.privito.sdk.common.TemplateViewId;
import com.privito.sdk.logger.Logger;

/**
 * Dynamic template based view wrapper, that offers layout options for {@link NativeAd}
 */
@Keep
public class DynamicNativeAdView extends NativeAdView {

	@SuppressWarnings({"WeakerAccess", "unused"}) // Public API
	@NonNull
	public static final Builder BUILDER = new Builder() {

		// Returns an empty view with no children or asset views; inflate must run before it shows
		// anything.
		@Override
		@NonNull
		public NativeAdView createAdView(@NonNull Context context, @Nullable ViewGroup parent) {
			return new DynamicNativeAdView(context, parent);
		}

	};

	/**
	 * Passed only to template.createView as its parent; it stays null for instances made by the
	 * other constructors.
	 */
	@Nullable
	private ViewGroup parent;

	public DynamicNativeAdView(@NonNull Context context) {
		super(context);
	}

	public DynamicNativeAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public DynamicNativeAdView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public DynamicNativeAdView(@NonNull Context context, @Nullable ViewGroup parent) {
		super(context);
		this.parent = parent;
	}

	/**
	 * Any failure leaves this view unchanged, so callers see no exception, only a logged error.
	 */
	public void inflate(@NonNull Context context, @NonNull ViewTemplate template) {
		View templateView = template.createView(context, parent, TemplateViews.class);
		// A null result also fails this instanceof test and takes the error path.
		if (!(templateView instanceof NativeAdView)) {
			Logger.error("Fail to create DynamicNativeView");
			return;
		}
		// The TemplateViews class is handed to createView above and read back here from the root's
		// tag, which is where the found asset views travel.
		Object tag = templateView.getTag();
		if (tag instanceof TemplateViews) {
			NativeAdView view = (NativeAdView) templateView;
			// Taken from the template root before its children move, so this view uses the size
			// the template chose for its root.
			setLayoutParams(view.getLayoutParams());
			// Children shift left after each removal, so the first one is taken until none is left.
			while (view.getChildCount() > 0) {
				View child = view.getChildAt(0);
				view.removeView(child);
				addView(child);
			}
			// Any field may be null when the template has no view with that id; each one goes to
			// its setter as it is.
			TemplateViews templateViews = (TemplateViews) tag;
			setIconView(templateViews.iconView);
			setMediaContainerView(templateViews.mediaContainerView);
			setCoverImageView(templateViews.coverImageView);
			setTextView(templateViews.textView);
			setTitleView(templateViews.titleView);
			setCallToActionView(templateViews.callToActionView);
			setStarRatingView(templateViews.starRatingView);
			setAdChoiceContainerView(templateViews.adChoiceContainerView);
			setAdChoiceIconView(templateViews.adChoiceIconView);
			setAdAttributionView(templateViews.attributionView);
		} else {
			Logger.error("Fail to create DynamicNativeView");
		}
	}

	/**
	 * Each field's TemplateViewId gives the template view id that the field holds after createView
	 * returns this class as the root's tag.
	 */
	private static class TemplateViews {
		@Nullable
		@TemplateViewId(id = "native_ad_icon")
		public ImageView iconView;
		@Nullable
		@TemplateViewId(id = "native_ad_media_container")
		public ViewGroup mediaContainerView;
		@Nullable
		@TemplateViewId(id = "native_ad_image")
		public ImageView coverImageView;
		@Nullable
		@TemplateViewId(id = "native_ad_text")
		public TextView textView;
		@Nullable
		@TemplateViewId(id = "native_ad_title")
		public TextView titleView;
		@Nullable
		@TemplateViewId(id = "native_ad_call_to_action")
		public TextView callToActionView;
		@Nullable
		@TemplateViewId(id = "native_ad_star_rating")
		public RatingBar starRatingView;
		@Nullable
		@TemplateViewId(id = "native_ad_choices_container")
		public ViewGroup adChoiceContainerView;
		@Nullable
		@TemplateViewId(id = "native_ad_choices_icon")
		public ImageView adChoiceIconView;
		@Nullable
		@TemplateViewId(id = "native_ad_attribution")
		public TextView attributionView;

		public TemplateViews() {
		}
	}

}
