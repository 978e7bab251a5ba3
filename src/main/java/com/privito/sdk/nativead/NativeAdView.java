/*
 * Keeps references to the slot views of an ad layout and writes one ad's data into them. Slots are
 * registered through setters, either as views or as ids found among this view's current
 * descendants, so the layout must be inflated first. renderAdData then fills only the slots that
 * are set and leaves the rest alone. addedAdChoiceView carries state from one render to the next,
 * so a re-render removes the AdChoice view it added before; the old media view is instead found
 * again by id. getClickableViews reports the registered slots.
 */
package com.privito.sdk.nativead;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Printer;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privito.sdk.R;
import com.privito.sdk.mediation.NativeAdData;
import com.privito.sdk.ui.listener.UrlClickListener;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The view a {@link NativeAd} renders into. It holds the slot views (title, text, icon, cover
 * image, call to action, rating, media container, AdChoice) and fills them from the ad data.
 */
@Keep
public class NativeAdView extends RelativeLayout {

	/**
	 * Creates the view an ad is rendered into.
	 */
	public interface Builder {
		@NonNull
		NativeAdView createAdView(@NonNull Context context, @Nullable ViewGroup parent);
	}

	/**
	 * View settings that a caller hands in with the view builder; none are defined.
	 */
	public static class Attributes {
	}

	/**
	 * Id of the ad last rendered into this view.
	 */
	@Nullable
	String adId;

	@Nullable
	private ImageView iconView;
	@Nullable
	private ViewGroup mediaContainerView;
	@Nullable
	private ImageView coverImageView;
	@Nullable
	private TextView textView;
	@Nullable
	private TextView titleView;
	@Nullable
	private TextView callToActionView;
	@Nullable
	private RatingBar starRatingView;
	@Nullable
	private ViewGroup adChoiceContainerView;
	@Nullable
	private ImageView adChoiceIconView;
	@Nullable
	private TextView adAttributionView;
	/**
	 * Set only by renderAdData to the AdChoice view it added to adChoiceContainerView. The next
	 * render can then remove exactly that view and keep any children the layout itself put in the
	 * container.
	 */
	@Nullable
	private View addedAdChoiceView;

	public NativeAdView(@NonNull Context context) {
		super(context);
	}

	public NativeAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public NativeAdView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setAttributes(@NonNull Attributes attributes) {
	}

	/**
	 * Each id overload resolves the view with findViewById when it is called. An id not found
	 * among the descendants stores null and so clears the slot, and a view of another class throws
	 * ClassCastException.
	 */
	public void setIconView(@IdRes int id) {
		setIconView((ImageView) findViewById(id));
	}

	public void setIconView(@Nullable ImageView view) {
		iconView = view;
	}

	public void setMediaContainerView(@IdRes int id) {
		setMediaContainerView((ViewGroup) findViewById(id));
	}

	public void setMediaContainerView(@Nullable ViewGroup view) {
		mediaContainerView = view;
	}

	public void setCoverImageView(@Nullable ImageView view) {
		coverImageView = view;
	}

	public void setTextView(@IdRes int id) {
		setTextView((TextView) findViewById(id));
	}

	public void setTextView(@Nullable TextView view) {
		textView = view;
	}

	public void setTitleView(@IdRes int id) {
		setTitleView((TextView) findViewById(id));
	}

	public void setTitleView(@Nullable TextView view) {
		titleView = view;
	}

	public void setCallToActionView(@IdRes int id) {
		setCallToActionView((TextView) findViewById(id));
	}

	public void setCallToActionView(@Nullable TextView view) {
		callToActionView = view;
	}

	public void setStarRatingView(@IdRes int id) {
		setStarRatingView((RatingBar) findViewById(id));
	}

	public void setStarRatingView(@Nullable RatingBar view) {
		starRatingView = view;
	}

	public void setAdChoiceContainerView(@IdRes int id) {
		setAdChoiceContainerView((ViewGroup) findViewById(id));
	}

	public void setAdChoiceContainerView(@Nullable ViewGroup view) {
		adChoiceContainerView = view;
	}

	public void setAdChoiceIconView(@IdRes int id) {
		setAdChoiceIconView((ImageView) findViewById(id));
	}

	public void setAdChoiceIconView(@Nullable ImageView view) {
		adChoiceIconView = view;
	}

	public void setAdAttributionView(@IdRes int id) {
		setAdAttributionView((TextView) findViewById(id));
	}

	public void setAdAttributionView(@Nullable TextView view) {
		adAttributionView = view;
	}

	@Nullable
	public ImageView getIconView() {
		return iconView;
	}

	@Nullable
	public ViewGroup getMediaContainerView() {
		return mediaContainerView;
	}

	@Nullable
	public ImageView getCoverImageView() {
		return coverImageView;
	}

	@Nullable
	public TextView getTextView() {
		return textView;
	}

	@Nullable
	public TextView getTitleView() {
		return titleView;
	}

	@Nullable
	public TextView getCallToActionView() {
		return callToActionView;
	}

	@Nullable
	public RatingBar getStarRatingView() {
		return starRatingView;
	}

