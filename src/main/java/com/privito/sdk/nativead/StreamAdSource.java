/*
 * Keeps a per-ad-unit pool of preloaded native ads, one shared instance per unit id obtained
 * through getInstance. tryLoadAd posts performLoadAd to the handler, which starts NativeAdImpl
 * requests bounded by capacity and thread count, with this object as their callback. onAdLoaded
 * moves a finished request from loadingNativeAds into entries, possibly evicting a shown or
 * expired entry. It then notifies availability listeners and fans the event out to the callback
 * dispatcher. dequeueAd hands out pooled ads in rotation, while onResourcesLoaded and
 * onVideoChecked cap how many unshown cached ads carry video.
 */
package com.privito.sdk.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.util.Printer;

import com.privito.sdk.banner.VideoCapacityConfig;
import com.privito.sdk.listeners.NativeAdCallback;
import com.privito.sdk.mediation.PhasedLoadable;
import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.mediation.StandaloneVisibilityChecker;
import com.privito.sdk.utils.ThreadUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Passed as callback and listener to every NativeAdImpl it creates. Most methods are synchronized
 * on this instance, so the pool and request lists are guarded by its monitor.
 */
@Keep
public class StreamAdSource implements NativeAdCallback, PhasedLoadable.Listener {

    // Settings
    @VisibleForTesting
    static final class Settings {
        @NonNull
        final Capacity capacity;
        /**
         * How long a new entry stays fresh, measured in uptime milliseconds from the moment it
         * enters the pool.
         */
        final long ttlMillis;

        private Settings(@NonNull Capacity capacity, long ttlMillis) {
            this.capacity = capacity;
            this.ttlMillis = ttlMillis;
        }

        @VisibleForTesting
        static final class Capacity {
            final int minCount;
            final int maxCount;
            final int maxVideoCount;

            private Capacity(int minCount, int maxCount, int maxVideoCount) {
                this.minCount = minCount;
                this.maxCount = maxCount;
                this.maxVideoCount = maxVideoCount;
            }

            @VisibleForTesting
            static class CapacityBuilder {
                @Nullable
                private Integer minCount;
                @Nullable
                private Integer maxCount;
                @Nullable
                private Integer maxVideoCount;

                CapacityBuilder() {}

                /**
                 * Copies all three limits from the config; build still fills in any that are null.
                 */
                CapacityBuilder(@NonNull VideoCapacityConfig capacity) {
                    minCount = capacity.minValue;
                    maxCount = capacity.maxValue;
                    maxVideoCount = capacity.maxVideo;
                }

                @NonNull
                public Capacity build() {
                    if (minCount == null) {
                        minCount = 1;
                    }

                    if (maxCount == null) {
                        maxCount = 3;
                    }

                    if (maxVideoCount == null) {
                        maxVideoCount = 2;
                    }

                    return new Capacity(minCount, maxCount, maxVideoCount);
                }
            }
        }

        static class SettingsBuilder {
            @Nullable
            private Capacity.CapacityBuilder capacityBuilder;
            @Nullable
            private Long ttlMillis;

            @NonNull
            SettingsBuilder setCapacity(@Nullable VideoCapacityConfig inFeedCapacity) {
                // A null config discards any earlier capacity, so build falls back to all default
                // limits.
                capacityBuilder = inFeedCapacity == null ? null : new Capacity.CapacityBuilder(inFeedCapacity);
                return this;
            }
            @NonNull
            SettingsBuilder setTtlMillis(@Nullable Long ttlMillis) {
                this.ttlMillis = ttlMillis;
                return this;
            }

            @NonNull
            public Settings build() {
                if (capacityBuilder == null) {
                    capacityBuilder = new Capacity.CapacityBuilder();
                }

                if (ttlMillis == null) {
                    // Default of 30 minutes: 30 × 60 × 1000 = 1,800,000 ms.
                    ttlMillis = 30 * 60 * 1000L;
                }

                return new Settings(capacityBuilder.build(), ttlMillis);
            }
        }
    }


    /**
     * Relays each ad event to every registered callback that is still reachable. Callbacks are
     * held weakly, so registering does not keep a caller alive; cleared references are skipped but
     * stay in the list.
     */
    private static class CallbackDispatcher implements NativeAdCallback {
        @NonNull
        private final LinkedList<WeakReference<NativeAdCallback>> listeners = new LinkedList<>();

        private synchronized void addCallback(@Nullable NativeAdCallback callback) {
            // A null callback becomes a reference that always yields null and is skipped at
            // dispatch. The same callback added twice receives each event twice.
            listeners.add(new WeakReference<>(callback));
        }

