/*
 * Base for list adapters that show only the items matching a search query. Subclasses fill
 * allItems and shownItems and supply textOf. getItemCount reads shownItems, and the filter
 * rebuilds shownItems from allItems each time, so successive queries never narrow a list that is
 * already filtered.
 */
package adapters;

import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A list adapter with a search filter: allItems holds the list it was given, shownItems the rows on
 * screen. An empty query shows every item, any other the items whose text holds it, ignoring case.
 */
public abstract class FilteredListAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements Filterable {

    protected List<T> allItems = new ArrayList<>();
    protected List<T> shownItems = new ArrayList<>();

    /** The text of an item that the query is looked for in. */
    protected abstract String textOf(T item);

    @Override
    public int getItemCount() {
        return shownItems.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Both query and item text are lower-cased with the default locale, so the match
                // ignores case; a null constraint counts as empty.
                String query = constraint == null ? "" : constraint.toString().toLowerCase(Locale.getDefault());
                List<T> found = new ArrayList<>();
                for (T item : allItems) {
                    String text = textOf(item);
                    // For example, the query "ALPHA" becomes "alpha" and keeps "Alpha team". An
                    // item whose text is null is kept only for an empty query.
                    if (query.isEmpty() || (text != null && text.toLowerCase(Locale.getDefault()).contains(query))) {
                        found.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread. shownItems gets the new list while allItems is left as
                // it was.
                shownItems = (List<T>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
