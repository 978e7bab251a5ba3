/*
 * Holds the text, images, video tag, rating, ad-choice badge and click target of a native ad, and
 * exposes them through the NativeAssets getters. Every part is an immutable value whose fields are
 * all final, paired with a mutable builder; builders can start empty, from a JSON object or string
 * map, or from an existing value through newBuilder(), and they nest the same way the values do.
 * Each build() returns null when its part lacks the data it needs, so a missing or empty part
 * surfaces as a null getter, never as a half-filled object. Setter callbacks let callers edit a
 * nested builder in place, and the outer builder creates that nested builder on first use.
 */
package com.privito.sdk.mediation;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.privito.sdk.logger.Logger;
import com.privito.sdk.nativead.model.NativeAssets;
import com.privito.sdk.vast.domain.VastMediaModel;
import com.privito.sdk.vast.domain.VastModel;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native Ad Data
 */
public class NativeAdData implements NativeAssets {

    /**
     * Always present; its build() never returns null, so an ad with no readable fields still has
     * an AdData whose fields are all null.
     */
    @NonNull
    public final AdData adData;
    /**
     * Null when neither a direct nor a fallback URL was provided, because ClickUrl.Builder.build()
     * returns null in that case.
     */
    @Nullable
    public final ClickUrl clickUrl;

    /**
     * Protected so that outside code goes through Builder, whose build() enforces the non-null
     * adData rule.
     */
    protected NativeAdData(@NonNull final AdData adData, @Nullable final ClickUrl clickUrl) {
        this.adData = adData;
        this.clickUrl = clickUrl;
    }

    /**
     * Returns a builder seeded with this ad's parts turned back into builders, so the copy can be
     * edited and rebuilt while this instance stays unchanged.
     */
    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Does nothing when there is no click URL; otherwise it tries the direct URL first and then
     * the fallback.
     */
    public void openDestinationUrl(@NonNull final Context context) {
        if (clickUrl != null) {
            clickUrl.openUrl(context);
        }
    }


    @Override
    @Nullable
    public String getTitle() {
        return adData.title;
    }

    @Nullable
    @Override
    public String getText() {
        return adData.text;
    }

    @Override
    @Nullable
    public String getCallToAction() {
        return adData.callToAction;
    }

    @Nullable
    @Override
    public com.privito.sdk.nativead.model.Rating getRating() {
        return adData.starRating;
    }

    @Nullable
    @Override
    public com.privito.sdk.nativead.model.AdChoice getAdChoice() {
        return adData.adChoice;
    }

    @Nullable
    @Override
    public com.privito.sdk.nativead.model.Image getImage() {
        return adData.image;
    }

    @Nullable
    @Override
    public com.privito.sdk.nativead.model.Image getIcon() {
        return adData.icon;
    }

    /**
     * Returns the same object held in the clickUrl field, which implements the public ClickUrl
     * model type.
     */
    @Nullable
    @Override
    public com.privito.sdk.nativead.model.ClickUrl getClickUrl() {
        return clickUrl;
    }

    @Nullable
    @Override
    public com.privito.sdk.nativead.model.VastTag getVastTag() {
        return adData.vastTag;
    }


    /**
     * Callback for editing a nested builder: it receives the current builder and returns the
     * builder to keep, which may be the same instance or a replacement.
     */
    public interface Setter<T> {
        T set(@NonNull T builder);
    }

    /**
     * Pairs a direct destination URL with a fallback URL and opens them in that order with a VIEW
     * intent.
     */
    public static class ClickUrl implements com.privito.sdk.nativead.model.ClickUrl {

        /**
         * FLAG_ACTIVITY_NEW_TASK is required by Android when startActivity is called from a
         * Context that is not an Activity, such as an application context.
         */
        @NonNull
        private static Intent buildViewIntent(@NonNull final String url) {
            return new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse(url))
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        /**
         * Returns true only when the URL is non-empty and an activity accepted the intent; a null
         * or empty URL returns false without building an intent.
         */
        static boolean tryOpen(@NonNull final Context context, @Nullable final String url) {
            boolean response = false;
            if (!TextUtils.isEmpty(url)) {
                final Intent intent = buildViewIntent(url);
                try {
                    // Only ActivityNotFoundException is caught here, so the method logs the intent
                    // URI and then returns false, letting openUrl move on to the fallback.
                    context.startActivity(intent);
                    response = true;
                } catch (final ActivityNotFoundException exception) {
                    Logger.error("Cannot open " + intent.toUri(0));
                }
            }
            return response;
        }

