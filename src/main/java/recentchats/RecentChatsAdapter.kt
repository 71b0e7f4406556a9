/*
 * Shows recent chats as single-line text rows in the platform simple_list_item_1 layout. The
 * loading flag hides every row by making the count zero. setRecentChats replaces the list and
 * always ends loading, but redraws only when asked.
 */
package recentchats

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrirel.knownuggetssdk.modelClasses.chat.RecentChatData

/**
 * Lists chat rows (a user or a group) by name; a tap on a row goes to the ChatItemClickListener.
 * While loading, the rows are shown as they are set.
 */
class RecentChatsAdapter : RecyclerView.Adapter<RecentChatsAdapter.ChatViewHolder>() {

    interface ChatItemClickListener {
        fun onChatItemClicked(recentChatData: RecentChatData?)
    }

    class ChatViewHolder(val nameView: TextView) : RecyclerView.ViewHolder(nameView)

    private var recentChats: List<RecentChatData> = ArrayList()
    private var chatItemClickListener: ChatItemClickListener? = null
    private var loading = false

    fun setOnChatItemClickListener(listener: ChatItemClickListener?) {
        chatItemClickListener = listener
    }

    /**
     * Nothing is redrawn here; the row count changes at the next notify.
     */
    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    /** Sets the rows; they are redrawn at once when refresh is set. */
    fun setRecentChats(refresh: Boolean, chats: List<RecentChatData>) {
        recentChats = chats
        loading = false
        if (refresh) {
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int = if (loading) 0 else recentChats.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
        return ChatViewHolder(view)
    }

    override fun onBindViewHolder(holder: ChatViewHolder, position: Int) {
        val chat = recentChats[position]
        val user = chat.user
        // A user row joins the non-null name parts with a space, so Ann with a null last name
        // gives Ann. A row without a user shows the group name, or nothing.
        holder.nameView.text = if (user != null) {
            listOfNotNull(user.firstName, user.lastName).joinToString(" ")
        } else {
            chat.group?.name ?: ""
        }
        // The listener is set again on each bind, so a recycled row reports its current chat.
        holder.nameView.setOnClickListener { v: View ->
            chatItemClickListener?.onChatItemClicked(chat)
        }
    }
}
