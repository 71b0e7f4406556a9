package com.renrirel.knownuggetssdk.activities.chat

import androidx.recyclerview.widget.RecyclerView
import bolts.Task
import chat.adapter.ChatMessagesAdapter
import com.renrirel.knownuggetssdk.modelClasses.User
import com.renrirel.knownuggetssdk.views.chat.ChatHelper

/**
 * The one-to-one chat with the user passed in the "user" extra (opened from the user search and
 * the recent contacts): the latest messages of the conversation and a box to send a text message.
 */
class ChatActivity : MessageListActivity() {

    private lateinit var toUser: User

    override fun openConversation(): Boolean {
        val user = intent.extras?.getSerializable("user") as? User
        if (user == null || user.key.isNullOrEmpty()) return false
        toUser = user
        title = user.fullName
        return true
    }

    override fun send(text: String) {
        ChatHelper.sendMessage(this, toUser.key, text, null, null)
        ChatHelper.sendChatNotificationToUser(this, toUser.key, text)
    }

    override fun latestMessages(limit: Int): Task<*> = ChatHelper.getLatestMessages(this, toUser.key, limit)

    /** Own and received rows of the conversation with toUser. */
    override fun messageAdapter(): RecyclerView.Adapter<*> =
        ChatMessagesAdapter().apply { setData(messages, toUser) }
}
