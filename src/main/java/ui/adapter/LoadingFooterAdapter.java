/*
 * Adapts a subclass-supplied item list that can end in a loader footer item. showLoader appends
 * the item from createLoaderItem and sets the loading flag. While the flag is set the last
 * position reports view type 1 and every other position type 0, and the create and bind methods
 * route each type to its subclass hook. hideLoader clears the flag and drops the last item, so it
 * expects the footer to still be last.
 */
package ui.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class LoadingFooterAdapter extends RecyclerView.Adapter {
    private boolean loading;

    public Object getItem(int pos) {
        return getItems().get(pos);
    }

    protected abstract RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType);

    protected abstract void bindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    /**
     * The new item is always last, so size minus one is its position; a fourth item is reported
     * inserted at 3.
     */
    public void addItem(Object item) {
        getItems().add(item);
        notifyItemInserted(getItems().size() - 1);
    }

    public void addItems(List spamList) {
        for (Object spam : spamList) {
            addItem(spam);
        }
    }

    @Override
    public int getItemCount() {
        // Zero for a null list here, but the other methods call getItems() unchecked, so it must
        // be non-null before adding or loading.
        if (getItems() != null) {
            return getItems().size();
        } else {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // while loading, the last item is the loader footer
        boolean isLoaderItem = position == getItems().size() - 1 && loading;

        if (isLoaderItem) {
            return 1;
        }
        return 0;
    }

    protected abstract RecyclerView.ViewHolder createLoaderViewHolder(ViewGroup parent, int viewType);

    protected abstract void bindLoaderViewHolder(RecyclerView.ViewHolder holder, int position);


    protected abstract List getItems();

    protected abstract Object createLoaderItem();

    protected boolean isLoading() {
        return loading;
    }

    public void showLoader() {
        loading = true;
        addItem(createLoaderItem());
    }

    public void hideLoader() {
        // The flag is cleared before removal; the last item is removed and reported only when it
        // is non-null.
        loading = false;
        int pos = getItems().size() - 1;
        Object spam = getItem(pos);
        if (spam != null) {
            getItems().remove(pos);
            notifyItemRemoved(pos);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the type the holder was created with; any type other than 0 or 1 binds
        // nothing.
        switch (holder.getItemViewType()) {
            case 0:
                bindItemViewHolder(holder, position);
                break;
            case 1:
                bindLoaderViewHolder(holder, position);
                break;
            default:

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType only yields 0 or 1; any other type throws.
        switch (viewType) {
            case 0:
                return createItemViewHolder(parent, viewType);
            case 1:
                return createLoaderViewHolder(parent, viewType);
            default:
                throw new RuntimeException("Invalid view type");
        }
    }

}