        /**
         * Either URL may be null, but build() never creates an instance where both are empty.
         */
        @Nullable
        private final String directUrl;
        @Nullable
        private final String fallbackUrl;

        @VisibleForTesting
        ClickUrl(@Nullable final String directUrl, @Nullable final String fallbackUrl) {
            this.directUrl = directUrl;
            this.fallbackUrl = fallbackUrl;
        }

        @Nullable
        @Override
        public String getDestinationUrl() {
            return directUrl;
        }

        @Nullable
        @Override
        public String getFallbackUrl() {
            return fallbackUrl;
        }

        /**
         * Example: with a direct URL that no installed app can handle and a fallback web URL, the
         * first tryOpen logs and returns false, so the fallback is started; if the direct URL
         * opens, the fallback is never tried.
         */
        void openUrl(@NonNull final Context context) {
            if (!tryOpen(context, directUrl)) {
                tryOpen(context, fallbackUrl);
            }
        }

        @NonNull
        public Builder newBuilder() {
            return new Builder(this);
        }

        /**
         * Its fields are final, so a builder only carries the URLs given at construction and has
         * no setters.
         */
        public static class Builder {

            @Nullable
            private final String directUrl;
            @Nullable
            private final String fallbackUrl;

            public Builder(@NonNull final ClickUrl origin) {
                this.directUrl = origin.directUrl;
                this.fallbackUrl = origin.fallbackUrl;
            }

            /**
             * Reads the "direct" and "fallback" keys; optString with a null fallback returns null
             * when a key is absent.
             */
            public Builder(@NonNull final JSONObject json) {
                this.directUrl = json.optString("direct", null);
                this.fallbackUrl = json.optString("fallback", null);
            }

            /**
             * Returns null when both URLs are null or empty; one usable URL is enough to create a
             * ClickUrl.
             */
            @Nullable
            public ClickUrl build() {
                return TextUtils.isEmpty(directUrl) && TextUtils.isEmpty(fallbackUrl) ? null :
                        new ClickUrl(directUrl, fallbackUrl);
            }
        }

    }

    /**
     * Plain holder of the ad's content; each field is null when its builder was absent or its
     * build() returned null.
     */
    public static class AdData {

        @Nullable
        public final Image image;
        @Nullable
        public final Image icon;
        @Nullable
        public final VastTag vastTag;
        @Nullable
        public final String text;
        @Nullable
        public final String title;
        @Nullable
        public final String callToAction;
        @Nullable
        public final Rating starRating;
        @Nullable
        public final AdChoice adChoice;

        /**
         * Private so that instances only come from AdData.Builder.build(), which turns each nested
         * builder into its value.
         */
        private AdData(@Nullable final Image image,
                       @Nullable final Image icon,
                       @Nullable final VastTag vastTag,
                       @Nullable final String text,
                       @Nullable final String title,
                       @Nullable final String callToAction,
                       @Nullable final Rating starRating,
                       @Nullable final AdChoice adChoice) {
            this.image = image;
            this.icon = icon;
            this.vastTag = vastTag;
            this.text = text;
            this.title = title;
            this.callToAction = callToAction;
            this.starRating = starRating;
            this.adChoice = adChoice;
        }

        /**
         * Follows vastTag, then its parsed VAST model, then that model's media model, returning
         * null as soon as any link is missing.
         */
        @Nullable
        public VastMediaModel getMediaModel() {
            final VastModel vastModel = getVastModel();
            return vastModel != null ? vastModel.mediaModel : null;
        }

        /**
         * Returns the parsed model held by the VAST tag, or null when there is no tag or the tag
         * only carries XML.
         */
        @Deprecated
        @Nullable
        public VastModel getVastModel() {
            return vastTag != null ? vastTag.vast : null;
        }

