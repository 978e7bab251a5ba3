/*
 * Wraps a host BaseAdapter so that native ads are placed among its rows, answering the
 * PlacedBaseAdapter hooks by delegating to a StreamAdPlacement. Calling loadAd runs a handshake on
 * a background Loader; on success its positioning and pool settings are handed to the placement,
 * which then loads ads and reports changes to the observers registered here. Ad rows are rendered
 * into NativeAdView instances, and each bound view is recorded with its position and handed to a
 * VisibilityTracker, whose callbacks turn the visible views into a position range for the
 * placement. The host activity's pause, resume and destroy events must be forwarded so the
 * placement and tracker are paused, resumed and released.
 */
package com.privito.sdk.nativead;

import android.Manifest;
import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.util.Log;
import android.util.Printer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.listeners.StreamNativeAdCallback;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.mediation.StandaloneVisibilityChecker;
import com.privito.sdk.mediation.VisibilityOptions;
import com.privito.sdk.mediation.VisibilityTracker;
import com.privito.sdk.network.HandshakeCall;
import com.privito.sdk.network.HandshakeLoader;
import com.privito.sdk.network.Loader;
import com.privito.sdk.network.NetworkException;
import com.privito.sdk.network.http.HttpClient;

import java.io.IOException;
import java.util.List;
import java.util.WeakHashMap;

public class StreamAdBaseAdapter extends PlacedBaseAdapter implements Loader.Callback {
    @NonNull
    private final Context context;
    @NonNull
    private final NativeAdView.Builder adViewBuilder;
    @Nullable
    private final NativeAdView.Attributes adViewAttributes;
    @NonNull
    private final VisibilityTracker visibilityTracker;
    @NonNull
    private final StreamAdPlacement placementAd;
    @Nullable
    private final StreamNativeAdCallback callback;
    @NonNull
    private final DataSetObservable dataSetObservable = new DataSetObservable();
    /**
     * Last adjusted position each bound view was bound to; weak keys let views dropped by the list
     * be collected without being removed here.
     */
    @NonNull
    private final WeakHashMap<View, Integer> viewPositions;

    /**
     * Created lazily by getLoader and released and nulled in onActivityDestroyed, so a later
     * loadAd builds a fresh Loader.
     */
    @Nullable
    private Loader loader;
    @NonNull
    private final Loader.Loadable loadable;

    // Visibility checker and options shared by all tracked ad views
    @NonNull
    private static final VisibilityOptions visibilityOptions = new VisibilityOptions(1);
    /**
     * Static, so one checker and one options object are shared by every adapter instance and every
     * tracked view.
     */
    @NonNull
    private static final StandaloneVisibilityChecker visibilityChecker = new StandaloneVisibilityChecker();

    protected StreamAdBaseAdapter(
            @NonNull Context context,
            @NonNull BaseAdapter adapter,
            @NonNull String adUnitId,
            @NonNull NativeAdView.Builder adViewBuilder,
            @Nullable NativeAdView.Attributes adViewAttributes,
            @Nullable StreamNativeAdCallback adCallback) {
        // The last StreamAdPlacement argument is true only when the given builder is the very same
        // instance as DynamicNativeAdView.BUILDER, since it is a reference comparison.
        this(
                context,
                adapter,
                adUnitId,
                adViewBuilder,
                adViewAttributes,
                VisibilityTracker.build(context),
                new StreamAdPlacement(
                        StreamAdSource.getInstance(context, adUnitId),
                        adCallback,
                        adViewBuilder == DynamicNativeAdView.BUILDER
                ),
                adCallback
        );
    }