	/**
	 * Passing no media view still clears any earlier media view from the container, and the cover
	 * image's visibility then follows only its own image.
	 */
	public void renderAdData(@NonNull NativeAdData.AdData adData, @Nullable View adChoiceView) {
		renderAdData(adData, adChoiceView, null);
	}

	/**
	 * Fills the slots from the ad data; a slot whose value is missing is hidden. A media view
	 * replaces any earlier one in the media container and hides the cover image.
	 */
	public void renderAdData(@NonNull NativeAdData.AdData adData, @Nullable View adChoiceView, @Nullable View mediaView) {
		// Every registered slot is shown or hidden on each render, so a reused view never keeps a
		// slot visible from an earlier ad that this ad lacks.
		setText(titleView, adData.title);
		setText(textView, adData.text);
		setText(callToActionView, adData.callToAction);
		if (starRatingView != null) {
			if (adData.starRating != null) {
				// The value is scaled to the stars the view shows, e.g. 8 of 10 is 4 of 5 stars.
				starRatingView.setRating((float) (adData.starRating.value / adData.starRating.scale * starRatingView.getNumStars()));
			}
			// When the rating is absent the bar is hidden but keeps the rating set by an earlier
			// render.
			starRatingView.setVisibility(adData.starRating != null ? VISIBLE : GONE);
		}
		setImage(iconView, adData.icon);
		setImage(coverImageView, adData.image);

		NativeAdData.AdData.AdChoice adChoice = adData.adChoice;
		if (adChoiceIconView != null) {
			setImage(adChoiceIconView, adChoice != null ? adChoice.icon : null);
			// The listener is cleared when there is no AdChoice, so a click cannot reach an
			// earlier ad's URL.
			adChoiceIconView.setOnClickListener(adChoice != null ? new UrlClickListener(adChoice.clickUrl) : null);
		}
		if (adChoiceContainerView != null) {
			// Removing the view added last time first keeps repeated renders from stacking one
			// AdChoice view per call.
			if (addedAdChoiceView != null) {
				adChoiceContainerView.removeView(addedAdChoiceView);
				addedAdChoiceView = null;
			}
			if (adChoiceView != null) {
				// Android's addView throws IllegalStateException if adChoiceView still has another
				// parent.
				adChoiceContainerView.addView(adChoiceView);
				addedAdChoiceView = adChoiceView;
			}
			// The container stays visible if either source is present; for example, a null
			// AdChoice with a non-null adChoiceView still shows it.
			adChoiceContainerView.setVisibility(adChoice != null || adChoiceView != null ? VISIBLE : GONE);
		}

		if (mediaContainerView != null) {
			// The media layout may sit deeper than a direct child, so it is looked up by id.
			View oldMedia = mediaContainerView.findViewById(R.id.amp_core_media_view);
			if (oldMedia != null) {
				ViewParent oldParent = oldMedia.getParent();
				if (oldParent instanceof ViewGroup) {
					((ViewGroup) oldParent).removeView(oldMedia);
				}
			}
			// On the next render, only a view that is or contains the media id looked up above is
			// found and removed.
			if (mediaView != null) {
				mediaContainerView.addView(mediaView);
				if (coverImageView != null) {
					// This runs after setImage above, so in the same render the media view wins
					// over a cover image. A later render without media lets setImage show the
					// cover again.
					coverImageView.setVisibility(GONE);
				}
			}
		}
	}

	/**
	 * The views whose click counts as an ad click; the AdChoice views are left out.
	 */
	@NonNull
	public Collection<View> getClickableViews() {
		Collection<View> views = new ArrayList<>();
		// Only null slots are skipped. A slot hidden by the last render is still returned, and
		// with no slots registered the result is empty.
		for (View view : new View[]{titleView, textView, iconView, coverImageView, callToActionView, starRatingView, mediaContainerView}) {
			if (view != null) {
				views.add(view);
			}
		}
		return views;
	}

	public void dump(@NonNull Printer pw, @NonNull String prefix) {
		// Writes one line such as "NativeAdView (adId:null, shown:false, size:0x0) {1b6d3586}";
		// the hex identity hash tells apart instances that would otherwise print the same.
		pw.println(prefix + getClass().getSimpleName() + " (adId:" + adId + ", shown:" + isShown()
				+ ", size:" + getWidth() + "x" + getHeight() + ") {" + Integer.toHexString(System.identityHashCode(this)) + "}");
	}

	private static void setText(@Nullable TextView view, @Nullable String text) {
		if (view != null) {
			view.setText(text);
			// Only null hides the view; an empty string leaves it visible with no text.
			view.setVisibility(text != null ? VISIBLE : GONE);
		}
	}

	private static void setImage(@Nullable ImageView view, @Nullable NativeAdData.AdData.Image image) {
		if (view != null) {
			view.setImageDrawable(image != null ? image.drawable : null);
			// An image whose drawable is null clears the view and hides it, the same as having no
			// image.
			view.setVisibility(image != null && image.drawable != null ? VISIBLE : GONE);
		}
	}
}
