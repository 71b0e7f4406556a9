package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.modelClasses.NuggetData;

import adapters.TextFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * The completed tasks list of CompletedIssuesView (and CompletedTaskViewNew): one row per
 * NuggetData (nugget name and author name) with a more button that reports the row to the
 * FeedAdapterListener. The filter matches name, notes and author name the way the other nugget
 * lists do. Written from its callers.
 */
public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.RowHolder> implements Filterable {

    private List<NuggetData> allItems = new ArrayList<>();
    private List<NuggetData> items = new ArrayList<>();
    private FeedAdapterListener listener;

    public void setListener(FeedAdapterListener listener) {
        this.listener = listener;
    }

    @SuppressWarnings("unchecked")
    public void setItems(List items) {
        this.allItems = items;
        this.items = items;
    }

    public NuggetData getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.completed_task_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, int position) {
        NuggetData item = items.get(position);
        holder.title.setText(item.getNugget().getName());
        holder.author.setText(item.getNugget().getAuthorName());
        holder.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (listener != null && getItem(pos) != null) {
                    listener.onMoreClicked(getItem(pos), pos);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        return new TextFilter<NuggetData>() {
            @Override
            protected List<NuggetData> allItems() {
                return allItems;
            }

            @Override
            protected String textOf(NuggetData item) {
                return item.getNugget().getName() + " " + item.getNugget().getNotes() + " "
                        + (item.getAuthor() != null ? item.getAuthor().getFirstName() + " " + item.getAuthor().getLastName() : "");
            }

            @Override
            protected void show(List<NuggetData> items) {
                items = items;
                notifyDataSetChanged();
            }
        };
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
