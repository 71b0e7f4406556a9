/*
 * Lists checklists with a name filter. items keeps the full list and visibleItems the current
 * filtered one; getItem, getCount and getView read visibleItems, while the filter always searches
 * items, so both narrowing and widening a query start from the whole list. Each filter result
 * replaces visibleItems and refreshes the list.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.modelClasses.Checklist;

import java.util.ArrayList;
import java.util.List;

public class ChecklistAdapter extends ArrayAdapter<Checklist> {
    private List<Checklist> items, visibleItems;
    private Filter filter = new ChecklistFilter();


    /**
     * The list is not passed to the superclass; both fields start as the same list until the first
     * filter result arrives.
     */
    public ChecklistAdapter(Context context, int textViewResourceId, List<Checklist> objects) {
        super(context, textViewResourceId);
        this.items = objects;
        this.visibleItems = objects;
    }


    @Override
    public Checklist getItem(int position) {
        return visibleItems.get(position);
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Checklist item = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(ResourceIds2.checklistRow, parent, false);
        }

        TextView nameView = convertView.findViewById(ResourceIds.checklistName);
        if (item != null) {
            String name = item.getName();
            // A non-empty type is shown as a prefix, so a type Safety and a name Exits show as
            // Safety: Exits.
            if (!item.getType().equals("")) {
                name = item.getType() + ": " + name;
            }
            nameView.setText(name);
        }
        return convertView;
    }

    private class ChecklistFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Matching is a case-insensitive substring test on the name only, so the type prefix
            // shown in a row plays no part.
            String filterString = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();
            List<Checklist> list = items;
            int count = list.size();
            ArrayList<Checklist> filterList = new ArrayList<>(count);
            Checklist item;
            for (int i = 0; i < count; i++) {
                item = list.get(i);
                if (item.getName().toLowerCase().contains(filterString)) {
                    filterList.add(item);
                }
            }
            results.values = filterList;
            results.count = filterList.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Android calls this on the UI thread with the list built in performFiltering; items
            // is left unchanged.
            visibleItems = (ArrayList<Checklist>) results.values;
            notifyDataSetChanged();
        }
    }
}
