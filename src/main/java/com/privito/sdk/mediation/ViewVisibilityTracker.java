/*
 * Watches one view. It registers as a pre-draw listener on the root view's observer and runs at
 * most one check per THROTTLE_MILLIS window; each check asks a VisibilityChecker whether the view
 * meets the options and tells the listener visible or invisible. The scheduled flag is shared by
 * scheduleCheck and the check runnable, so bursts of draws collapse into one pending check. Only
 * weak references to the view and the observer are held, and once the view is collected the next
 * check destroys the tracker. stop and resume detach from and reattach to the same observer.
 */
package com.privito.sdk.mediation;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Printer;
import android.view.View;
import android.view.ViewTreeObserver;

import com.privito.sdk.nativead.NativeAdView;
import com.privito.sdk.utils.ViewTreeUtils;

import java.lang.ref.WeakReference;

public class ViewVisibilityTracker implements ViewTreeObserver.OnPreDrawListener {
    /**
     * Delay in milliseconds between a trigger and its check; PreDrawVisibilityTracker uses the
     * same value.
     */
    public static final int THROTTLE_MILLIS = 100;

    @NonNull
    private final Handler handler;
    @NonNull
    private final Runnable checkRunnable;
    @NonNull
    private final WeakReference<ViewTreeObserver> observerRef;
    @NonNull
    private final WeakReference<View> viewRef;

    @Nullable
    private Listener listener;
    private boolean scheduled;

    @Nullable
    public static ViewVisibilityTracker from(@NonNull View view, @NonNull VisibilityOptions options,
                                             @NonNull VisibilityChecker checker) {
        ViewVisibilityTracker tracker = null;
        // The observer comes from the root, so a draw anywhere in the window triggers a check.
        final View root = ViewTreeUtils.findRootView(view);
        if (root != null) {
            final ViewTreeObserver observer = root.getViewTreeObserver();
            // A null or dead observer means no tracker is built and the caller gets null.
            if (observer != null && observer.isAlive()) {
                tracker = new ViewVisibilityTracker(view, checker, options, observer);
            }
        }
        return tracker;
    }

    private ViewVisibilityTracker(@NonNull View view, @NonNull VisibilityChecker checker,
                                  @NonNull VisibilityOptions options, @NonNull ViewTreeObserver viewTreeObserver) {
        this(view, checker, options, viewTreeObserver, new Handler(Looper.getMainLooper()));
    }

    private ViewVisibilityTracker(@NonNull final View view, @NonNull final VisibilityChecker checker,
                                  @NonNull final VisibilityOptions options,
                                  @NonNull final ViewTreeObserver viewTreeObserver, @NonNull Handler handler) {
        this.handler = handler;
        this.observerRef = new WeakReference<>(viewTreeObserver);
        this.viewRef = new WeakReference<>(view);
        this.checkRunnable = new Runnable() {
            @Override
            public void run() {
                scheduled = false;
                final View checkedView = viewRef.get();
                if (checkedView != null) {
                    // Without a listener the result is discarded; with one, it is called after
                    // every check, not only when the result changes.
                    if (listener != null) {
                        if (checker.isVisible(checkedView, options)) {
                            listener.onViewVisible(checkedView);
                        } else {
                            listener.onViewInvisible(checkedView);
                        }
                    }
                } else {
                    // The view was collected, so the tracker stops listening and releases its
                    // observer reference.
                    destroy();
                }
            }
        };
        // Listening starts at once and a first check is posted, so a result arrives within 100 ms
        // even if nothing is drawn.
        viewTreeObserver.addOnPreDrawListener(this);
        scheduleCheck();
    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    public void stop() {
        // The pending check is dropped with its flag, so a resume's scheduleCheck posts a new one.
        handler.removeCallbacks(checkRunnable);
        scheduled = false;
        final ViewTreeObserver observer = observerRef.get();
        // A dead observer can't be unregistered from, so that step is skipped; the reference is
        // kept for resume.
        if (observer != null && observer.isAlive()) {
            observer.removeOnPreDrawListener(this);
        }
    }

    public void resume() {
        final ViewTreeObserver observer = observerRef.get();
        // After destroy the weak references are cleared, so this branch is skipped and the tracker
        // stays stopped.
        if (observer != null && observer.isAlive()) {
            observer.addOnPreDrawListener(this);
            scheduleCheck();
        }
    }

    public void destroy() {
        stop();
        observerRef.clear();
        viewRef.clear();
    }

    @Nullable
    public View getView() {
        return viewRef.get();
    }

    @Override
    public boolean onPreDraw() {
        scheduleCheck();
        // Returning true lets the frame draw; the tracker only observes.
        return true;
    }

    private void scheduleCheck() {
        if (!scheduled) {
            scheduled = true;
            // Example: 20 pre-draws inside 100 ms post one check; the first pre-draw after that
            // check runs posts the next.
            handler.postDelayed(checkRunnable, THROTTLE_MILLIS);
        }
    }

    public void dump(@NonNull Printer pw, @NonNull String prefix) {
        final int hash = System.identityHashCode(this);
        pw.println(prefix + "ViewVisibilityTracker(scheduled:" + scheduled + ") {" + Integer.toHexString(hash) + "}");
        pw.println(prefix + "  trackedView:");
        final View trackedView = viewRef.get();
        if (trackedView instanceof NativeAdView) {
            ((NativeAdView) trackedView).dump(pw, prefix + "    ");
        } else {
            pw.println(prefix + "    " + trackedView);
        }
    }

    public interface Listener {
        void onViewVisible(@NonNull View view);

        void onViewInvisible(@NonNull View view);
    }
}
