/*
 * Tracks a set of views by listening for pre-draw passes on their window's root view tree and
 * turning those passes into throttled visibility reports. Each startTracking call registers this
 * object on the root's ViewTreeObserver unless it is the one already held. Each pre-draw then
 * schedules one PreDrawNotifier run on the handler after ViewVisibilityTracker.THROTTLE_MILLIS.
 * The visibilityScheduled flag is shared by scheduleNotification and the notifier, so at most one
 * run is pending at a time.
 */
package com.privito.sdk.mediation;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.util.Printer;
import android.view.View;
import android.view.ViewTreeObserver;

import com.privito.sdk.nativead.NativeAdView;
import com.privito.sdk.utils.ViewTreeUtils;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public class PreDrawVisibilityTracker extends VisibilityTracker implements ViewTreeObserver.OnPreDrawListener {
    /**
     * Counts pre-draw callbacks; only toString and dump read it.
     */
    private int preDrawCounter;
    private boolean visibilityScheduled;

    /**
     * Held weakly so the tracker doesn't keep a detached window's observer alive; it is compared
     * against the current root's observer to avoid registering twice on the same one.
     */
    @Nullable
    @VisibleForTesting
    WeakReference<ViewTreeObserver> observerRef;

    @NonNull
    private final Handler handler;
    @NonNull
    private final PreDrawNotifier notifier;

    PreDrawVisibilityTracker() {
        // A main-looper handler, so notifier runs and listener callbacks happen on the UI thread.
        this(new WeakHashMap<View, TrackedEntry>(10), new Handler(Looper.getMainLooper()));
    }

    @VisibleForTesting
    PreDrawVisibilityTracker(@NonNull Map<View, TrackedEntry> trackedViews, @NonNull Handler handler) {
        super(trackedViews);
        this.handler = handler;
        this.notifier = new PreDrawNotifier();
    }

    @Override
    public void clear() {
        visibilityScheduled = false;
        // Handler.postDelayed posts its Runnable as a message with what 0, so this drops a pending
        // notifier; the flag is reset so the next pre-draw can post a fresh one. This is also
        // reached from destroy, because the base destroy calls clear.
        handler.removeMessages(0);
        super.clear();
    }

    @Override
    public void destroy() {
        if (observerRef != null) {
            final ViewTreeObserver treeObserver = observerRef.get();
            // Only a live observer can be unregistered from, so a dead one is left alone and only
            // the reference is cleared.
            if (treeObserver != null && treeObserver.isAlive()) {
                treeObserver.removeOnPreDrawListener(this);
            }
            observerRef.clear();
        }
        super.destroy();
    }

    @Override
    protected void startTracking(@NonNull View view) {
        final View root = ViewTreeUtils.findRootView(view);
        if (root != null) {
            final ViewTreeObserver currentObserver = root.getViewTreeObserver();
            final ViewTreeObserver storedObserver = (observerRef == null) ? null : observerRef.get();
            // Registration and scheduling happen when the root's observer is alive or one was
            // stored earlier; with neither, or with no root, the view stays in the map but no
            // check is scheduled here.
            if (currentObserver.isAlive() || storedObserver != null) {
                if (!currentObserver.equals(storedObserver)) {
                    currentObserver.addOnPreDrawListener(this);
                    observerRef = new WeakReference<>(currentObserver);
                }
                // Scheduling even when already registered gives the new view a first check within
                // the throttle window, without waiting for a draw.
                scheduleNotification();
            }
        }
    }

    @Override
    public boolean onPreDraw() {
        preDrawCounter++;
        scheduleNotification();
        // Returning true lets the frame draw; this listener only observes.
        return true;
    }

    private void scheduleNotification() {
        if (!visibilityScheduled) {
            // Example: ten pre-draws within 100 ms set the flag on the first and post once; the
            // other nine skip this branch.
            visibilityScheduled = true;
            handler.postDelayed(notifier, ViewVisibilityTracker.THROTTLE_MILLIS);
        }
    }

    @Override
    public void dump(@NonNull Printer pw, @NonNull String prefix) {
        final int hash = System.identityHashCode(this);
        pw.println(prefix + "PreDrawVisibilityTracker (" + toString() + ") {" + Integer.toHexString(hash) + "}");
        for (Map.Entry<View, TrackedEntry> entry : trackedViews.entrySet()) {
            if (entry.getKey() instanceof NativeAdView) {
                ((NativeAdView) entry.getKey()).dump(pw, prefix + "  ");
            } else {
                pw.println(prefix + "  " + entry.getKey().toString());
            }
        }
    }

    @NonNull
    @Override
    public String toString() {
        return super.toString() + "preDrawCounter:" + preDrawCounter + ", visibilityScheduled:" + visibilityScheduled;
    }

    private class PreDrawNotifier extends VisibilityNotifier {
        @Override
        public void run() {
            // Cleared before the base run, so a pre-draw triggered during the listener callback
            // can queue the next run.
            visibilityScheduled = false;
            super.run();
        }
    }
}
