package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.modelClasses.FeedListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The incident list of MyIncidentsView: one row per FeedListItem (nugget name and status). A tap
 * reports the position, a long press the item; the filter matches name, notes and author name the
 * way FeedListAdapter's does.
 */
public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.RowHolder> implements Filterable {

    private List<FeedListItem> allItems = new ArrayList<>();
    private List<FeedListItem> items = new ArrayList<>();
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @SuppressWarnings("unchecked")
    public void setItems(List items) {
        this.allItems = items;
        this.items = items;
    }

    public List<FeedListItem> getItems() {
        return items;
    }

    public FeedListItem getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_adapter_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, int position) {
        FeedListItem item = items.get(position);
        holder.title.setText(item.getNugget().getName());
        holder.status.setText(item.getNugget().getStatus());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClicked(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int pos = holder.getAdapterPosition();
                if (listener != null && getItem(pos) != null) {
                    listener.onItemLongClicked(getItem(pos), pos);
                }
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        return new TextFilter<FeedListItem>() {
            @Override
            protected List<FeedListItem> allItems() {
                return allItems;
            }

            @Override
            protected String textOf(FeedListItem item) {
                return item.getNugget().getName() + " " + item.getNugget().getNotes() + " "
                        + (item.getAuthor() != null ? item.getAuthor().getFirstName() + " " + item.getAuthor().getLastName() : "");
            }

            @Override
            protected void show(List<FeedListItem> items) {
                items = items;
                notifyDataSetChanged();
            }
        };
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