        @Override
        public synchronized void onAdLoaded(@NonNull NativeAd ad) {
            for (WeakReference<NativeAdCallback> ref : listeners) {
                NativeAdCallback listener = ref.get();
                if (listener != null) {
                    listener.onAdLoaded(ad);
                }
            }
        }

        @Override
        public synchronized void onAdFailed(@NonNull NativeAd ad, @NonNull ResponseStatus responseStatus) {
            for (WeakReference<NativeAdCallback> ref : listeners) {
                NativeAdCallback listener = ref.get();
                if (listener != null) {
                    listener.onAdFailed(ad, responseStatus);
                }
            }
        }

        @Override
        public synchronized void onAdOpened(@NonNull NativeAd ad) {
            for (WeakReference<NativeAdCallback> ref : listeners) {
                NativeAdCallback listener = ref.get();
                if (listener != null) {
                    listener.onAdOpened(ad);
                }
            }
        }

        @Override
        public synchronized void onAdClicked(@NonNull NativeAd ad) {
            for (WeakReference<NativeAdCallback> ref : listeners) {
                NativeAdCallback listener = ref.get();
                if (listener != null) {
                    listener.onAdClicked(ad);
                }
            }
        }

        @Override
        public synchronized void onAdClosed(@NonNull NativeAd ad) {
            for (WeakReference<NativeAdCallback> ref : listeners) {
                NativeAdCallback listener = ref.get();
                if (listener != null) {
                    listener.onAdClosed(ad);
                }
            }
        }

        @Override
        public synchronized void onAdCompleted(@NonNull NativeAd ad) {
            for (WeakReference<NativeAdCallback> ref : listeners) {
                NativeAdCallback listener = ref.get();
                if (listener != null) {
                    listener.onAdCompleted(ad);
                }
            }
        }
    }

    public interface AvailabilityListener {
        void onAdsAvailable();
    }

    /**
     * One pool per ad unit id, shared by all callers; it is read and written only inside the
     * synchronized static methods.
     */
    private static final HashMap<String, StreamAdSource> INSTANCES = new HashMap<>();
    @NonNull
    private static final EntryComparator COMPARATOR = new EntryComparator();

    @NonNull
    private final CallbackDispatcher adCallbacks = new CallbackDispatcher();
    @NonNull
    private final Handler handler;
    @NonNull
    private final String adUnitId;
    @NonNull
    @VisibleForTesting
    List<Entry> entries;
    @NonNull
    @VisibleForTesting
    Settings settings;
    @Nullable
    @VisibleForTesting
    WeakReference<Context> weakContext;
    @NonNull
    private final LinkedList<WeakReference<AvailabilityListener>> listenerRefs = new LinkedList<>();

    @NonNull
    @VisibleForTesting
    private final Deque<NativeAdImpl> loadingNativeAds;
    @NonNull
    private final Runnable loadAdRunnable;
    /**
     * Upper bound on one batch of requests, recomputed from the context and maxCount whenever
     * either changes.
     */
    @VisibleForTesting
    private int threadCount;
    private boolean dynamicTemplate;

    @NonNull
    public static synchronized StreamAdSource getInstance(@NonNull Context context, @NonNull String adUnitId) {
        StreamAdSource streamAdSource = INSTANCES.get(adUnitId);
        if (streamAdSource == null) {
            streamAdSource = new StreamAdSource(adUnitId);
            INSTANCES.put(adUnitId, streamAdSource);
        }
        streamAdSource.setContext(context);
        return streamAdSource;
    }

    @Keep
    @NonNull
    static synchronized StreamAdSource removeInstance(@NonNull String adUnitId) {
        // Only drops the map entry; the returned pool keeps its entries and any requests still in
        // flight.
        return INSTANCES.remove(adUnitId);
    }

    @UiThread
    private StreamAdSource(@NonNull String adUnitId) {
        // A Handler created without a looper binds to the calling thread's looper, so
        // performLoadAd runs on the thread that first created this pool.
        this(adUnitId, new Settings.SettingsBuilder().build(), new ArrayDeque<NativeAdImpl>(), new Handler());
    }

    @UiThread
    @VisibleForTesting
    StreamAdSource(@NonNull String adUnitId, @NonNull Settings settings,
                   @NonNull Deque<NativeAdImpl> loadingNativeAds,
                   @NonNull Handler handler) {
        this.handler = handler;
        this.adUnitId = adUnitId;
        this.entries = new ArrayList<>(settings.capacity.maxCount);
        this.settings = settings;
        this.loadingNativeAds = loadingNativeAds;

        // A single Runnable is reused for every post, so each tryLoadAd call queues another run of
        // the same task.
        loadAdRunnable = new Runnable() {
            @Override
            public void run() {
                performLoadAd();
            }
        };
    }