        @NonNull
        public Builder newBuilder() {
            return new Builder(this);
        }

        /**
         * An image given by a URL, a Drawable, or both, with an optional pixel size.
         */
        public static class Image implements com.privito.sdk.nativead.model.Image {

            @Nullable
            public final String url;
            @Nullable
            public final Drawable drawable;
            /**
             * Null when the builder was given no size or only one of the two dimensions.
             */
            @Nullable
            public final SizePixels sizePixels;

            private Image(@Nullable final String url,
                          @Nullable final Drawable drawable,
                          @Nullable final SizePixels sizePixels) {
                this.url = url;
                this.drawable = drawable;
                this.sizePixels = sizePixels;
            }

            @NonNull
            public Builder newBuilder() {
                return new Builder(this);
            }

            @Override
            @Nullable
            public String getUrl() {
                return url;
            }

            @Override
            @Nullable
            public Drawable getDrawable() {
                return drawable;
            }

            /**
             * Returns -1 when the size is unknown, so callers can tell a missing width from a real
             * one; getHeight follows the same rule.
             */
            @Override
            public int getWidth() {
                return sizePixels != null ? sizePixels.width : -1;
            }

            @Override
            public int getHeight() {
                return sizePixels != null ? sizePixels.height : -1;
            }

            /**
             * Collects image fields; the size is kept as a builder and only turned into a
             * SizePixels at build time.
             */
            public static class Builder {

                @Nullable
                private String url;
                @Nullable
                private Drawable drawable;
                @Nullable
                private SizePixels.Builder sizePixelsBuilder;

                public Builder() {
                }

                /**
                 * The Drawable is carried over by reference, while the size is turned back into
                 * its own builder.
                 */
                public Builder(@NonNull final Image origin) {
                    this.url = origin.url;
                    this.drawable = origin.drawable;
                    if (origin.sizePixels != null) {
                        this.sizePixelsBuilder = origin.sizePixels.newBuilder();
                    }
                }

                @NonNull
                public Builder setUrl(@Nullable final String url) {
                    this.url = url;
                    return this;
                }

                @NonNull
                public Builder setDrawable(@Nullable final Drawable drawable) {
                    this.drawable = drawable;
                    return this;
                }

                @NonNull
                public Builder setSizePixels(@Nullable final SizePixels.Builder sizePixels) {
                    sizePixelsBuilder = sizePixels;
                    return this;
                }

                /**
                 * Returns null when there is neither a Drawable nor a non-empty URL; a size alone
                 * is not enough to make an image.
                 */
                @Nullable
                public Image build() {
                    return drawable == null && TextUtils.isEmpty(url) ? null :
                            new Image(url, drawable, sizePixelsBuilder != null ? sizePixelsBuilder.build() : null);
                }

            }

            /**
             * Width and height in pixels, both always set because the builder refuses to build
             * with either one missing.
             */
            public static final class SizePixels {

                public final int width;
                public final int height;

                SizePixels(final int width, final int height) {
                    this.width = width;
                    this.height = height;
                }

                /**
                 * Width divided by height as a float, e.g. 1200 by 628 gives about 1.91; a zero
                 * height returns 1 instead of dividing by zero.
                 */
                public float getAspectRatio() {
                    return height != 0 ? 1.0f * width / height : 1;
                }

                @NonNull
                public Builder newBuilder() {
                    return new Builder(this);
                }

                /**
                 * Uses boxed Integers so that an unset dimension stays null and can be told apart
                 * from 0.
                 */
                public static class Builder {

                    @Nullable
                    private Integer width;
                    @Nullable
                    private Integer height;

                    public Builder() {
                    }

                    /**
                     * Private, so a filled builder only comes from SizePixels.newBuilder().
                     */
                    private Builder(@NonNull final SizePixels origin) {
                        this.width = origin.width;
                        this.height = origin.height;
                    }

                    @NonNull
                    public Builder setWidth(@Nullable final Integer width) {
                        this.width = width;
                        return this;
                    }

