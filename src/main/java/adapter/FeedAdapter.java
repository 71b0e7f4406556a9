/*
 * Shows NuggetData rows with title, author and a more button, and relies on FilteredListAdapter
 * for the item count and the search filter. setItems puts one list in both allItems and shownItems
 * without notifying, and textOf supplies the text the inherited filter searches.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import adapters.FilteredListAdapter;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.modelClasses.NuggetData;


import java.util.List;

/**
 * The completed tasks list of CompletedIssuesView (and CompletedTaskViewNew): one row per
 * NuggetData (nugget name and author name) with a more button that reports the row to the
 * FeedAdapterListener. The filter matches name, notes and author name the way the other nugget
 * lists do. Written from its callers.
 */
public class FeedAdapter extends FilteredListAdapter<NuggetData, FeedAdapter.RowHolder> {

    private FeedAdapterListener listener;

    public void setListener(FeedAdapterListener listener) {
        this.listener = listener;
    }

    @SuppressWarnings("unchecked")
    public void setItems(List items) {
        // The raw List is accepted unchecked: its elements are treated as NuggetData, and any
        // other type throws ClassCastException when bound. The caller must notify the adapter
        // afterwards.
        this.allItems = items;
        this.shownItems = items;
    }

    public NuggetData getItem(int position) {
        // Out-of-range positions, such as -1, give null.
        return position >= 0 && position < shownItems.size() ? shownItems.get(position) : null;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.completed_task_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, int position) {
        NuggetData item = shownItems.get(position);
        // Both text lines assume every item has a nugget.
        holder.title.setText(item.getNugget().getName());
        holder.author.setText(item.getNugget().getAuthorName());
        holder.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time. getItem returns null for -1 (a row being
                // removed), so such a tap reports nothing.
                int pos = holder.getAdapterPosition();
                if (listener != null && getItem(pos) != null) {
                    listener.onMoreClicked(getItem(pos), pos);
                }
            }
        });
    }

    @Override
    protected String textOf(NuggetData item) {
        // For example, name "Pump check", notes "valve" and author Ana Ruiz give "Pump check valve
        // Ana Ruiz". With no author, the text ends with the notes and a space.
        return item.getNugget().getName() + " " + item.getNugget().getNotes() + " "
                + (item.getAuthor() != null ? item.getAuthor().getFirstName() + " " + item.getAuthor().getLastName() : "");
    }

    public interface FeedAdapterListener {
        void onMoreClicked(NuggetData data, int position);
    }

    public static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView author;
        final ImageView more;

        RowHolder(View view) {
            super(view);
            title = view.findViewById(R.id.completedRowTitle);
            author = view.findViewById(R.id.completedRowAuthor);
            more = view.findViewById(R.id.completedRowMore);
        }
    }
}
