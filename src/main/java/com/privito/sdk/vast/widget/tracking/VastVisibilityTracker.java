/*
 * Reports when a view switches between visible and not visible. The tracker registers itself as a
 * pre-draw listener on the observer of the view's decor or root view. Each pre-draw schedules at
 * most one check 200 ms later on the main-looper handler. That check asks the checker and calls
 * the listener only when the result differs from the last one reported. detach unregisters the
 * listener and drops the callback.
 */
package com.privito.sdk.vast.widget.tracking;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.view.View;
import android.view.ViewTreeObserver;

import com.privito.sdk.vast.util.VASTLog;

import java.lang.ref.WeakReference;

public class VastVisibilityTracker implements ViewTreeObserver.OnPreDrawListener {

	private static final int VISIBILITY_CHECK_DELAY_MS = 200;

	public static interface VisibilityListener {
		public void onVisibilityChanged(@NonNull View view, boolean visible);
	}

	private final VastVisibilityChecker visibilityChecker;

	@Nullable
	private VisibilityListener listener;

	@NonNull
	private final Handler handler;

	@NonNull
	private final View view;

	@Nullable
	@VisibleForTesting
	WeakReference<ViewTreeObserver> observerRef;

	@NonNull
	private final VisibilityCheckTask checkTask;

	private boolean pending;

	@Nullable
	private Boolean lastVisible;

	public VastVisibilityTracker(@NonNull View view) {
		// The single-argument form requires 100% of the view to be visible.
		this(view, 100);
	}

	public VastVisibilityTracker(@NonNull View hostAdView, int minPercent) {
		this(hostAdView, new PercentVisibilityChecker(minPercent), new Handler(Looper.getMainLooper()));
	}

	@VisibleForTesting
	VastVisibilityTracker(@NonNull View view, @NonNull VastVisibilityChecker visibilityChecker,
					   @NonNull Handler handler) {
		this.handler = handler;
		this.view = view;
		this.visibilityChecker = visibilityChecker;
		this.checkTask = new VisibilityCheckTask();

		registerPreDrawListener(view);
	}

	@Nullable
	private static View findDecorView(@NonNull View host) {
		final Context context = host.getContext();
		if (context instanceof Activity) {
			return ((Activity)context).getWindow().getDecorView();
		}
		View rootView = host.getRootView();
		if (rootView != null) {
			final View contentView = rootView.findViewById(android.R.id.content);
			if (contentView != null) {
				rootView = contentView;
			}
		}
		return rootView;
	}

	private void scheduleCheck() {
		// The pending flag coalesces checks: many pre-draws within 200 ms produce one check, and
		// the flag is cleared when that check starts.
		if (!pending) {
			pending = true;
			handler.postDelayed(checkTask, VISIBILITY_CHECK_DELAY_MS);
		}
	}

	@VisibleForTesting
	class VisibilityCheckTask implements Runnable {
		@Override
		public void run() {
			pending = false;

			final boolean visible = visibilityChecker.isVisible(view);
			// A null lastVisible means nothing has been reported yet, so the first check always
			// notifies, even when the result is false.
			if (lastVisible == null || lastVisible != visible) {
				lastVisible = visible;
				if (listener != null) {
					listener.onVisibilityChanged(view, lastVisible);
				}
			}
		}
	}

	private void registerPreDrawListener(@NonNull View view) {
		final View decorView = findDecorView(view);
		if (decorView == null) {
			VASTLog.e("Can't add OnPreDrawListener for a view without root");
			return;
		}
		final ViewTreeObserver observer = decorView.getViewTreeObserver();

		final ViewTreeObserver cachedObserver = this.observerRef == null? null : this.observerRef.get();
		// A dead observer is accepted only if one is already cached.
		if (observer.isAlive() || cachedObserver != null) {

			// Adds the listener only for an observer not already cached, so re-registering on the
			// same observer does not add it twice. The observer is held weakly.
			if (!observer.equals(cachedObserver)) {
				observer.addOnPreDrawListener(this);
				this.observerRef = new WeakReference<ViewTreeObserver>(observer);
			}
			// Schedules an initial check without waiting for the next draw.
			scheduleCheck();
		} else {
			VASTLog.e("Can't add OnPreDrawListener for a view without alive ViewTreeObserver");
		}
	}

	public void detach() {
		if (observerRef != null) {
			final ViewTreeObserver observer = observerRef.get();
			if (observer != null && observer.isAlive()) {
				observer.removeOnPreDrawListener(this);
			}
			observerRef.clear();
		}

		this.pending = false;
		this.handler.removeMessages(0);
		// With the listener cleared, a check that still runs afterwards notifies nobody.
		this.listener = null;
	}

	public void setListener(@Nullable VisibilityListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onPreDraw() {
		scheduleCheck();
		// Returning true lets the draw proceed.
		return true;
	}
}