                    @NonNull
                    public Builder setHeight(@Nullable final Integer height) {
                        this.height = height;
                        return this;
                    }

                    /**
                     * Returns null unless both dimensions are set; a width of 0 still counts as
                     * set.
                     */
                    @Nullable
                    public SizePixels build() {
                        return width == null || height == null ? null :
                                new SizePixels(width, height);
                    }

                }

            }

        }

        /**
         * A VAST tag that may carry raw XML, a parsed VAST model, or both.
         */
        public static class VastTag implements com.privito.sdk.nativead.model.VastTag {

            @Nullable
            public final String xml;
            @Nullable
            public final VastModel vast;

            private VastTag(@Nullable final String xml, @Nullable final VastModel vast) {
                this.xml = xml;
                this.vast = vast;
            }

            @NonNull
            public Builder newBuilder() {
                return new Builder(this);
            }

            @Nullable
            @Override
            public String getXml() {
                return xml;
            }

            /**
             * Keeps the VAST model as a builder so it can be edited through setVast(Setter) before
             * build().
             */
            public static class Builder {

                @Nullable
                private String xml;
                @Nullable
                private VastModel.Builder vastBuilder;

                public Builder() {
                }

                /**
                 * The parsed model is turned back into a builder, or left null when the origin has
                 * none.
                 */
                public Builder(@NonNull final VastTag origin) {
                    this.xml = origin.xml;
                    this.vastBuilder = origin.vast == null ? null : origin.vast.newBuilder();
                }

                @NonNull
                public Builder setXml(@Nullable final String xml) {
                    this.xml = xml;
                    return this;
                }

                /**
                 * Passing null clears any VAST model set earlier, including one started through
                 * the Setter overload.
                 */
                @NonNull
                public Builder setVast(@Nullable final VastModel vast) {
                    vastBuilder = vast == null ? null : vast.newBuilder();
                    return this;
                }

                /**
                 * Creates an empty model builder on first use, then keeps whatever builder the
                 * setter returns.
                 */
                @NonNull
                public Builder setVast(@NonNull final Setter<VastModel.Builder> vast) {
                    if (vastBuilder == null) {
                        vastBuilder = new VastModel.Builder();
                    }
                    vastBuilder = vast.set(vastBuilder);
                    return this;
                }

                /**
                 * Returns null when there is no model builder and the XML is null or empty;
                 * otherwise the tag holds the XML as given and the built model, or null for either
                 * one.
                 */
                @Nullable
                public VastTag build() {
                    return vastBuilder != null || !TextUtils.isEmpty(xml) ?
                            new VastTag(xml, vastBuilder == null ? null : vastBuilder.build()) : null;
                }

            }

        }

        /**
         * A star rating given as a value and the scale it is out of.
         */
        public static class Rating implements com.privito.sdk.nativead.model.Rating {

            public final double value;
            public final double scale;

            private Rating(final double starValue, final double maxStarValue) {
                this.value = starValue;
                this.scale = maxStarValue;
            }

            public Builder newBuilder() {
                return new Builder(this);
            }

            @Override
            public double getScale() {
                return scale;
            }

            @Override
            public double getValue() {
                return value;
            }

            /**
             * Uses boxed Doubles so an unset value or scale stays null until build() decides what
             * to do.
             */
            public static class Builder {

                @Nullable
                private Double value;
                @Nullable
                private Double scale;

                private Builder(@NonNull final Rating origin) {
                    this.value = origin.value;
                    this.scale = origin.scale;
                }

                public Builder() {
                }

                @NonNull
                public Builder setValue(@Nullable final Double starValue) {
                    this.value = starValue;
                    return this;
                }

                @NonNull
                public Builder setScale(@Nullable final Double maxStarValue) {
                    this.scale = maxStarValue;
                    return this;
                }

                /**
                 * Returns null when no value was set; a missing scale defaults to 5.0, so a value
                 * of 4.5 alone builds a rating of 4.5 out of 5.0.
                 */
                @Nullable
                public Rating build() {
                    Rating response = null;
                    if (value != null) {
                        // The default is written back into the builder, so later builds from the
                        // same builder also use 5.0.
                        if (scale == null) {
                            scale = 5.0;
                        }
                        response = new Rating(value, scale);
                    }
                    return response;
                }

            }

        }

