package com.privito.sdk.nativead;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.privito.sdk.logger.Logger;

/**
 * Abstract array-adapter class, which allows adding views to original content.
 * Original content function entirely transparently.
 *
 * Original functions works as intended, except item position uses in
 * {@link #getItem(int)}, {@link #getItemId(int)} and {@link #getView(int, View, ViewGroup)}.
 *
 * Those 3 functions works in two modes:
 *  - if there is original index for position given
 *  then behavior is equal to original functions;
 *  - if position does not match any original content
 *  then those functions expects inner implementation to return proper value.
 *
 * If {@link #getView(int, View, ViewGroup)} makes some modification to returned view
 * then following steps expected to be made:
 * 1) Short-circuit calling {@link #getView(int, View, ViewGroup)},
 *      if original view modification handled by {@link #onBindView(View, int)};
 * 2) Verify position type within {@link #onBindView(View, int)} using
 *  {@link #isPlacedPosition(int)} and {@link #getOriginalPosition(int)}.
 */
public abstract class PlacedBaseAdapter extends BaseAdapter implements PlacedAdapterDelegate {

    @NonNull
    private final Adapter adapter;
    @Nullable
    private View stubView;

    /**
     * Creates solid wrapper around given adapter.
     */
    @UiThread
    public PlacedBaseAdapter(@NonNull BaseAdapter adapter) {
        this.adapter = adapter;
    }

    @NonNull
    @VisibleForTesting
    static View createStubView(@NonNull Context context) {
        final View stubView = new View(context);
        stubView.setBackgroundResource(android.R.color.transparent);
        return stubView;
    }

    @Override
    public int getCount() {
        // return here total count of items to be exposed by PlacedBaseAdapter,
        // which includes count of items of wrapped adapter,
        // and count of added items.
        return getAdjustedCount();
    }

    @Override
    public boolean isEmpty() {
        return adapter.isEmpty();
    }

    @Override
    @Nullable
    public Object getItem(int position) {
        // Positions taken by placed items are answered by the delegate; all others are mapped back
        // to the wrapped adapter's own index.
        return isPlacedPosition(position)
                ? getPlacedItem(position)
                : adapter.getItem(getOriginalPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return isPlacedPosition(position)
                ? getPlacedItemId(position)
                : adapter.getItemId(getOriginalPosition(position));
    }

    @Override
    @Nullable
    @UiThread
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A convert view is given to only one side: an instantiated view goes to the placed-view
        // path, any other view to the wrapped adapter, so neither gets a view of the wrong kind.
        final boolean viewInstantiated = isViewInstantiated(convertView);
        final View placedView = getPlacedView(position, viewInstantiated ? convertView : null, parent);
        final View actualView = placedView != null
                ? placedView
                : getOriginalView(position, !viewInstantiated ? convertView : null, parent);
        // When neither side can produce a view, such as after an unsynchronized update, a
        // transparent stub is returned so the list never gets null.
        if (actualView != null) {
            onBindView(actualView, position);
        } else {
            return getStubView(parent.getContext());
        }
        return actualView;
    }

    @Override
    public int getItemViewType(int position) {
        // since added types can be returned as last view types,
        // it is up to implementation to return appropriate values
        return isPlacedPosition(position)
                ? getPlacedItemViewType(position) + adapter.getViewTypeCount() - 1
                : adapter.getItemViewType(getOriginalPosition(position));
    }

    @Override
    public int getViewTypeCount() {
        return getPlacedViewTypeCount() + adapter.getViewTypeCount();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Placed items are always enabled, so this is true only when every wrapped item is enabled
        // as well.
        return adapter instanceof ListAdapter && ((ListAdapter) adapter).areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return isPlacedPosition(position)
                || adapter instanceof ListAdapter && ((ListAdapter) adapter).isEnabled(getOriginalPosition(position));
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    /**
     * Subscription point for followers to any following actual adapter updated state.
     */
    @CallSuper
    protected void observeAdapter() {
        // The delegate's original count must follow the wrapped adapter; invalidation resets it to
        // 0 before the change is passed on.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                setOriginalCount(adapter.getCount());
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                setOriginalCount(0);
                notifyDataSetInvalidated();
            }
        });
        // Seeds the original count now, because the observer only fires on later changes.
        setOriginalCount(adapter.getCount());
        registerPlacedDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    @Nullable
    @UiThread
    @VisibleForTesting
    View getOriginalView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        final int originalPosition = getOriginalPosition(position);
        final int originalCount = adapter.getCount();
        // The delegate can map to an index past the wrapped adapter's current size when the counts
        // are out of sync; null tells getView to fall back to the stub.
        if (originalPosition >= originalCount) {
            Logger.error(
                    "Adapter content has unsynchronized updates: unable to clarify original view to return "
                            + "for position = " + originalPosition + ", "
                            + "with total adapter content size = " + originalCount
            );
            return null;
        }
        return adapter.getView(originalPosition, convertView, parent);
    }

    @NonNull
    @UiThread
    @VisibleForTesting
    View getStubView(@NonNull Context context) {
        // One stub view is created lazily and reused while no list holds it; a stub already in the
        // list is replaced, so two unresolved positions never share one view.
        if (stubView == null || stubView.getParent() != null) stubView = createStubView(context);
        return stubView;
    }
}
