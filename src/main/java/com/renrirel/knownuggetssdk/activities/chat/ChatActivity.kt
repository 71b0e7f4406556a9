package com.renrirel.knownuggetssdk.activities.chat

import bolts.Task
import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.modelClasses.ChatMessage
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

    /** Each line with its sender. */
    override fun lineFor(message: ChatMessage, mine: Boolean): String {
        val sender = if (mine) getString(R.string.chat_you) else toUser.fullName
        return "$sender: ${message.message}"
    }
}