    @Override
    public synchronized void onAdLoaded(@NonNull NativeAd ad) {
        NativeAdImpl nativeAdImpl = findLoadingAd((NativeAdImpl) ad);
        if (nativeAdImpl != null) {
            if (nativeAdImpl.isReady()) {
                if (!entries.isEmpty()) {
                    // Picks the most disposable entry; it is removed only if shown or expired. For
                    // example, A (shown) beats B (fresh, 5 hits), so A is evicted. If the top
                    // entry is unshown and fresh, nothing leaves and the pool grows by one.
                    Entry entry = Collections.max(entries, COMPARATOR);
                    if (entry.impressionRecorded || entry.isExpired()) {
                        entry.nativeAd.destroyPending = false;
                        entries.remove(entry);
                        if (entry.hitCount == 0) entry.nativeAd.destroy();
                    }
                }
                // Marks the ad as owned by the pool. An evicted entry has the flag reset just
                // above, so a list that placed it releases it; one never handed out is destroyed.
                nativeAdImpl.destroyPending = true;
                entries.add(new Entry(nativeAdImpl, settings.ttlMillis));
            } else {
                // An ad that finished loading but is not ready is destroyed rather than pooled.
                nativeAdImpl.destroy();
            }
            loadingNativeAds.remove(nativeAdImpl);
            // Posted, so performLoadAd runs only after this method returns, and it does nothing
            // while other requests of the batch are still pending.
            tryLoadAd();

            // Fires on every successful load while the pool holds at least minCount entries, not
            // only when that count is first reached.
            if (entries.size() >= settings.capacity.minCount) {
                notifyAdsAvailable();
            }

            adCallbacks.onAdLoaded(ad);
        }
    }

    @Override
    public synchronized void onAdFailed(@NonNull NativeAd ad, @NonNull ResponseStatus responseStatus) {
        NativeAdImpl nativeAdImpl = findLoadingAd((NativeAdImpl) ad);
        if (nativeAdImpl != null) {
            // A failed request is released and dropped, and no load is scheduled here. The next
            // tryLoadAd from dequeueAd, loadAd or an impression starts the next batch.
            nativeAdImpl.onActivityDestroyed();
            loadingNativeAds.remove(nativeAdImpl);
            adCallbacks.onAdFailed(ad, responseStatus);
        }
    }

    @Override
    public synchronized void onAdOpened(@NonNull NativeAd ad) {
        NativeAdImpl nativeAdImpl = (NativeAdImpl) ad;
        for (Entry entry : entries) {
            if (nativeAdImpl.instanceId.equals(entry.nativeAd.instanceId)) {
                entry.impressionRecorded = true;
                tryLoadAd();
                break;
            }
        }
        adCallbacks.onAdOpened(ad);
    }

    @Override
    public synchronized void onAdClicked(@NonNull NativeAd ad) {
        NativeAdImpl nativeAdImpl = (NativeAdImpl) ad;
        for (Entry entry : entries) {
            // A click on a pooled entry not yet marked shown first runs onAdOpened, so the
            // impression is recorded before the click is relayed. The nested synchronized call is
            // reentrant.
            if (nativeAdImpl.instanceId.equals(entry.nativeAd.instanceId) && !entry.impressionRecorded) {
                onAdOpened(ad);
                break;
            }
        }
        adCallbacks.onAdClicked(ad);
    }

    @Override
    public synchronized void onAdClosed(@NonNull NativeAd ad) {
        adCallbacks.onAdClosed(ad);
    }

    @Override
    public synchronized void onAdCompleted(@NonNull NativeAd ad) {
        adCallbacks.onAdCompleted(ad);
    }

    @VisibleForTesting
    synchronized void setContext(@NonNull Context context) {
        weakContext = new WeakReference<>(context);
        threadCount = ThreadUtils.getThreadCount(context, settings.capacity.maxCount);
    }

    /**
     * Clearing the context makes performLoadAd return early, so no further requests start. Each
     * pooled ad is told its activity is gone, but all entries stay in the list.
     */
    void clear() {
        if (weakContext != null) {
            weakContext.clear();
        }

        for (Entry entry : entries) {
            entry.nativeAd.onActivityDestroyed();
        }
    }

