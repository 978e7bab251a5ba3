/*
 * Supplies a square grid-cell native ad view. BUILDER inflates the grid layout and registers only
 * the media container, title, call to action, ad choices and attribution, plus the cover image;
 * there is no icon, text or rating. With a parent, the cell is sized to half of the parent's
 * smaller measured side, never below MIN_CELL_SIZE_IN_DP. At measure time onMeasure forces an
 * exact square from the larger spec size and measures every child, and any nested NativeVastView,
 * with that same spec.
 */
package com.privito.sdk.nativead;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.privito.sdk.R;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.vast.widget.NativeVastView;

/**
 * Grid template based view wrapper, that offers layout options for {@link NativeAd}
 */
@Keep
public class GridNativeAdView extends NativeAdView {

	/**
	 * Converted to pixels with the display density; at density 2.0 this is 320 px.
	 */
	public static final int MIN_CELL_SIZE_IN_DP = 160;

	@NonNull
	public static final Builder BUILDER = new Builder() {

		@Override
		@NonNull
		public NativeAdView createAdView(@NonNull Context context, @Nullable ViewGroup parent) {
			return createDefaultView(context, parent);
		}

		@NonNull
		public GridNativeAdView createDefaultView(@NonNull Context context, @Nullable ViewGroup parent) {
			GridNativeAdView view = (GridNativeAdView) LayoutInflater.from(context)
					.inflate(R.layout.amp_core_native_ad_grid, parent, false);
			view.setMediaContainerView(R.id.native_ad_media_container);
			view.setTitleView(R.id.native_ad_title);
			view.setCallToActionView(R.id.native_ad_call_to_action);
			view.setAdChoiceContainerView(R.id.native_ad_choices_container);
			view.setAdChoiceIconView(R.id.native_ad_choices_icon);
			view.setAdAttributionView(R.id.native_ad_attribution);
			ImageView coverImageView = (ImageView) view.findViewById(R.id.native_ad_image);
			// false keeps the image filling the square cell instead of shrinking its bounds to the
			// drawable's aspect ratio.
			coverImageView.setAdjustViewBounds(false);
			view.setCoverImageView(coverImageView);

			// Without a parent, no layout params are set here and the inflated ones remain.
			if (parent != null) {
				DisplayMetrics metrics = parent.getResources().getDisplayMetrics();
				float displayDensity = metrics.density;
				// Example: a parent measured 1080x1920 gives 540; at density 3.0 minSize is 480,
				// so 540 stays. An unmeasured parent (0x0) gives 0 and falls to minSize with the
				// warning.
				int size = Math.min(parent.getMeasuredWidth(), parent.getMeasuredHeight()) / 2;
				int minSize = (int) (MIN_CELL_SIZE_IN_DP * displayDensity);
				if (size < minSize) {
					size = minSize;
					Logger.warn("Your grid cell is too small for this template. Size will be set to minimal appropriate.");
				}
				// RelativeLayout.LayoutParams are used whatever the parent's type is.
				ViewGroup.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);
				view.setLayoutParams(layoutParams);
			}
			return view;
		}

	};

	public GridNativeAdView(@NonNull Context context) {
		super(context);
	}

	public GridNativeAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public GridNativeAdView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Example: specs of 400 wide and 300 high give a 400x400 square. The layout params must
	 * already exist, since they are overwritten with that size.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);
		int specHeightSize = MeasureSpec.getSize(heightMeasureSpec);
		int size = Math.max(specHeightSize, specWidthSize);
		// Both spec sizes are 0, for example with an unspecified 0 size, so normal measuring
		// applies.
		if (size > 0) {
			getLayoutParams().height = size;
			getLayoutParams().width = size;
			setMeasuredDimension(size, size);
			int squareSpecMeasure = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
			measureChildrenWithSpec(squareSpecMeasure);
			// The superclass gets the same exact square spec, so its pass agrees with the
			// dimension set above.
			super.onMeasure(squareSpecMeasure, squareSpecMeasure);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Direct children get the square spec. The video view may sit deeper inside the media
	 * container, so it is found by id and measured separately.
	 */
	private void measureChildrenWithSpec(int spec) {
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			child.measure(spec, spec);
		}
		ViewGroup mediaView = getMediaContainerView();
		if (mediaView != null) {
			NativeVastView vastView = (NativeVastView) mediaView.findViewById(R.id.amp_vast_native_view);
			if (vastView != null) {
				vastView.measure(spec, spec);
			}
		}
	}
}
