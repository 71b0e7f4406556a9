/*
 * RecyclerView adapter for a chat that maps each ChatMessage to a sent or received row, plus an
 * optional trailing loading row. setData hands over the list without notifying; addMessages and
 * addLoadingItem append with insert notifications, and hideLoadingItem removes the trailing item.
 * getItemViewType picks code 0, 1 or 2, and onCreateViewHolder and onBindViewHolder must agree on
 * those codes. Binding the loading row calls the listener's onLoadMore, so paging is driven by
 * that row coming into view.
 */
package chat.adapter;

import app.chat.ReceivedChatMessageViewHolder;
import app.chat.SentChatMessageViewHolder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.modelClasses.ChatMessage;
import com.renrirel.knownuggetssdk.modelClasses.User;

import java.util.ArrayList;
import java.util.List;

import ui.holders.ContentViewHolder;

public class ChatMessagesAdapter extends RecyclerView.Adapter {
    /**
     * The reference passed to setData is stored as is. Elements are ChatMessage, and while
     * hasLoadingItem is true the last element is a blank ChatMessage.
     */
    private ArrayList messages;
    private User user;
    private ChatAdapterListener listener;
    private boolean hasLoadingItem = false;
    private boolean loadMoreEnabled = false;

    /**
     * Nothing is notified here, so the caller must refresh the view. The user is handed to holders
     * only when they are created, so set it before rows are built.
     */
    public void setData(ArrayList messages, User user) {
        this.messages = messages;
        this.user = user;
    }

    private void appendMessage(ChatMessage message) {
        // Messages appended before setData are silently dropped.
        if (messages != null) {
            messages.add(message);
            notifyItemInserted(messages.size() - 1);
        }
    }

    private void removeLoadingItem() {
        // Removes the last element whenever the list is non-empty; on an empty list getMessage
        // returns null and nothing changes.
        int pos = messages.size() - 1;
        if (getMessage(pos) != null) {
            messages.remove(pos);
            notifyItemRemoved(pos);
        }
    }

    public ChatMessage getMessage(int position) {
        // An empty list yields null for any position; on a non-empty list an out-of-range position
        // throws from ArrayList.get.
        if (!messages.isEmpty()) {
            return (ChatMessage) messages.get(position);
        } else {
            return null;
        }
    }

    public void addLoadingItem() {
        // A blank ChatMessage is appended as the loading row, and the flag makes getItemViewType
        // report type 2 for the last position.
        hasLoadingItem = true;
        appendMessage(new ChatMessage());
    }

    public void addMessages(List messages) {
        for (Object message : messages) {
            appendMessage((ChatMessage) message);
        }
    }

    public void setChatListener(ChatAdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        if (messages == null) return 0;
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // While hasLoadingItem is set, the last position is the loading row whatever it contains.
        if (position == messages.size() - 1 && hasLoadingItem) {
            return 2;
        }
        // Type 1 (received) applies only when the message is addressed to the current user and
        // came from someone else; everything else is type 0. Example with user "u": from "a" to
        // "u" gives 1; from "u" to "u" gives 0; from "u" to "a" gives 0.
        if ((((ChatMessage) messages.get(position)).getTo()).equals(Helper.getUserUid())) {
            if (((ChatMessage) messages.get(position)).getFrom().equals(((ChatMessage) messages.get(position)).getTo())) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    public ChatMessage getMessageOrEmpty(int position) {

        // An index past the end yields a new blank ChatMessage instead of throwing.
        if (messages != null && messages.size() > position) {
            return (ChatMessage) messages.get(position);
        }
        return new ChatMessage();
    }

    public void finishLoadMore() {
        loadMoreEnabled = false;
        // Rebinds the last row; if that row is the loading row, binding it calls onLoadMore again.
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
        // The switch uses the holder's own view type, so each cast matches the holder that
        // onCreateViewHolder built for that type.
        switch (holder.getItemViewType()) {
            case 0: {
                SentChatMessageViewHolder sentChatMessageViewHolder = (SentChatMessageViewHolder) holder;
                sentChatMessageViewHolder.bind((ChatMessage) messages.get(position));
                break;
            }
            case 1: {
                ReceivedChatMessageViewHolder receivedChatMessageViewHolder = (ReceivedChatMessageViewHolder) holder;
                receivedChatMessageViewHolder.bind((ChatMessage) messages.get(position));
                break;
            }
            case 2:
                if (listener != null) {
                    // Binding the loading row is the only place this adapter calls onLoadMore.
                    listener.onLoadMore();
                }
                break;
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
                ctView = inflater.inflate(ResourceIds2.sent_chat_message, parent, false);
                // Holders keep the user and listener they receive here; later setData or
                // setChatListener calls do not reach holders that already exist.
                return new SentChatMessageViewHolder(ctView, user, listener);
            }
            case 1: {
                ctView = inflater.inflate(ResourceIds2.received_chat_message, parent, false);
                return new ReceivedChatMessageViewHolder(ctView, user, listener);
            }
            case 2:
                ctView = inflater.inflate(ResourceIds2.loading_row, parent, false);
                return new ContentViewHolder(ctView);
            default:
                throw new RuntimeException("Invalid view type");
        }

    }


    /**
     * Callbacks raised by the row holders; the adapter itself calls only onLoadMore.
     */
    public interface ChatAdapterListener {
        void onReplyLayoutClicked(ChatMessage message);

        void onItemClicked(ChatMessage message);

        void onImageClicked(ChatMessage message, List assets, int position);

        void onLoadMore();

        void onItemLongClicked(ChatMessage message, boolean canDeleteForEveryone, boolean isFromUser, int position);

    }
}
