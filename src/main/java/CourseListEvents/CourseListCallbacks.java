/*
 * Shows FeedListItem rows in a RecyclerView and can narrow them by title. setFeedListItems stores
 * the full list in allItems and points items at it. The filter builds a new list from allItems and
 * swaps it into items, so binding, counting and getItem always read items, while every query
 * starts again from the full list. Row handlers read the listener at tap time, so setListener may
 * be called after the rows are bound.
 */
package CourseListEvents;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.modelClasses.FeedListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * List of feed items with title and author (written from its callers: MyNuggetsView, SearchView
 * through NewSearchAdapter, BookmarkView). A tap on a course item reports its key through
 * onLmsCourseClicked, any other item through onItemClicked; a long press through onItemLongClicked.
 */
public class CourseListCallbacks extends RecyclerView.Adapter<CourseListCallbacks.ItemHolder> implements Filterable {

    /**
     * onLmsCourseClicked gets a map that holds only the nugget key under "key", not the item
     * itself.
     */
    public interface CourseClickCallback {
        void onLmsCourseClicked(HashMap<String, Object> item);

        void onItemClicked(FeedListItem item, int position);

        void onItemLongClicked(FeedListItem item, int position);

        void onMoreClicked(FeedListItem item, int position);
    }

    private List<FeedListItem> allItems = new ArrayList<>();
    private List<FeedListItem> items = new ArrayList<>();
    private CourseClickCallback listener;
    private boolean search;

    public int getLayoutResId() {
        return ResourceIds2.feedListItem;
    }

    public void setFeedListItems(List<FeedListItem> list) {
        // A null list becomes an empty one, and a non-null list is kept by reference. Nothing is
        // notified here, so the caller must refresh the RecyclerView itself.
        allItems = list != null ? list : new ArrayList<FeedListItem>();
        // items shares allItems until a filter runs. After that it is a separate list, and
        // allItems stays whole.
        items = allItems;
    }

    public List<FeedListItem> getItems() {
        return items;
    }

    public FeedListItem getItem(int position) {
        // Out-of-range positions give null. For example, -1 (RecyclerView.NO_POSITION) returns
        // null instead of throwing.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public void setListener(CourseClickCallback listener) {
        this.listener = listener;
    }

    /** In search mode the author line is hidden: results show their titles only. */
    public void setSearch(boolean search) {
        this.search = search;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(getLayoutResId(), parent, false));
    }

    @Override
    public void onBindViewHolder(final ItemHolder holder, int position) {
        final FeedListItem item = items.get(position);
        if (holder.title != null && item.getNugget() != null) holder.title.setText(item.getNugget().getName());
        if (holder.author != null) {
            // Visibility is set on every bind because holders are recycled, and a row last shown
            // in one mode must follow the current flag.
            holder.author.setVisibility(search ? View.GONE : View.VISIBLE);
            if (item.getAuthor() != null) holder.author.setText(item.getAuthor().getFirstName());
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) return;
                // The position is read at tap time, so it reflects inserts and removals made since
                // binding; it is -1 while the row is being removed.
                int pos = holder.getAdapterPosition();
                // Comparing from the literal keeps a null classification from throwing. Only
                // "course" items go to onLmsCourseClicked; all others go to onItemClicked.
                if (item.getNugget() != null && "course".equals(item.getNugget().getClassificationType())) {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("key", item.getNugget().getKey());
                    listener.onLmsCourseClicked(map);
                } else {
                    listener.onItemClicked(item, pos);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false with no listener leaves the long press unconsumed. Returning
                // true after reporting consumes it.
                if (listener == null) return false;
                listener.onItemLongClicked(item, holder.getAdapterPosition());
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** Keeps the items whose title contains the (lower-case) query; an empty query shows all. */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<FeedListItem> out = new ArrayList<>();
                // A null constraint counts as empty and keeps every item. toLowerCase() uses the
                // default locale.
                String q = constraint == null ? "" : constraint.toString().toLowerCase();
                for (FeedListItem item : allItems) {
                    String name = item.getNugget() != null ? item.getNugget().getName() : null;
                    // For example, the query "Safe" becomes "safe" and keeps "Fire Safety". Items
                    // with no nugget or name are kept only for an empty query.
                    if (q.isEmpty() || (name != null && name.toLowerCase().contains(q))) out.add(item);
                }
                FilterResults results = new FilterResults();
                results.values = out;
                results.count = out.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Only the shown list is replaced; allItems is untouched, so a later empty query
                // brings every item back.
                items = (List<FeedListItem>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Either view is null when the layout lacks its id, which is why binding checks both.
     */
    static class ItemHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView author;

        ItemHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(ResourceIds.titleText);
            author = itemView.findViewById(ResourceIds.authorName);
        }
    }
}
