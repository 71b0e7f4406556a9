package nugget.ui.list;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Holds an untyped list of items. Ids are stable only in the sense that each id equals its
 * position, so a row keeps its id until items before it change.
 */
public abstract class ItemListAdapter extends RecyclerView.Adapter {
    private final ArrayList items = new ArrayList<>();

    /**
     * Stable ids must be switched on before an observer attaches, so this runs in the constructor.
     */
    ItemListAdapter() {
        setHasStableIds(true);
    }

    /**
     * Subclasses that wish to access items in the list should use this method
     *
     * @param position item position in the list
     * @return item data object
     */
    public Object getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside 0 to size minus one.
        return items.get(position);
    }

    /**
     * Clear the list
     */
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Add items to the list
     *
     * @param objects list of objects to add
     */
    public void addItems(Collection objects) {
        // A null collection is ignored and no change is reported. An empty one still triggers a
        // full refresh.
        if (objects != null) {
            items.addAll(objects);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so inserting or removing earlier items changes the ids of
        // every later row.
        return position;
    }
}
