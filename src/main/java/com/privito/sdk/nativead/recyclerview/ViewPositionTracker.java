/*
 * Scroll listener that works out the first and last visible adapter positions of a RecyclerView
 * and reports them when they change. The first onScrolled computes the range at once; later, any
 * non-zero scroll only marks a pending update, which runs when the scroll state returns to idle.
 * LayoutManagerHolder keeps one VisibleViewFinder per layout manager, and the finder walks the
 * children, testing each for overlap with the padded area along the scroll axis. One VisibleRange
 * instance is updated in place and handed to the listener each time.
 */
package com.privito.sdk.nativead.recyclerview;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.util.Printer;
import android.view.View;

class ViewPositionTracker extends RecyclerView.OnScrollListener {
    /**
     * Receives the same mutable VisibleRange object on every change.
     */
    @NonNull
    private final VisibleRangeListener listener;
    @NonNull
    private final VisibleRange visibleRange;
    @NonNull
    private final ViewPositionTracker.LayoutManagerHolder layoutManagerHolder;
    /**
     * Stays false until the first onScrolled; RecyclerView also calls onScrolled with zero deltas
     * after a layout changes the visible items, so the first range does not wait for a real
     * scroll.
     */
    @VisibleForTesting
    boolean hasScrolled;
    /**
     * Set by any non-zero scroll and cleared when the range is recomputed on idle.
     */
    @VisibleForTesting
    boolean scrollPending;
    /**
     * Starts at 0, which is SCROLL_STATE_IDLE, so isIdle is true before any state callback.
     */
    private int scrollState;

    interface VisibleRangeListener {
        void onVisibleRangeChanged(@NonNull VisibleRange visibleRange);
    }

    ViewPositionTracker(@NonNull VisibleRangeListener listener) {
        this(new LayoutManagerHolder(), new VisibleRange(), listener);
    }

    @VisibleForTesting
    ViewPositionTracker(@NonNull LayoutManagerHolder layoutManagerHolder,
                        @NonNull VisibleRange visibleRange,
                        @NonNull VisibleRangeListener listener) {
        this.layoutManagerHolder = layoutManagerHolder;
        this.visibleRange = visibleRange;
        this.listener = listener;
    }

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        // Recomputes once per scroll, when it settles; the new state is stored after this, so
        // isIdle reflects it.
        if (newState == RecyclerView.SCROLL_STATE_IDLE && scrollPending) {
            scrollPending = false;
            updateVisibleRange(recyclerView);
        }
        scrollState = newState;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        if (!hasScrolled) {
            // first callback: compute the initial visible range
            updateVisibleRange(recyclerView);
            hasScrolled = true;
        }

