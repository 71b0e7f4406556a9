package adapters;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The search filter of the list adapters: an empty query keeps every item, any other keeps the items
 * whose text holds it, ignoring case.
 */
public abstract class TextFilter<T> extends Filter {

    protected abstract List<T> allItems();

    protected abstract String textOf(T item);

    protected abstract void show(List<T> items);

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        String query = constraint == null ? "" : constraint.toString().toLowerCase(Locale.getDefault());
        List<T> found = new ArrayList<>();
        for (T item : allItems()) {
            String text = textOf(item);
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
        show((List<T>) results.values);
    }
}