    /**
     * Each call appends both listeners, so repeating a call with the same ones doubles their
     * notifications. It returns before any ad exists; readiness arrives through the listeners.
     */
    public synchronized void loadAd(@Nullable NativeAdCallback nativeAdImplCallback, @Nullable AvailabilityListener availabilityListener) {
        listenerRefs.add(new WeakReference<>(availabilityListener));
        adCallbacks.addCallback(nativeAdImplCallback);
        tryLoadAd();
    }

    /**
     * Rebuilds settings from scratch, so a null argument restores that default instead of keeping
     * the current value. Existing entries keep their original expiry times.
     */
    public synchronized void setSettings(@Nullable Long timeToLiveMillis, @Nullable VideoCapacityConfig inStreamCapacity) {
        settings = new Settings.SettingsBuilder()
                .setTtlMillis(timeToLiveMillis)
                .setCapacity(inStreamCapacity)
                .build();

        Context context = weakContext == null ? null : weakContext.get();
        if (context != null) {
            // Without a live context, the old thread count stays in force until setContext runs.
            threadCount = ThreadUtils.getThreadCount(context, settings.capacity.maxCount);
        }
    }

    @Nullable
    public synchronized NativeAdImpl dequeueAd() {
        NativeAdImpl nativeAdImpl = null;
        tryLoadAd();
        // Expired entries leave the pool on the way to the first fresh one, released as in
        // onAdLoaded.
        while (nativeAdImpl == null && !entries.isEmpty()) {
            Entry entry = entries.remove(0);
            if (entry != null && !entry.isExpired()) {
                // A nonzero hitCount marks the ad as handed out, which later decides whether
                // eviction destroys it.
                entry.hitCount++;
                entries.add(entry);
                nativeAdImpl = entry.nativeAd;
            } else if (entry != null) {
                entry.nativeAd.destroyPending = false;
                if (entry.hitCount == 0) entry.nativeAd.destroy();
            }
        }
        return nativeAdImpl;
    }

    private void tryLoadAd() {
        handler.post(loadAdRunnable);
    }

    private synchronized void performLoadAd() {
        Context context = weakContext == null ? null : weakContext.get();
        // A live context is required, and a new batch waits until every request of the previous
        // one has finished.
        if (context == null || !loadingNativeAds.isEmpty()) {
            return;
        }
        // Fill the gap to maxCount, or, with a full pool, load one replacement per shown or
        // expired entry. Example: maxCount 3 and 3 entries with 1 shown → 1 load.
        int loadAdCount = settings.capacity.maxCount - entries.size();
        if (loadAdCount <= 0) {
            loadAdCount = 0;
            for (Entry entry : entries) {
                if (entry.impressionRecorded || entry.isExpired()) {
                    ++ loadAdCount;
                }
            }
        }

        // loadingNativeAds is empty here, so this equals threadCount. For example, threadCount 2
        // with 3 wanted starts only 2 requests.
        int slotsAvailable = threadCount - loadingNativeAds.size();
        if (loadAdCount > slotsAvailable) {
            loadAdCount = slotsAvailable;
        }

        for (int i = 0; i < loadAdCount; i++) {
            NativeAdImpl nativeAdImpl = new NativeAdImpl(
                    context.getApplicationContext(),
                    adUnitId, null,
                    new StandaloneVisibilityChecker(),
                    this,
                    dynamicTemplate
            );
            nativeAdImpl.setCallback(this);
            // requestAd runs only after the ad is tracked, so its result can be found by
            // findLoadingAd.
            if (loadingNativeAds.add(nativeAdImpl)) {
                nativeAdImpl.requestAd();
            }
        }
    }

    public synchronized void setDynamicTemplate(boolean dynamicTemplate) {
        this.dynamicTemplate = dynamicTemplate;
    }

