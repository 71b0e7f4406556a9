/*
 * Holds notifications in one list that replaceItems fills afresh and appendItems extends, and
 * tracks the key used to ask for the next page. After changing the list, callers call refreshState
 * so that getNextKey returns the last item's key. Each row gets its item and the click listener
 * when it is bound.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.modelClasses.NotificationListItem;

import java.util.ArrayList;
import java.util.List;

import app.notifications.NotificationViewHolder;

/**
 * The paged notification list of NotificationViewV2: one NotificationViewHolder row per item. The
 * key of the last notification shown (refreshState) is the cursor the view asks the next page
 * after.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationViewHolder> {

    /**
     * The list is final and filled with addAll, so later changes to a list the caller passed do
     * not reach it.
     */
    private final List<NotificationListItem> items = new ArrayList<>();
    private NotificationClickListener clickListener;
    private String nextKey;

    public void setClickListener(NotificationClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void replaceItems(List<NotificationListItem> newItems) {
        items.clear();
        // Nothing is notified here, so the caller refreshes the view after replacing.
        items.addAll(newItems);
    }

    public void appendItems(List<NotificationListItem> newItems) {
        int start = items.size();
        items.addAll(newItems);
        // With 20 rows and 10 new ones, this reports positions 20 to 29 as inserted, and rows
        // already shown are not rebound.
        notifyItemRangeInserted(start, newItems.size());
    }

    /**
     * Called before each later page is appended. This adapter keeps no loading or error row
     * between pages, so the rows already shown stay and nothing is removed.
     */
    public void clearItems() {
    }

    /** Takes the key of the last notification in the list as the cursor for the next page. */
    public void refreshState() {
        // An empty list gives a null cursor. Otherwise the key comes from the last row's
        // notification, which is assumed to be non-null.
        nextKey = items.isEmpty() ? null : items.get(items.size() - 1).getNotification().getKey();
    }

    public String getNextKey() {
        return nextKey;
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_row, parent, false);
        return new NotificationViewHolder(row);
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, int position) {
        holder.bind(items.get(position), clickListener);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface NotificationClickListener {
        void onNotificationItemClicked(NotificationListItem item, int position);

        void retryPageLoad();
    }
}