    @VisibleForTesting
    StreamAdBaseAdapter(
            @NonNull Context context,
            @NonNull BaseAdapter adapter,
            @NonNull String adUnitId,
            @NonNull NativeAdView.Builder adViewBuilder,
            @Nullable NativeAdView.Attributes adViewAttributes,
            @NonNull VisibilityTracker visibilityTracker,
            @NonNull StreamAdPlacement placementAd,
            @Nullable StreamNativeAdCallback adCallback) {
        super(adapter);

        this.context = context;
        this.adViewBuilder = adViewBuilder;
        this.adViewAttributes = adViewAttributes;
        this.visibilityTracker = visibilityTracker;
        this.placementAd = placementAd;
        this.callback = adCallback;
        this.viewPositions = new WeakHashMap<>();

        AdUnitStorage adUnitStorage = AdUnitStorage.getInstance(adUnitId, AdType.NATIVE);
        // Built once per adapter and reused by every loadAd call.
        this.loadable = new HandshakeLoader(context, adUnitStorage, new HandshakeCall(adUnitId, false, AdType.NATIVE, adUnitStorage, new HttpClient()));

        // Only the visible list is used; the range is recomputed from scratch on each change.
        visibilityTracker.setListener(new VisibilityTracker.Listener() {
            @Override
            public void onVisibilityChanged(@NonNull List<View> visible, @NonNull List<View> invisible) {
                updateVisibleRange(visible);
            }
        });
        // Placement changes go only to observers registered through registerPlacedDataSetObserver,
        // not to the wrapped adapter's own observers.
        placementAd.setChangeListener(new StreamAdPlacement.PlacementChangeListener() {
            @Override
            public void onPlacementChanged() {
                dataSetObservable.notifyChanged();
            }
        });

        // Called after every field and listener is assigned, so anything it triggers sees a fully
        // set-up adapter.
        this.observeAdapter();
    }

    /**
     * Clears the click listener and clickable flag on the group and then on every descendant,
     * depth first, visiting children from last to first and skipping null children; used on a
     * recycled ad view before it is re-rendered with a different ad.
     */
    private static void disableClicksRecursive(@NonNull final ViewGroup viewGroup) {
        disableClick(viewGroup);

        for (int i = viewGroup.getChildCount() - 1; i >= 0; --i) {
            View view = viewGroup.getChildAt(i);

            if (view instanceof ViewGroup) {
                disableClicksRecursive((ViewGroup) view);
            } else if (view != null) {
                disableClick(view);
            }
        }
    }

    private static void disableClick(@NonNull final View view) {
        view.setOnClickListener(null);
        view.setClickable(false);
    }

    @UiThread
    public void onActivityPaused() {
        placementAd.pause();
    }

    @UiThread
    public void onActivityResumed() {
        // The placed ads are resumed and keep their places.
        placementAd.resume();
    }

    /**
     * Releases the loader, destroys the tracker and clears the placement; a later loadAd creates a
     * new Loader but reuses the same tracker and placement.
     */
    @UiThread
    public void onActivityDestroyed() {
        if(loader != null) {
            loader.release();
            loader = null;
        }
        this.visibilityTracker.destroy();
        this.placementAd.clear();
    }

    @RequiresPermission(Manifest.permission.INTERNET)
    @UiThread
    public void loadAd() {
        // Results come back through onLoadCompleted or onLoadError below, with this adapter as the
        // callback.
        getLoader().startLoading(loadable, this);
    }

    // implement Loader.Callback
    @Override
    public void onLoadCompleted(@NonNull Loader.Loadable loadable) {
        // The cast holds because the only loadable this adapter starts is the HandshakeLoader
        // built in the constructor. The position filter and pool settings are set before load so
        // the placement loads with them.
        HandshakeLoader streamAdSettingsLoadable = (HandshakeLoader)loadable;

        placementAd.setPositionFilter(streamAdSettingsLoadable.getStreamAdPositioning());
        placementAd.setPoolSettings(streamAdSettingsLoadable.getInFeedAdPoolSettings());
        placementAd.load();
    }

    /**
     * Cancellation is ignored: nothing is logged and the callback is not told.
     */
    @Override
    public void onLoadCanceled(@NonNull Loader.Loadable loadable) {
    }