    /**
     * Matches by instanceId rather than object identity, the same key the callbacks use.
     */
    public synchronized boolean hasAd(@NonNull NativeAdImpl nativeAd) {
        for (Entry entry : entries) {
            if (nativeAd.instanceId.equals(entry.nativeAd.instanceId)) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    private NativeAdImpl findLoadingAd(@NonNull NativeAdImpl nativeAd) {
        NativeAdImpl nativeAdImpl = null;
        for (NativeAdImpl loadingAd : loadingNativeAds) {
            if (nativeAd.instanceId.equals(loadingAd.instanceId)) {
                nativeAdImpl = loadingAd;
                break;
            }
        }
        return nativeAdImpl;
    }

    private synchronized void notifyAdsAvailable() {
        // Cleared references are skipped but never removed from the list.
        for (WeakReference<AvailabilityListener> listenerRef : listenerRefs) {
            AvailabilityListener listener = listenerRef.get();
            if (listener != null) {
                listener.onAdsAvailable();
            }
        }
    }

    public void dump(@NonNull Printer pw, @NonNull String prefix) {
        // Debug listing: the pool's identity hash in hex, then each in-flight request and each
        // pooled ad, indented four spaces deeper.
        pw.println(prefix + "StreamAdSource (adUnitId:" + adUnitId + ") {" + Integer.toHexString(System.identityHashCode(this)) + "}");
        pw.println(prefix + "  loadingNativeAds:");
        for (NativeAdImpl loadingAd : loadingNativeAds) {
            loadingAd.dump(pw, prefix + "    ");
        }
        pw.println(prefix + "  entries:");
        for (Entry entry : entries) {
            entry.nativeAd.dump(pw, prefix + "    ");
        }
    }

    @Override
    public synchronized void onResourcesLoaded(@NonNull PhasedLoadable loadable) {
        if (!loadable.isVideoAllowed()) {
            loadable.completeLoading();
        } else if (getAvailableVideosCount(loadable) < settings.capacity.maxVideoCount) {
            loadable.checkVideoAvailable(this);
        } else {
            loadable.setVideoAvailable(false);
            loadable.completeLoading();
        }
    }

    @Override
    public synchronized void onVideoChecked(boolean available, @NonNull PhasedLoadable loadable) {
        // The count is retaken because entries may change during the check. With maxVideoCount 2
        // and two other unshown video entries, video is turned off even when available.
        loadable.setVideoAvailable(available && getAvailableVideosCount(loadable) < settings.capacity.maxVideoCount);
        loadable.completeLoading();
    }

    private synchronized int getAvailableVideosCount(@NonNull PhasedLoadable phasedLoadable) {
        // Counts unshown pooled ads whose adapter is a PhasedLoadable with video available,
        // leaving out the loadable that is asking.
        int cachedVideos = 0;
        for (Entry entry : entries) {
            if (!entry.impressionRecorded && entry.nativeAd.adapter instanceof PhasedLoadable) {
                PhasedLoadable loadable = (PhasedLoadable)entry.nativeAd.adapter;
                if (loadable != phasedLoadable && loadable.isVideoAvailable()) {
                    ++cachedVideos;
                }
            }
        }
        return cachedVideos;
    }

    @VisibleForTesting
    static class Entry {
        @NonNull
        final NativeAdImpl nativeAd;
        boolean impressionRecorded;
        int hitCount;
        /**
         * Absolute deadline in SystemClock.uptimeMillis, which stops during deep sleep, so time
         * asleep does not age an entry.
         */
        long expireTime;

        Entry(@NonNull NativeAdImpl nativeAd, long ttlMillis) {
            this(nativeAd, false, 0, ttlMillis);
        }

        Entry(@NonNull NativeAdImpl nativeAd, boolean impressionRecorded, int hitCount, long ttlMillis) {
            this.nativeAd = nativeAd;
            this.impressionRecorded = impressionRecorded;
            this.hitCount = hitCount;
            this.expireTime = SystemClock.uptimeMillis() + ttlMillis;
        }

        boolean isExpired() {
            // Inclusive: an entry counts as expired at exactly its deadline millisecond.
            return expireTime <= SystemClock.uptimeMillis();
        }
    }

    /**
     * Larger means more disposable: shown ranks above unshown, then expired above fresh, then more
     * hits above fewer.
     */
    static class EntryComparator implements Comparator<Entry> {
        @Override
        public int compare(Entry lhsEntry, Entry rhsEntry) {
            return compareEntries(lhsEntry, rhsEntry);
        }

        public int compareEntries(Entry lhsEntry, Entry rhsEntry) {
            // Expiry is read live, so the order can change between calls. Example: two unshown,
            // fresh entries with 1 and 3 hits compare as -1, making the 3-hit entry the max; equal
            // ranks return 0.
            int cmp = 0;
            if (lhsEntry.impressionRecorded && !rhsEntry.impressionRecorded) {
                cmp = 1;
            } else if (!lhsEntry.impressionRecorded && rhsEntry.impressionRecorded) {
                cmp = -1;
            } else if (lhsEntry.isExpired() && !rhsEntry.isExpired()) {
                cmp = 1;
            } else if (!lhsEntry.isExpired() && rhsEntry.isExpired()) {
                cmp = -1;
            } else if (lhsEntry.hitCount < rhsEntry.hitCount) {
                cmp = -1;
            } else if (lhsEntry.hitCount > rhsEntry.hitCount) {
                cmp = 1;
            }
            return cmp;
        }
    }
}
