/*
 * Wraps a caller's RecyclerView adapter and presents a combined list in which native ads sit
 * between the wrapped items. StreamAdPositions (placedAds) maps each combined position either to
 * an ad or to an original item position, and every count, view-type, id and bind query passes
 * through it before anything is delegated to the wrapped adapter. Ads load in two stages: loadAd
 * starts a handshake through a Loader, and on completion the ad source applies any returned pool
 * settings and loads ads. The inner UpdateDispatcher observes the wrapped adapter, ad availability
 * and visible-range changes, recomputes placements and notifies this adapter.
 */
package com.privito.sdk.nativead.recyclerview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.Printer;
import android.view.View;
import android.view.ViewGroup;

import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.banner.FrequencyConfig;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.listeners.StreamNativeAdCallback;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.nativead.DynamicNativeAdView;
import com.privito.sdk.nativead.NativeAd;
import com.privito.sdk.nativead.NativeAdImpl;
import com.privito.sdk.nativead.NativeAdView;
import com.privito.sdk.nativead.StreamAdSource;
import com.privito.sdk.network.HandshakeCall;
import com.privito.sdk.network.HandshakeLoader;
import com.privito.sdk.network.Loader;
import com.privito.sdk.network.NetworkException;
import com.privito.sdk.network.http.HttpClient;

import java.io.IOException;
import java.util.List;

/**
 * The StreamAdRecyclerAdapter wraps your original adapter
 * and inserts native ads in between its items.
 */
@Keep
public class StreamAdRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements Loader.Callback {
    /**
     * This is the base of the ad view-type range. Ad types are offsets above it, so any view type
     * the wrapped adapter returns must fall outside -99..-91 to be routed back to that adapter.
     */
    private static final int BASE_AD_TYPE = -99;