        /**
         * The ad-choice badge: an icon image, an optional caption, and the URL the badge opens.
         */
        public static class AdChoice implements com.privito.sdk.nativead.model.AdChoice {

            @NonNull
            public final Image icon;
            @Nullable
            public final String iconCaption;
            @NonNull
            public final String clickUrl;

            private AdChoice(@NonNull final Image icon, @Nullable final String iconCaption, @NonNull final String clickUrl) {
                this.icon = icon;
                this.iconCaption = iconCaption;
                this.clickUrl = clickUrl;
            }

            @NonNull
            public Builder newBuilder() {
                return new Builder(this);
            }

            @NonNull
            @Override
            public com.privito.sdk.nativead.model.Image getIcon() {
                return icon;
            }

            @Nullable
            @Override
            public String getIconCaption() {
                return iconCaption;
            }

            @NonNull
            @Override
            public String getClickUrl() {
                return clickUrl;
            }

            /**
             * Holds the icon as an Image.Builder so its URL or Drawable can still be edited before
             * build().
             */
            public static class Builder {

                @Nullable
                private Image.Builder iconBuilder;
                @Nullable
                private String iconCaption;
                @Nullable
                private String clickUrl;

                public Builder() {
                }

                /**
                 * The origin's icon can be read without a null check because
                 * AdChoice.Builder.build() never creates an instance without one.
                 */
                public Builder(@NonNull final AdChoice origin) {
                    this.iconBuilder = origin.icon.newBuilder();
                    this.iconCaption = origin.iconCaption;
                    this.clickUrl = origin.clickUrl;
                }

                /**
                 * Reads the "icon", "iconCaption" and "clickUrl" keys; the icon builder is only
                 * created when an "icon" key is present.
                 */
                public Builder(@NonNull final JSONObject json) {
                    if (json.optString("icon", null) != null) {
                        this.iconBuilder = new Image.Builder().setUrl(json.optString("icon", null));
                    }
                    this.iconCaption = json.optString("iconCaption", null);
                    this.clickUrl = json.optString("clickUrl", null);
                }

                @NonNull
                public Builder setIcon(@NonNull final Setter<Image.Builder> iconBuilder) {
                    if (this.iconBuilder == null) {
                        this.iconBuilder = new Image.Builder();
                    }
                    this.iconBuilder = iconBuilder.set(this.iconBuilder);
                    return this;
                }

                @NonNull
                public Builder setIconCaption(@Nullable final String iconCaption) {
                    this.iconCaption = iconCaption;
                    return this;
                }

                @NonNull
                public Builder setClickUrl(@Nullable final String clickUrl) {
                    this.clickUrl = clickUrl;
                    return this;
                }

                /**
                 * Returns null unless the icon builds into an image and the click URL is
                 * non-empty, e.g. a badge with an icon but no click URL is dropped and
                 * AdData.adChoice stays null.
                 */
                @Nullable
                public AdChoice build() {
                    final Image image = iconBuilder == null ? null : iconBuilder.build();
                    return image == null || TextUtils.isEmpty(clickUrl) ? null :
                            new AdChoice(image, iconCaption, clickUrl);
                }


            }

        }

        /**
         * Collects every AdData field; nested parts stay as builders until build() turns each one
         * into its value or null.
         */
        public static class Builder {

            @Nullable
            private Image.Builder imageBuilder;
            @Nullable
            private Image.Builder iconBuilder;
            @Nullable
            private VastTag.Builder vastTagBuilder;
            @Nullable
            private String text;
            @Nullable
            private String title;
            @Nullable
            private String callToAction;
            @Nullable
            private Rating.Builder ratingBuilder;
            @Nullable
            private AdChoice.Builder adChoiceBuilder;

            public Builder() {
            }

