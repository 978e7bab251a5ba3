/*
 * Represents one queued change to a RecyclerView adapter. Each subclass holds a position, and when
 * applied on the UI thread it sends the matching notification to the adapter it is given.
 */
package com.privito.sdk.nativead.recyclerview;

import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;

abstract class DiffOperation {

    @UiThread
    abstract void apply(@NonNull RecyclerView.Adapter adapter);

    static class RemoveOperation extends DiffOperation {
        final int position;

        RemoveOperation(final int position) {
            this.position = position;
        }

        @UiThread
        @Override
        void apply(@NonNull final RecyclerView.Adapter adapter) {
            adapter.notifyItemRemoved(position);
        }
    }

    static class InsertOperation extends DiffOperation {
        final int position;

        InsertOperation(final int position) {
            this.position = position;
        }

        @UiThread
        @Override
        void apply(@NonNull final RecyclerView.Adapter adapter) {
            // An insert at position 0 or below falls back to notifyDataSetChanged, which rebinds
            // every item instead of signalling a single insertion.
            if (position > 0) {
                adapter.notifyItemInserted(position);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