    @Override
    public void onLoadError(@NonNull Loader.Loadable loadable, @NonNull IOException exception) {
        // A NetworkException is logged by its message only, any other IOException with its stack
        // trace; either way the callback, if set, hears of the failure.
        if (exception instanceof NetworkException){
            Logger.error(exception.getMessage());
        } else {
            Logger.error(exception.getMessage(), exception);
        }


        if (callback != null) {
            callback.onStreamAdLoadFailed();
        }
    }

    @NonNull
    private Loader getLoader() {
        if (loader == null) {
            loader = new Loader("Privito_StreamAdAdapter_Loader");
        }

        return loader;
    }

    // implements PlacedBaseAdapter
    @Override
    public void registerPlacedDataSetObserver(@NonNull DataSetObserver observer) {
        dataSetObservable.registerObserver(observer);
    }

    @Override
    public void setOriginalCount(int originalCount) {
        placementAd.setOriginalCount(originalCount);
    }

    @Override
    public int getAdjustedCount() {
        return placementAd.getAdjustedCount();
    }

    @Override
    public int getOriginalPosition(int adjustedPosition) {
        return placementAd.getOriginalPosition(adjustedPosition);
    }

    @Override
    public boolean isPlacedPosition(final int position) {
        return placementAd.isAdPosition(position);
    }

    @Nullable
    @Override
    public Object getPlacedItem(int adjustedPosition) {
        return placementAd.getAdAt(adjustedPosition);
    }

    @Override
    public long getPlacedItemId(int adjustedPosition) {
        Object adData = getPlacedItem(adjustedPosition);
        // The id comes from the ad object's identity hash, negated, so the same ad object gives
        // the same id on every call; 0 when the position holds no ad.
        return adData != null ? -System.identityHashCode(adData) : 0L;
    }

    @Nullable
    @Override
    public View getPlacedView(int adjustedPosition, @Nullable View convertView, @Nullable final ViewGroup parent) {
        // Example: a convertView that is a NativeAdView whose adId equals this ad's instanceId is
        // returned untouched; one with another adId has its clicks stripped, is re-rendered and
        // takes the new id; a null or non-NativeAdView convertView gets a new view from the
        // builder, with attributes applied when set. No ad at the position returns null.
        NativeAdImpl adData = placementAd.getAdAt(adjustedPosition);
        NativeAdView adView = null;

        // A NativeAdView already showing this ad is returned as is;
        // otherwise a recycled NativeAdView is re-rendered or a new view is created
        if (adData != null) {
            boolean reuse = false;

            if (convertView instanceof NativeAdView) {
                adView = (NativeAdView) convertView;
                // Comparing through instanceId means a view with a null adId never counts as a
                // match.
                reuse = adData.instanceId.equals(adView.adId);
            }

            if (reuse) {
                return adView;
            }

            if (adView == null) {
                adView = adViewBuilder.createAdView(context, parent);

                if (adViewAttributes != null) {
                    adView.setAttributes(adViewAttributes);
                }
            } else {
                disableClicksRecursive(adView);
            }

            adData.renderAdView(adView);
            // Stored after rendering so the next call with this view can recognise the ad it
            // already shows.
            adView.adId = adData.instanceId;
        }

        return adView;
    }

    /**
     * Rebinding a view overwrites its recorded position, and the view is passed to the tracker on
     * every bind.
     */
    @Override
    public void onBindView(@NonNull View view, int adjustedPosition) {
        // Save positions for view to calculate visible range
        viewPositions.put(view, adjustedPosition);

        // Track view visibility
        visibilityTracker.addView(view, visibilityChecker, visibilityOptions);
    }

    @Override
    public boolean isViewInstantiated(@Nullable View convertView) {
        return convertView instanceof NativeAdView;
    }

    @Override
    public int getPlacedItemViewType(int adjustedPosition) {
        NativeAdImpl ad = placementAd.getAdAt(adjustedPosition);
        // Example: uniqueId 1 gives view type 0, uniqueId 8 gives 7; no ad gives
        // ITEM_VIEW_TYPE_IGNORE.
        return (ad == null) ? AdapterView.ITEM_VIEW_TYPE_IGNORE : ad.uniqueId - 1;
    }