            /**
             * Each non-null part of the origin is turned back into its builder, and each null part
             * leaves its builder null, so an absent part stays absent on rebuild.
             */
            public Builder(@NonNull final AdData origin) {
                this.imageBuilder = origin.image == null ? null : origin.image.newBuilder();
                this.iconBuilder = origin.icon == null ? null : origin.icon.newBuilder();
                this.vastTagBuilder = origin.vastTag == null ? null : origin.vastTag.newBuilder();
                this.text = origin.text;
                this.title = origin.title;
                this.callToAction = origin.callToAction;
                this.ratingBuilder = origin.starRating == null ? null : origin.starRating.newBuilder();
                this.adChoiceBuilder = origin.adChoice == null ? null : origin.adChoice.newBuilder();
            }

            /**
             * Reads the keys "image", "icon", "vasttag", "text", "title", "callToActionTitle" and
             * "starRating"; the ad choice is not read here and is added by NativeAdData.Builder
             * from its own "adChoice" key.
             */
            public Builder(@NonNull final JSONObject json) {
                if (json.optString("image", null) != null) {
                    this.imageBuilder = new Image.Builder().setUrl(json.optString("image", null));
                }
                if (json.optString("icon", null) != null) {
                    this.iconBuilder = new Image.Builder().setUrl(json.optString("icon", null));
                }
                if (json.optString("vasttag", null) != null) {
                    this.vastTagBuilder = new VastTag.Builder().setXml(json.optString("vasttag", null));
                }
                this.text = json.optString("text", null);
                this.title = json.optString("title", null);
                this.callToAction = json.optString("callToActionTitle", null);
                // optDouble returns the given -1 when the key is absent or not a number, so a
                // rating of exactly -1 is treated the same as no rating; a value such as 4.5
                // creates a rating builder with no scale, which later defaults to 5.0.
                if (json.optDouble("starRating", -1) != -1) {
                    this.ratingBuilder = new Rating.Builder().setValue(json.optDouble("starRating"));
                }
            }

            /**
             * Creates an empty image builder on first use and keeps the builder the setter
             * returns; setIcon, setVastTag and setStarRating below follow the same rule.
             */
            @NonNull
            public Builder setImage(@NonNull final Setter<Image.Builder> image) {
                if (imageBuilder == null) {
                    imageBuilder = new Image.Builder();
                }
                imageBuilder = image.set(imageBuilder);
                return this;
            }

            @NonNull
            public Builder setIcon(@NonNull final Setter<Image.Builder> icon) {
                if (iconBuilder == null) {
                    iconBuilder = new Image.Builder();
                }
                iconBuilder = icon.set(iconBuilder);
                return this;
            }

            @NonNull
            public Builder setVastTag(@NonNull final Setter<VastTag.Builder> vastTag) {
                if (vastTagBuilder == null) {
                    vastTagBuilder = new VastTag.Builder();
                }
                vastTagBuilder = vastTag.set(vastTagBuilder);
                return this;
            }

            @NonNull
            public Builder setText(@Nullable final String text) {
                this.text = text;
                return this;
            }

            @NonNull
            public Builder setTitle(@Nullable final String title) {
                this.title = title;
                return this;
            }

            @NonNull
            public Builder setCallToAction(@Nullable final String callToAction) {
                this.callToAction = callToAction;
                return this;
            }

            @NonNull
            public Builder setStarRating(@NonNull final Setter<Rating.Builder> starRating) {
                if (ratingBuilder == null) {
                    ratingBuilder = new Rating.Builder();
                }
                ratingBuilder = starRating.set(ratingBuilder);
                return this;
            }

            /**
             * Replaces the ad-choice builder outright; passing null removes any ad choice set
             * earlier.
             */
            @NonNull
            public Builder setAdChoice(@Nullable final AdChoice.Builder adChoice) {
                this.adChoiceBuilder = adChoice;
                return this;
            }

            /**
             * Creates an empty ad-choice builder on first use; the badge still only appears if
             * build() finds an icon and a click URL.
             */
            @NonNull
            public Builder setAdChoice(@NonNull final Setter<AdChoice.Builder> adChoice) {
                if (adChoiceBuilder == null) {
                    adChoiceBuilder = new AdChoice.Builder();
                }
                adChoiceBuilder = adChoice.set(adChoiceBuilder);
                return this;
            }

