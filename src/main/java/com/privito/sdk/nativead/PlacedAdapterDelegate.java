/*
 * Contract a wrapping list adapter uses to mix placed items into the wrapped adapter's content: it
 * maps adjusted positions to original ones, gives the total count and supplies items, views, ids
 * and view types for placed positions.
 */
package com.privito.sdk.nativead;

import android.database.DataSetObserver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

public interface PlacedAdapterDelegate {
    @Nullable
    Object getPlacedItem(int position);

    boolean isPlacedPosition(int position);

    int getOriginalPosition(int adjustedPosition);

    void setOriginalCount(int originalCount);

    void registerPlacedDataSetObserver(@NonNull DataSetObserver observer);

    boolean isViewInstantiated(@Nullable View view);

    @Nullable
    View getPlacedView(int position, @Nullable View convertView, @Nullable ViewGroup parent);

    void onBindView(@NonNull View view, int adjustedPosition);

    int getAdjustedCount();

    int getPlacedViewTypeCount();

    /**
     * PlacedBaseAdapter shifts this value by the wrapped adapter's view type count minus one.
     */
    int getPlacedItemViewType(int adjustedPosition);

    long getPlacedItemId(int adjustedPosition);
}