    @Override
    public int getPlacedViewTypeCount() {
        // Fixed count; since getPlacedItemViewType returns uniqueId - 1, the uniqueIds in use must
        // stay within 1 to 8 for their types to fit this count.
        return 8;
    }

    /**
     * Takes the lowest and highest recorded positions among visible views; views with no recorded
     * position are skipped. Example: visible views at 4, 7 and 5 give firstVisible 4 and
     * lastVisible 7, so (4, 8) is passed. With no known view the call passes (Integer.MAX_VALUE,
     * 1).
     */
    private void updateVisibleRange(@NonNull final List<View> visible) {
        int firstVisible = Integer.MAX_VALUE;
        int lastVisible = 0;

        for (View view : visible) {
            Integer adjustedPosition = viewPositions.get(view);

            if (adjustedPosition != null) {
                firstVisible = Math.min(adjustedPosition, firstVisible);
                lastVisible = Math.max(adjustedPosition, lastVisible);
            }
        }

        // Interface gets exclusive last position (like subString method)
        placementAd.setVisibleRange(firstVisible, lastVisible + 1);
    }

    /* Method to manually check your state */

    public void dump() {
        // Writes the state to logcat at debug level under the tag "Dump", indented by two spaces.
        dumpTo(new LogcatPrinter(), "  ");
    }

    private void dumpTo(@NonNull Printer pw, @NonNull String prefix) {
        // First line is this adapter's string form and the uptime in milliseconds; the tracker and
        // placement then dump beneath it with deeper indentation.
        pw.println(prefix + this + " @ " + SystemClock.uptimeMillis());
        visibilityTracker.dump(pw, prefix + "  ");
        placementAd.dump(pw, prefix + "  ");
    }

    private static class LogcatPrinter implements Printer {
        @Override
        public void println(String x) {
            Log.d("Dump", x);
        }
    }

    /**
     * Every setter accepts null and returns the builder for chaining; required values are checked
     * only in build.
     */
    public static class Builder {
        @Nullable
        private BaseAdapter adapter;
        @Nullable
        private String adUnitId;
        @Nullable
        private NativeAdView.Builder adViewBuilder;
        @Nullable
        private NativeAdView.Attributes adViewAttributes;
        @Nullable
        private StreamNativeAdCallback callback;

        @NonNull
        public Builder setAdapter(@Nullable BaseAdapter adapter) {
            this.adapter = adapter;
            return this;
        }

        @NonNull
        public Builder setAdUnitId(@Nullable String adUnitId) {
            this.adUnitId = adUnitId;
            return this;
        }

        @SuppressWarnings("WeakerAccess")
        @NonNull
        public Builder setViewBuilder(@Nullable NativeAdView.Builder adViewBuilder) {
            this.adViewBuilder = adViewBuilder;
            return this;
        }

        @NonNull
        public Builder setAdViewBuilder(@NonNull NativeAdView.Builder adViewBuilder, @Nullable NativeAdView.Attributes attributes) {
            this.adViewBuilder = adViewBuilder;
            this.adViewAttributes = attributes;
            return this;
        }

        @NonNull
        public Builder setAdViewAttributes(@Nullable NativeAdView.Attributes adViewAttributes) {
            this.adViewAttributes = adViewAttributes;
            return this;
        }

        @NonNull
        public Builder setNativeAdCallback(@Nullable StreamNativeAdCallback callback) {
            this.callback = callback;
            return this;
        }

        @NonNull
        public StreamAdBaseAdapter build(@NonNull Context context) {
            if (this.adapter == null) {
                throw new IllegalArgumentException("adapter");
            }

            if (TextUtils.isEmpty(this.adUnitId)) {
                throw new IllegalArgumentException("adUnitId");
            }

            if (this.adViewBuilder == null) {
                throw new IllegalArgumentException("adViewBuilder");
            }

            return new StreamAdBaseAdapter(
                    context,
                    adapter,
                    this.adUnitId,
                    this.adViewBuilder,
                    this.adViewAttributes,
                    this.callback
            );
        }
    }
}