    @NonNull
    private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());
    @NonNull
    private final RecyclerView.Adapter wrappedAdapter;
    @NonNull
    private final UpdateDispatcher updateDispatcher;
    @NonNull
    private final ViewPositionTracker viewPositionTracker;
    @Nullable
    private final NativeAdView.Attributes adViewAttributes;
    @NonNull
    private final NativeAdView.Builder adViewBuilder;
    @Nullable
    private final StreamNativeAdCallback adEventCallback;
    @NonNull
    private final Loader.Loadable loadable;
    @NonNull
    private final StreamAdSource adSource;
    @NonNull
    private final StreamAdPositions placedAds;
    @Nullable
    private Loader loader;

    /**
     * Creates a stream ad adapter that will place ads in between the wrappedAdapters items.
     *
     * @param context          The context to associate with this adapter. Used to initialize all other objects.
     * @param wrappedAdapter   The wrappedAdapter containing your content item views.
     * @param adSpaceId        The ad unit id for this position in your application.
     * @param viewBuilder      Privito Native Ad view builder.
     * @param viewAttributes   Privito Native Ad view attributes.
     * @param adEventCallback  Privito Native Ad callback to track ad events.
     */
    @UiThread
    public StreamAdRecyclerAdapter(
            @NonNull final Context context,
            @NonNull final RecyclerView.Adapter wrappedAdapter,
            @NonNull final String adSpaceId,
            @NonNull NativeAdView.Builder viewBuilder,
            @Nullable final NativeAdView.Attributes viewAttributes,
            @Nullable final StreamNativeAdCallback adEventCallback) {
        // Builds the collaborators for the package-private constructor. The position source,
        // handshake loader and handshake call all read the ad unit settings for adSpaceId with the
        // NATIVE type, and the stream ad source is obtained for this context and id.
        this(
                wrappedAdapter,
                new AdPositionSource(AdUnitStorage.getInstance(adSpaceId, AdType.NATIVE)),
                StreamAdSource.getInstance(context, adSpaceId),
                new HandshakeLoader(
                        context,
                        AdUnitStorage.getInstance(adSpaceId, AdType.NATIVE),
                        new HandshakeCall(adSpaceId, false, AdType.NATIVE,
                                AdUnitStorage.getInstance(adSpaceId, AdType.NATIVE), new HttpClient())
                ),
                viewBuilder, viewAttributes, adEventCallback
        );
    }

    @UiThread
    @VisibleForTesting
    StreamAdRecyclerAdapter(@NonNull final RecyclerView.Adapter wrappedAdapter,
                            @NonNull final AdPositionSource targetAdsPositions,
                            @NonNull final StreamAdSource adSource,
                            @NonNull final Loader.Loadable loadable,
                            @NonNull final NativeAdView.Builder adViewBuilder,
                            @Nullable final NativeAdView.Attributes adViewAttributes,
                            @Nullable final StreamNativeAdCallback adEventCallback) {
        this.wrappedAdapter = wrappedAdapter;
        // The builder is compared by reference, so only the DynamicNativeAdView.BUILDER instance
        // switches the ad source to the dynamic template.
        adSource.setDynamicTemplate(adViewBuilder == DynamicNativeAdView.BUILDER);
        this.adSource = adSource;
        this.placedAds = new StreamAdPositions(adSource, targetAdsPositions);
        this.updateDispatcher = new UpdateDispatcher();
        this.viewPositionTracker = new ViewPositionTracker(updateDispatcher);
        this.adViewAttributes = adViewAttributes;
        this.adViewBuilder = adViewBuilder;
        this.adEventCallback = adEventCallback;
        this.loadable = loadable;
        // From here on, changes in the wrapped adapter update placements. The stable-id flag is
        // then mirrored from the wrapped adapter, and the count is seeded so getItemCount is valid
        // before any change notification arrives.
        this.wrappedAdapter.registerAdapterDataObserver(updateDispatcher);
        setHasStableIdsInternal(this.wrappedAdapter.hasStableIds());
        placedAds.setItemCount(this.wrappedAdapter.getItemCount());
    }

    /**
     * Recursively strips click listeners and clickability from the ad view and every descendant.
     * This runs before a recycled ad view is rendered again, so handlers set while binding an
     * earlier ad do not carry over.
     */
    private static void clearClickListeners(@NonNull final ViewGroup adView) {
        clearClickListener(adView);
        for (int i = adView.getChildCount() - 1; i >= 0; i--) {
            final View view = adView.getChildAt(i);
            if (view instanceof ViewGroup) {
                clearClickListeners((ViewGroup) view);
            } else if (view != null) {
                clearClickListener(view);
            }
        }
    }

    private static void clearClickListener(@NonNull final View view) {
        view.setOnClickListener(null);
        view.setClickable(false);
    }

    /**
     * Tells the adapter to request ads.
     */
    @RequiresPermission("android.permission.INTERNET")
    @UiThread
    public void loadAd() {
        // This adapter is passed as the callback, so the result arrives in onLoadCompleted,
        // onLoadError or onLoadCanceled.
        getLoader().startLoading(loadable, this);
    }

    /**
     * Tells the adapter that the associated {@link android.app.Activity} was paused.
     */
    @UiThread
    public void onActivityPaused() {
        placedAds.pauseAds();
    }

    /**
     * Tells the adapter that the associated {@link android.app.Activity} was resumed.
     */
    @UiThread
    public void onActivityResumed() {
        placedAds.resumeAds();
    }

    /**
     * Tells the adapter that the associated {@link android.app.Activity} was destroyed.
     */
    @UiThread
    public void onActivityDestroyed() {
        // Teardown releases the loader, stops observing the wrapped adapter and destroys the
        // placed ads.
        if (loader != null) {
            loader.release();
            loader = null;
        }
        wrappedAdapter.unregisterAdapterDataObserver(updateDispatcher);
        placedAds.destroyAds();
    }

    /**
     * Dump the internal state of this adapter for debugging purposes.
     */
    public void dump() {
        dump(new LogPrinter(), "  ");
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull final RecyclerView recyclerView) {
        // The position tracker gets scroll events from this RecyclerView, and the listener is
        // removed again on detach. The wrapped adapter is told about both attach and detach as
        // well.
        recyclerView.addOnScrollListener(viewPositionTracker);
        wrappedAdapter.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull final RecyclerView recyclerView) {
        recyclerView.removeOnScrollListener(viewPositionTracker);
        wrappedAdapter.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        // This is the combined count of wrapped items and placed ads, kept current by the
        // setItemCount calls made in the constructor and in UpdateDispatcher.
        return placedAds.getTotalCount();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final RecyclerView.ViewHolder holder;
        // Ad view types occupy the range -99..-91
        if (viewType < BASE_AD_TYPE || viewType > BASE_AD_TYPE + 8) {
            // Any view type outside the ad range belongs to the wrapped adapter, which creates its
            // own holder.
            holder = wrappedAdapter.onCreateViewHolder(parent, viewType);
        } else {
            // Ad holders wrap a newly built NativeAdView with the optional attributes applied, and
            // onBindViewHolder later casts itemView back to NativeAdView.
            final NativeAdView adView = adViewBuilder.createAdView(parent.getContext(), parent);
            if (adViewAttributes != null) {
                adView.setAttributes(adViewAttributes);
            }
            holder = new AdViewHolder(adView);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        // A position that holds an ad renders it into the recycled view. Any other position is
        // translated by placedAds to the wrapped adapter's own index.
        final NativeAd ad = placedAds.getAdAt(position);
        if (ad != null) {
            final NativeAdView adView = (NativeAdView) holder.itemView;
            clearClickListeners(adView);
            ad.renderAdView(adView);
        } else {
            wrappedAdapter.onBindViewHolder(holder, placedAds.toOriginalPosition(position));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder,
                                 final int position,
                                 @NonNull final List<Object> payloads) {
        // Payloads reach only wrapped items; an ad position always gets a full rebind through the
        // two-argument method.
        if (placedAds.isAdPosition(position)) {
            onBindViewHolder(holder, position);
        } else {
            wrappedAdapter.onBindViewHolder(holder, placedAds.toOriginalPosition(position), payloads);
        }
    }

    @Override
    public int getItemViewType(final int position) {
        final NativeAdImpl ad = placedAds.getAdAt(position);
        // Ad types are offset from the base; the ad's uniqueId (0..8, one per adapter kind) maps
        // into the range onCreateViewHolder recognises.
        return ad != null ? ad.uniqueId + BASE_AD_TYPE : wrappedAdapter.getItemViewType(
                placedAds.toOriginalPosition(position));
    }

    @Override
    public void setHasStableIds(final boolean hasStableIds) {
        setHasStableIdsInternal(hasStableIds);
        // RecyclerView.Adapter.setHasStableIds throws IllegalStateException while observers are
        // registered, so the dispatcher is detached around the call on the wrapped adapter and
        // attached again afterwards.
        wrappedAdapter.unregisterAdapterDataObserver(updateDispatcher);
        wrappedAdapter.setHasStableIds(hasStableIds);
        wrappedAdapter.registerAdapterDataObserver(updateDispatcher);
    }

    @Override
    public long getItemId(final int position) {
        final long id;
        // The wrapped adapter's flag decides this, and setHasStableIds keeps it in step with this
        // adapter's flag.
        if (!wrappedAdapter.hasStableIds()) {
            id = RecyclerView.NO_ID;
        } else {
            final NativeAd ad = placedAds.getAdAt(position);
            // An ad's id is the negated identity hash of the ad object, so the same ad keeps the
            // same id for as long as the object lives.
            id = ad != null ? -System.identityHashCode(ad) : wrappedAdapter.getItemId(placedAds.toOriginalPosition(position));
        }
        return id;
    }

    @Override
    public boolean onFailedToRecycleView(final RecyclerView.ViewHolder holder) {
        // Ad holders get RecyclerView's default handling. Every other holder was created by the
        // wrapped adapter, so its lifecycle callbacks are forwarded there, as in the attach,
        // detach and recycle methods below.
        return holder instanceof AdViewHolder
                ? super.onFailedToRecycleView(holder)
                : wrappedAdapter.onFailedToRecycleView(holder);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull final RecyclerView.ViewHolder holder) {
        if (holder instanceof AdViewHolder) {
            super.onViewAttachedToWindow(holder);
        } else {
            wrappedAdapter.onViewAttachedToWindow(holder);
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull final RecyclerView.ViewHolder holder) {
        if (holder instanceof AdViewHolder) {
            super.onViewDetachedFromWindow(holder);
        } else {
            wrappedAdapter.onViewDetachedFromWindow(holder);
        }
    }

    @Override
    public void onViewRecycled(@NonNull final RecyclerView.ViewHolder holder) {
        if (holder instanceof AdViewHolder) {
            super.onViewRecycled(holder);
        } else {
            wrappedAdapter.onViewRecycled(holder);
        }
    }

    /**
     * Calls the superclass directly and bypasses the override that also touches the wrapped
     * adapter. The constructor uses it to copy the wrapped adapter's flag.
     */
    private void setHasStableIdsInternal(final boolean hasStableIds) {
        super.setHasStableIds(hasStableIds);
    }

    @NonNull
    private Loader getLoader() {
        if (this.loader == null) {
            loader = new Loader("Privito_RecyclerAdAdapter_Loader");
        }
        return loader;
    }

    private void dump(@NonNull final Printer pw,
                      @NonNull final String indent) {
        // Prints this adapter's identity and uptime, then the tracker, the ad source and the
        // placements, each indented two more spaces.
        pw.println(indent + this + " @ " + SystemClock.uptimeMillis());
        viewPositionTracker.dump(pw, indent + "  ");
        adSource.dump(pw, indent + "  ");
        placedAds.dump(pw, indent + "  ");
    }

    @Override
    public void onLoadCanceled(@NonNull final Loader.Loadable loadable) {
        // Do nothing
    }

    @Override
    public void onLoadCompleted(@NonNull final Loader.Loadable loadable) {
        // The cast relies on the loadable being a HandshakeLoader, which both public construction
        // paths supply. When no pool settings come back, the source keeps its current lifetime and
        // capacity. Ads are loaded either way, with the dispatcher as the availability listener.
        final FrequencyConfig pool = ((HandshakeLoader) loadable).getInFeedAdPoolSettings();
        if (pool != null) {
            adSource.setSettings(pool.ttlMillis, pool.capacity);
        }
        adSource.loadAd(adEventCallback, updateDispatcher);
    }

    @Override
    public void onLoadError(@NonNull final Loader.Loadable loadable, @NonNull final IOException ex) {
        // A NetworkException is logged by message alone, while other I/O failures are logged with
        // their stack trace. The callback hears of the failure in both cases.
        if (ex instanceof NetworkException) {
            Logger.error(ex.getMessage());
        } else {
            Logger.error(ex.getMessage(), ex);
        }
        if (adEventCallback != null) {
            adEventCallback.onStreamAdLoadFailed();
        }
    }

    /**
     * Sends dump output to logcat at debug level under the tag "Dump".
     */
    private static class LogPrinter implements Printer {

        @Override
        public void println(final String x) {
            Log.d("Dump", x);
        }
    }

    /**
     * A Builder that is used to create instances of {@link com.privito.sdk.nativead.recyclerview.StreamAdRecyclerAdapter}.
     */
    @Keep
    public static class Builder {

        @Nullable
        private RecyclerView.Adapter adapter;
        @Nullable
        private String adUnitId;
        @Nullable
        private NativeAdView.Builder adViewBuilder;
        @Nullable
        private NativeAdView.Attributes adViewAttributes;
        @Nullable
        private StreamNativeAdCallback eventCallback;

        /**
         * Specifies the wrappedAdapter containing your content item views.
         * @param adapter A {@link android.support.v7.widget.RecyclerView.Adapter}.
         * @return Self, so you can chain calls.
         */
        @NonNull
        public Builder setAdapter(@Nullable final RecyclerView.Adapter adapter) {
            this.adapter = adapter;
            return this;
        }

        /**
         * The adUnitId for this position in your application.
         * @param adUnitId The ad unit id string.
         * @return Self, so you can chain calls.
         */
        @NonNull
        public Builder setAdUnitId(@Nullable String adUnitId) {
            this.adUnitId = adUnitId;
            return this;
        }

        /**
         * The adViewBuilder used to build ad views.
         * @param viewBuilder A {@link NativeAdView.Builder}.
         * @return Self, so you can chain calls.
         */
        @NonNull
        public Builder setViewBuilder(@Nullable NativeAdView.Builder viewBuilder) {
            // Sets only the view builder, so attributes set by an earlier setAdViewBuilder call
            // are kept.
            this.adViewBuilder = viewBuilder;
            return this;
        }

        /**
         * The adViewBuilder used to build ad views.
         * @param viewBuilder A {@link NativeAdView.Builder}.
         * @param viewAttributes A {@link NativeAdView.Attributes}.
         * @return Self, so you can chain calls.
         */
        @NonNull
        public Builder setAdViewBuilder(
                @NonNull NativeAdView.Builder viewBuilder,
                @Nullable NativeAdView.Attributes viewAttributes) {
            // Replaces both values, so passing null attributes clears any that were set earlier.
            this.adViewBuilder = viewBuilder;
            this.adViewAttributes = viewAttributes;
            return this;
        }

        /**
         * The adEventCallback to track ad events.
         * @param eventCallback A {@link StreamNativeAdCallback}.
         * @return Self, so you can chain calls.
         */
        @NonNull
        public Builder setEventCallback(@Nullable StreamNativeAdCallback eventCallback) {
            this.eventCallback = eventCallback;
            return this;
        }

        /**
         * Creates and returns a new instance of the Adapter based on the values passed into this Builder.
         * @return A {@link com.privito.sdk.nativead.recyclerview.StreamAdRecyclerAdapter}.
         */
        @NonNull
        public StreamAdRecyclerAdapter build(@NonNull final Context context) {
            // The adapter, a non-empty ad unit id and a view builder are required, and a missing
            // one throws IllegalArgumentException carrying that field's name. Attributes and the
            // event callback are optional.
            if (this.adapter == null) {
                throw new IllegalArgumentException("adapter");
            }
            if (TextUtils.isEmpty(this.adUnitId)) {
                throw new IllegalArgumentException("adUnitId");
            }
            if (this.adViewBuilder == null) {
                throw new IllegalArgumentException("adViewBuilder");
            }
            final AdUnitStorage settings = AdUnitStorage.getInstance(adUnitId, AdType.NATIVE);
            return new StreamAdRecyclerAdapter(
                    adapter,
                    new AdPositionSource(settings),
                    StreamAdSource.getInstance(context, adUnitId),
                    new HandshakeLoader(context, settings,
                            new HandshakeCall(adUnitId, false, AdType.NATIVE,
                                    AdUnitStorage.getInstance(adUnitId, AdType.NATIVE), new HttpClient())),
                    adViewBuilder, adViewAttributes, eventCallback);
        }
    }

    /**
     * Every change in the wrapped adapter recomputes placements for the current visible range and
     * then issues a full notifyDataSetChanged, ignoring the diff list that comes back. Ad
     * availability and visible-range changes instead apply each computed diff operation
     * individually.
     */
    private class UpdateDispatcher extends RecyclerView.AdapterDataObserver
            implements StreamAdSource.AvailabilityListener, ViewPositionTracker.VisibleRangeListener {

        @Override
        public void onChanged() {
            // The count is refreshed before placements are recomputed, so new ads are placed
            // against the wrapped adapter's current size.
            placedAds.setItemCount(wrappedAdapter.getItemCount());
            placedAds.getPositionChanges(viewPositionTracker.getVisibleRange());
            StreamAdRecyclerAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(final int positionStart, final int itemCount) {
            // Range changes and moves do not alter the wrapped count, so only the placements are
            // recomputed.
            placedAds.getPositionChanges(viewPositionTracker.getVisibleRange());
            StreamAdRecyclerAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void onItemRangeInserted(final int positionStart, final int itemCount) {
            placedAds.setItemCount(wrappedAdapter.getItemCount());
            placedAds.getPositionChanges(viewPositionTracker.getVisibleRange());
            StreamAdRecyclerAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void onItemRangeRemoved(final int positionStart, final int itemCount) {
            placedAds.setItemCount(wrappedAdapter.getItemCount());
            placedAds.getPositionChanges(viewPositionTracker.getVisibleRange());
            StreamAdRecyclerAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void onItemRangeMoved(final int fromPosition, final int toPosition, final int itemCount) {
            placedAds.getPositionChanges(viewPositionTracker.getVisibleRange());
            StreamAdRecyclerAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void onAdsAvailable() {
            // Newly available ads are placed here only while scrolling is idle. Otherwise nothing
            // is placed in this callback.
            if (viewPositionTracker.isIdle()) {
                notifyVisibleRange(viewPositionTracker.getVisibleRange());
            }
        }

        @Override
        public void onVisibleRangeChanged(@NonNull final VisibleRange range) {
            notifyVisibleRange(range);
        }

        private void notifyVisibleRange(final VisibleRange range) {
            // Posting moves both computing and applying the diff into a later main-thread message
            // instead of the caller's stack.
            UI_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    // The range is captured when the task is queued, so the task uses that range
                    // even if scrolling has moved on since.
                    final List<DiffOperation> operations = placedAds.getPositionChanges(range);
                    for (DiffOperation operation : operations) {
                        operation.apply(StreamAdRecyclerAdapter.this);
                    }
                }
            });
        }
    }

    /**
     * A marker type that lets the lifecycle callbacks tell ad holders apart from holders created
     * by the wrapped adapter.
     */
    @VisibleForTesting
    static class AdViewHolder extends RecyclerView.ViewHolder {

        @VisibleForTesting
        AdViewHolder(@NonNull final View view) {
            super(view);
        }
    }
}
