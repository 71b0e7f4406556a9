package com.renrirel.knownuggetssdk.activities.chat

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import base.BaseActivity
import bolts.Task
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.modelClasses.ChatMessage
import com.renrirel.knownuggetssdk.modelClasses.User
import com.renrirel.knownuggetssdk.views.chat.ChatHelper

/**
 * The one-to-one chat with the user passed in the "user" extra (opened from the user search and
 * the recent contacts): the latest messages of the conversation and a box to send a text message.
 */
class ChatActivity : BaseActivity() {

    private lateinit var toUser: User
    private lateinit var messagesAdapter: ArrayAdapter<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        setupBaseActivity()

        val user = intent.extras?.getSerializable("user") as? User
        if (user == null || user.key.isNullOrEmpty()) {
            finish()
            return
        }
        toUser = user
        title = user.fullName

        messagesAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, ArrayList<String>())
        findViewById<ListView>(R.id.chat_message_list).adapter = messagesAdapter

        val input = findViewById<EditText>(R.id.chat_message_input)
        findViewById<Button>(R.id.chat_send_button).setOnClickListener {
            val text = input.text.toString().trim()
            if (text.isNotEmpty()) {
                ChatHelper.sendMessage(this, toUser.key, text, null, null)
                ChatHelper.sendChatNotificationToUser(this, toUser.key, text)
                input.setText("")
                loadMessages()
            }
        }
        loadMessages()
    }

    /** Shows the latest page of the conversation, oldest first, each line with its sender. */
    private fun loadMessages() {
        ChatHelper.getLatestMessages(this, toUser.key, MESSAGE_LIMIT).continueWith({ task: Task<Any> ->
            val messages = task.result as? List<*>
            if (messages != null && !isFinishing) {
                val myUid = Helper.getUserUid(this)
                messagesAdapter.clear()
                for (message in messages) {
                    if (message is ChatMessage && !message.isDeleted && !message.message.isNullOrEmpty()) {
                        val sender = if (message.from == myUid) getString(R.string.chat_you) else toUser.fullName
                        messagesAdapter.add("$sender: ${message.message}")
                    }
                }
            }
            null
        }, Task.UI_THREAD_EXECUTOR)
    }

    companion object {
        private const val MESSAGE_LIMIT = 50
    }
}
