/*
 * Feeds a RecyclerView from a RecentChatData list that callers replace whole; the
 * FilteredListAdapter base holds allItems and shownItems, and rows bind from shownItems. The
 * mainList flag and the click listener are read only when a holder is created, so both should be
 * set before the first rows inflate.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.LayoutIds;
import com.renrirel.knownuggetssdk.modelClasses.chat.RecentChatData;

import java.util.ArrayList;
import java.util.List;

import chatlist.ChatItemViewHolder;

/**
 * Recent chats list of RecentContactsView: a ChatItemViewHolder row per user or group chat. The
 * main list shows each row with its last message, date and unseen state; the search list shows
 * the compact row. The filter keeps the items whose name contains the query.
 */
public class RecentChatAdapter extends FilteredListAdapter<RecentChatData, ChatItemViewHolder> {

    public interface OnChatItemClickListener {
        void onChatItemClicked(RecentChatData recentChatData);
    }

    private boolean mainList;
    private OnChatItemClickListener listener;

    public void setMainList(boolean mainList) {
        this.mainList = mainList;
    }

    public void setItems(List<RecentChatData> items) {
        // A null list becomes empty, so later reads never meet null; a given list is kept by
        // reference, not copied.
        allItems = items != null ? items : new ArrayList<RecentChatData>();
        // Pointing shownItems at the full list drops any filter in force, so a new list shows
        // unfiltered.
        shownItems = allItems;
        notifyDataSetChanged();
    }

    public void setOnChatItemClickListener(OnChatItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ChatItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.recent_chat_item, parent, false);
        // The second flag is always true; the third is the inverse of mainList, so main-list
        // holders get false and search-list holders true.
        return new ChatItemViewHolder(view, true, !mainList, listener);
    }

    @Override
    public void onBindViewHolder(ChatItemViewHolder holder, int position) {
        holder.bind(shownItems.get(position));
    }

    /**
     * Supplies the text the base filter matches against; a null name reaches it as null.
     */
    @Override
    protected String textOf(RecentChatData item) {
        return item.getName();
    }
}
