/*
 * RecyclerView adapter for a message list that shows the current user's messages as sent rows and
 * everyone else's as received rows, plus an optional trailing loading row. setMessages and
 * setUserList store references without notifying; addMessages and addLoadingItem append with
 * insert notifications, and hideLoadingItem removes the trailing item. A received message gets
 * type 1 or type 4 depending on whether the next message has the same sender. Both types use the
 * same layout and holder class, but RecyclerView keeps them in separate pools and onBindViewHolder
 * passes each a different flag. Binding the loading row asks the listener for more.
 */
package chat.adapter;

import app.chat.ChatMessageViewHolder;
import app.chat.MessageViewHolder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.modelClasses.ChatMessage;

import java.util.ArrayList;
import java.util.List;

import ui.holders.ContentViewHolder;

public class MessageAdapter extends RecyclerView.Adapter {

    private boolean hasLoadingItem = false;
    private boolean loadMoreEnabled = false;
    /**
     * The reference from setMessages is stored as is and holds ChatMessage elements; while
     * hasLoadingItem is true, its last element is a blank ChatMessage.
     */
    private ArrayList messages;
    private MessageClickListener listener;

    /**
     * Handed to every holder at bind time; the adapter never reads it itself.
     */
    private ArrayList userList;

    private void appendMessage(ChatMessage message) {
        // Appends are dropped while no list has been set.
        if (messages != null) {
            messages.add(message);
            notifyItemInserted(messages.size() - 1);
        }
    }

    private void removeLoadingItem() {
        // Removes whatever element is last when the list is non-empty, so it relies on the loading
        // row being last when it is called.
        int pos = messages.size() - 1;
        if (getMessage(pos) != null) {
            messages.remove(pos);
            notifyItemRemoved(pos);
        }
    }

    public ChatMessage getMessage(int position) {
        if (!messages.isEmpty()) {
            return (ChatMessage) messages.get(position);
        } else {
            return null;
        }
    }

    public void addLoadingItem() {
        // The blank message fills the last position, which getItemViewType reports as type 2 while
        // the flag is set.
        hasLoadingItem = true;
        appendMessage(new ChatMessage());
    }

    public void setMessages(ArrayList messages) {
        this.messages = messages;
    }

    public void addMessages(List messages) {
        for (Object message : messages) {
            appendMessage((ChatMessage) message);
        }
    }

    public void setListener(MessageClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        if (messages == null) return 0;
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position == messages.size() - 1 && hasLoadingItem) {
            return 2;
        }
        // Messages from the current user are type 0; for any other sender the type depends on the
        // next message. Example with user "u" and senders [a, a, b]: position 0 has next sender a,
        // so 4; position 1 has next sender b, so 1; position 2 is last, so 1.
        if ((((ChatMessage) messages.get(position)).getFrom().equals(Helper.getUserUid()))) {
            return 0;
        } else {
            // The last position has no successor, so it gets type 1 before the lookahead reads
            // position+1.
            if (position+1>=messages.size()) {
                return 1;
            }
            if (((ChatMessage) messages.get(position+1)).getFrom().equals(((ChatMessage) messages.get(position)).getFrom())) {
                return 4;
            } else {
                return 1;
            }
        }
    }

    public ChatMessage getMessageOrEmpty(int position) {

        // A position of -1, the value of RecyclerView.NO_POSITION, also yields a blank message, as
        // does any index past the end.
        if (messages != null && messages.size() > position && position != -1) {
            return (ChatMessage) messages.get(position);
        }
        return new ChatMessage();
    }

    public void finishLoadMore() {
        loadMoreEnabled = false;
        // Triggers a rebind of the last row, which calls onLoadMore again if that row is the
        // loading row.
        notifyItemChanged(messages.size() - 1);
    }

    public void hideLoadingItem() {
        hasLoadingItem = false;
        removeLoadingItem();
    }

    public void startLoadMore() {
        loadMoreEnabled = true;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case 0: {
                MessageViewHolder messageViewHolder = (MessageViewHolder) holder;
                // Holders receive the user list on each bind rather than at creation, so
                // setUserList takes effect at the next bind.
                messageViewHolder.bind((ChatMessage) messages.get(position),userList);
                break;
            }
            case 1: {
                ChatMessageViewHolder chatMessageViewHolder = (ChatMessageViewHolder) holder;
                chatMessageViewHolder.bindMessage((ChatMessage) messages.get(position), userList,false);
                break;
            }
            case 2:
                if (listener != null) {
                    listener.onLoadMore();
                }
                break;
            case 4: {
                ChatMessageViewHolder chatMessageViewHolder = (ChatMessageViewHolder) holder;
                // Same holder class as type 1. The flag is true exactly when the next message has
                // the same sender as this one.
                chatMessageViewHolder.bindMessage((ChatMessage) messages.get(position), userList,true);
                break;
            }
            default:
                throw new RuntimeException("Invalid view type");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View ctView;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case 0: {
                ctView = inflater.inflate(ResourceIds2.sent_message, parent, false);
                // The listener is captured at creation, so holders built before setListener keep
                // the earlier value.
                return new MessageViewHolder(ctView, listener);
            }
            case 1: {
               ctView = inflater.inflate(ResourceIds2.received_message, parent, false);
                return new ChatMessageViewHolder(ctView, listener);
            }
            // Same layout and holder as type 1; the separate type gives these rows their own
            // recycling pool.
            case 4: {
                ctView = inflater.inflate(ResourceIds2.received_message, parent, false);
                return new ChatMessageViewHolder(ctView, listener);
            }
            case 2:
                ctView = inflater.inflate(ResourceIds2.loading_row, parent, false);
                return new ContentViewHolder(ctView);
            default:
                throw new RuntimeException("Invalid view type");
        }

    }

    public void setUserList(ArrayList userList) {
        this.userList = userList;
    }

    /**
     * Same callback shape as ChatMessagesAdapter.ChatAdapterListener; this adapter itself calls
     * only onLoadMore.
     */
    public interface MessageClickListener {
        void onReplyLayoutClicked(ChatMessage message);

        void onItemClicked(ChatMessage message);

        void onImageClicked(ChatMessage message, List assets, int position);

        void onLoadMore();

        void onItemLongClicked(ChatMessage message, boolean canDeleteForEveryone, boolean isFromUser, int position);

    }
}
