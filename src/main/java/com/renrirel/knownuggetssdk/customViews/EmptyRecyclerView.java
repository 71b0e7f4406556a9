/*
 * Keeps a RecyclerView and a separate empty view in step, so only one of them is visible at a
 * time. setAdapter moves one AdapterDataObserver onto each new adapter, and that observer
 * re-checks the item count after changes, inserts and removals. setEmptyView re-checks only once
 * an adapter exists. Nothing is toggled until an empty view has been set.
 */
package com.renrirel.knownuggetssdk.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class EmptyRecyclerView extends RecyclerView {

    private View emptyView = null;

    /**
     * Only callbacks that can change the item count trigger a refresh; range changes and moves
     * keep the count the same and just call super.
     */
    final RecyclerView.AdapterDataObserver adapterDataObserver = new AdapterDataObserver() {

        @Override
        public void onChanged() {
            super.onChanged();
            refreshEmptyState(EmptyRecyclerView.this);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            super.onItemRangeChanged(positionStart, itemCount);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            super.onItemRangeChanged(positionStart, itemCount, payload);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            refreshEmptyState(EmptyRecyclerView.this);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            super.onItemRangeMoved(fromPosition, toPosition, itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            refreshEmptyState(EmptyRecyclerView.this);
        }

    };

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called from the observer with the outer instance to run the visibility check again after a
     * data change.
     */
    static void refreshEmptyState(EmptyRecyclerView recyclerView) {
        recyclerView.updateEmptyView();
    }

    // Shows the empty view in place of the list while the adapter has no items.
    private void updateEmptyView() {
        if (emptyView != null) {
            // An adapter with 0 items gives a VISIBLE empty view and a GONE list; with 3 items the
            // empty view is GONE and the list VISIBLE; a null adapter counts as empty.
            emptyView.setVisibility(getAdapter() == null || getAdapter().getItemCount() == 0 ? View.VISIBLE : View.GONE);
            setVisibility(getAdapter() == null || getAdapter().getItemCount() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        // Read before super.setAdapter replaces it, so the observer can be detached from the
        // previous adapter and is never left registered on two adapters at once.
        RecyclerView.Adapter<?> oldAdapter = getAdapter();
        super.setAdapter(adapter);

        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(adapterDataObserver);
        }
        if (adapter != null) {
            adapter.registerAdapterDataObserver(adapterDataObserver);
        }
        updateEmptyView();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        // Before an adapter is set the list is still loading, so the empty view stays as it is.
        if (getAdapter() != null) {
            updateEmptyView();
        }
    }

}