        // Zero-delta calls after the first do not schedule a recompute.
        if (dx != 0 || dy != 0) {
            scrollPending = true;
        }
    }

    @NonNull
    VisibleRange getVisibleRange() {
        return visibleRange;
    }

    boolean isIdle() {
        return scrollState == RecyclerView.SCROLL_STATE_IDLE;
    }

    void dump(@NonNull Printer pw, @NonNull String prefix) {
        pw.println(prefix + "ViewPositionTracker {" + Integer.toHexString(System.identityHashCode(this)) + "}");
        visibleRange.dump(pw, prefix + "  ");
    }

    @VisibleForTesting
    void updateVisibleRange(@NonNull RecyclerView recyclerView) {
        // The layout manager is read again each time, so a swapped manager gets a new finder.
        layoutManagerHolder.setLayoutManager(recyclerView.getLayoutManager());
        final View startVisibleView = layoutManagerHolder.getFirstVisibleView();
        final View endVisibleView = layoutManagerHolder.getLastVisibleView();

        // No visible child was found, for example with no children or no orientation helper; the
        // range and listener are left untouched.
        if (startVisibleView == null || endVisibleView == null) {
            return;
        }

        final int start = recyclerView.getChildAdapterPosition(startVisibleView);
        final int end = recyclerView.getChildAdapterPosition(endVisibleView);
        // Either view has no known adapter position, so the range is left as it was.
        if (start == RecyclerView.NO_POSITION || end == RecyclerView.NO_POSITION) {
            return;
        }
        if (visibleRange.updateRange(start, end)) {
            listener.onVisibleRangeChanged(visibleRange);
        }
    }

    static class LayoutManagerHolder {
        @Nullable
        private RecyclerView.LayoutManager layoutManager;
        @Nullable
        private VisibleViewFinder viewFinder;

        private void setLayoutManager(@Nullable RecyclerView.LayoutManager newLayoutManager) {
            // Compared by reference; a different manager drops the cached finder, and the next
            // lookup builds one for it.
            if (layoutManager != newLayoutManager) {
                this.layoutManager = newLayoutManager;
                this.viewFinder = null;
            }
        }

        @Nullable
        View getFirstVisibleView() {
            return layoutManager == null ? null : getViewFinder(layoutManager).findFirstVisibleView();
        }

        @Nullable
        View getLastVisibleView() {
            return layoutManager == null ? null : getViewFinder(layoutManager).findLastVisibleView();
        }

        @NonNull
        private VisibleViewFinder getViewFinder(@NonNull RecyclerView.LayoutManager layoutManager) {
            if (viewFinder == null) {
                viewFinder = new VisibleViewFinder(layoutManager);
            }
            return viewFinder;
        }
    }

    @VisibleForTesting
    /*package*/ static final class VisibleViewFinder {
        @NonNull
        private final RecyclerView.LayoutManager layoutManager;
        @Nullable
        @VisibleForTesting
        final OrientationHelper orientationHelper;

        /*package*/ VisibleViewFinder(@NonNull RecyclerView.LayoutManager layoutManager) {
            this(layoutManager, createOrientationHelper(layoutManager));
        }

        @VisibleForTesting
        VisibleViewFinder(@NonNull RecyclerView.LayoutManager layoutManager, @Nullable OrientationHelper orientationHelper) {
            this.layoutManager = layoutManager;
            this.orientationHelper = orientationHelper;
        }

        @Nullable
        private static OrientationHelper createOrientationHelper(@NonNull RecyclerView.LayoutManager layoutManager) {
            // Null when the manager scrolls both ways, which makes every lookup return null. A
            // manager that scrolls neither way gets a horizontal helper.
            return (layoutManager.canScrollVertically() && layoutManager.canScrollHorizontally()) ? null
                    : layoutManager.canScrollVertically() ? OrientationHelper.createVerticalHelper(layoutManager)
                    : OrientationHelper.createHorizontalHelper(layoutManager);
        }

        @Nullable
        @VisibleForTesting
        View findFirstVisibleView() {
            return findVisibleView(0, layoutManager.getChildCount());
        }

        @Nullable
        @VisibleForTesting
        View findLastVisibleView() {
            // Walks from the last child down to index 0; the exclusive bound -1 stops it after
            // index 0.
            return findVisibleView(layoutManager.getChildCount() - 1, -1);
        }

        @Nullable
        private View findVisibleView(int from, int to) {
            if (orientationHelper != null) {
                final int layoutStart = orientationHelper.getStartAfterPadding();
                final int layoutEnd = orientationHelper.getEndAfterPadding();

                // The direction comes from the bounds, for example from 4 to -1 gives -1. With no
                // children both calls get from == to, so the loop never runs.
                final int step = to > from ? 1 : -1;
                for (int index = from; index != to; index += step) {
                    final View childAt = layoutManager.getChildAt(index);
                    final int childStart = orientationHelper.getDecoratedStart(childAt);
                    final int childEnd = orientationHelper.getDecoratedEnd(childAt);

                    // Strict comparisons: a child whose decorated end equals the layout start, or
                    // whose start equals the layout end, only touches the edge and is skipped.
                    // With layoutStart 0, a child from -50 to 0 is skipped and one from -50 to 1
                    // counts.
                    if (childStart < layoutEnd && childEnd > layoutStart) {
                        return childAt;
                    }
                }
            }
            return null;
        }
    }
}
