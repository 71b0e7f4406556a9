/*
 * Shows FeedListItem rows with nugget name and status, and takes its item count and search filter
 * from FilteredListAdapter. setItems puts one list in both allItems and shownItems without
 * notifying. textOf gives the text the filter searches. A tap passes only the position to the
 * Listener; a long press passes the item and the position.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.modelClasses.FeedListItem;

import java.util.List;

/**
 * The incident list of MyIncidentsView: one row per FeedListItem (nugget name and status). A tap
 * reports the position, a long press the item; the filter matches name, notes and author name the
 * way FeedListAdapter's does.
 */
public class FeedAdapter extends FilteredListAdapter<FeedListItem, FeedAdapter.RowHolder> {

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @SuppressWarnings("unchecked")
    public void setItems(List items) {
        // The raw List is used unchecked as FeedListItem elements. The caller notifies the adapter
        // afterwards.
        this.allItems = items;
        this.shownItems = items;
    }

    public List<FeedListItem> getItems() {
        // Returns the filtered list currently on screen, not everything set through setItems.
        return shownItems;
    }

    public FeedListItem getItem(int position) {
        // Out-of-range positions, such as -1, give null.
        return position >= 0 && position < shownItems.size() ? shownItems.get(position) : null;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_adapter_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, int position) {
        FeedListItem item = shownItems.get(position);
        holder.title.setText(item.getNugget().getName());
        holder.status.setText(item.getNugget().getStatus());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The position is read at tap time and passed on without a check, so the
                    // listener may receive -1 for a row being removed.
                    listener.onItemClicked(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int pos = holder.getAdapterPosition();
                // getItem returns null for -1, so the long press reports nothing for a row being
                // removed.
                if (listener != null && getItem(pos) != null) {
                    listener.onItemLongClicked(getItem(pos), pos);
                }
                // true is returned even with no listener, so a long press is always consumed.
                return true;
            }
        });
    }

    @Override
    protected String textOf(FeedListItem item) {
        // Name, notes and the author's first and last names are joined with spaces. With no
        // author, the text ends after the notes.
        return item.getNugget().getName() + " " + item.getNugget().getNotes() + " "
                + (item.getAuthor() != null ? item.getAuthor().getFirstName() + " " + item.getAuthor().getLastName() : "");
    }

    public interface Listener {
        void onItemClicked(int position);

        void onItemLongClicked(FeedListItem item, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;

        RowHolder(View view) {
            super(view);
            title = view.findViewById(R.id.feedRowTitle);
            status = view.findViewById(R.id.feedRowStatus);
        }
    }
}