            /**
             * Always returns an AdData, even when every part is missing; each absent builder, or
             * one whose build() returns null, leaves its field null.
             */
            @NonNull
            public AdData build() {
                return new AdData(imageBuilder == null ? null : imageBuilder.build(),
                        iconBuilder == null ? null : iconBuilder.build(),
                        vastTagBuilder == null ? null : vastTagBuilder.build(),
                        text,
                        title,
                        callToAction,
                        ratingBuilder == null ? null : ratingBuilder.build(),
                        adChoiceBuilder == null ? null : adChoiceBuilder.build());
            }
        }

    }

    /**
     * Entry point for assembling a NativeAdData from JSON, a string map, or an existing instance.
     */
    public static class Builder {

        @Nullable
        private AdData.Builder adDataBuilder;
        @Nullable
        private ClickUrl.Builder clickUrlBuilder;

        /**
         * Private, so copies of an existing ad are made through NativeAdData.newBuilder().
         */
        private Builder(@NonNull final NativeAdData origin) {
            adDataBuilder = origin.adData.newBuilder();
            clickUrlBuilder = origin.clickUrl == null ? null : origin.clickUrl.newBuilder();
        }

        /**
         * Expects the content under the nested objects "native", "url" and "adChoice"; any key
         * that is missing or not an object is skipped.
         */
        public Builder(@NonNull final JSONObject json) {
            if (json.optJSONObject("native") != null) {
                this.adDataBuilder = new AdData.Builder(json.optJSONObject("native"));
            }
            if (json.optJSONObject("url") != null) {
                this.clickUrlBuilder = new ClickUrl.Builder(json.optJSONObject("url"));
            }
            // adDataBuilder is set only when "native" is present; without it the AdChoice is
            // dropped and build() returns null.
            if (json.optJSONObject("adChoice") != null && this.adDataBuilder != null) {
                this.adDataBuilder.setAdChoice(new AdData.AdChoice.Builder(json.optJSONObject("adChoice")));
            }
        }

        /**
         * Same layout as the JSON constructor, but each entry is a JSON string that has to be
         * parsed first.
         */
        public Builder(@NonNull final Map<String, String> content) {
            // A JSONException ends parsing at the failing entry and is swallowed: parts read
            // before it stay set, later ones are skipped, e.g. a malformed "url" keeps the parsed
            // "native" data but leaves the click URL and ad choice unset.
            try {
                if (content.get("native") != null) {
                    this.adDataBuilder = new AdData.Builder(new JSONObject(content.get("native")));
                }
                if (content.get("url") != null) {
                    this.clickUrlBuilder = new ClickUrl.Builder(new JSONObject(content.get("url")));
                }
                // As in the JSON constructor, the AdChoice is kept only when "native" was read.
                if (content.get("adChoice") != null && this.adDataBuilder != null) {
                    this.adDataBuilder.setAdChoice(new AdData.AdChoice.Builder(new JSONObject(content.get("adChoice"))));
                }
            } catch (JSONException ignored) {
            }
        }

        /**
         * Replaces any earlier ad data with a builder seeded from the given AdData.
         */
        @NonNull
        public Builder setAdData(@NonNull final AdData adData) {
            adDataBuilder = adData.newBuilder();
            return this;
        }

        /**
         * Creates an empty AdData builder on first use, which also makes build() return a non-null
         * result afterwards.
         */
        @NonNull
        public Builder setAdData(@NonNull final Setter<AdData.Builder> adData) {
            if (adDataBuilder == null) {
                adDataBuilder = new AdData.Builder();
            }
            adDataBuilder = adData.set(adDataBuilder);
            return this;
        }

        /**
         * Returns null only when no ad data was ever provided; a missing or unusable click URL
         * still yields an ad, with a null clickUrl.
         */
        @Nullable
        public NativeAdData build() {
            return adDataBuilder == null ? null : new NativeAdData(adDataBuilder.build(),
                    clickUrlBuilder == null ? null : clickUrlBuilder.build());
        }

    }

}
