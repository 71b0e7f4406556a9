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

/**
 * What the 1:1 and the group chat screens share: the latest messages of one conversation, oldest
 * first, and a box to send a text message. Each screen says which conversation and how to reach it.
 */
abstract class MessageListActivity : BaseActivity() {

    private lateinit var messagesAdapter: ArrayAdapter<String>

    /** Reads the conversation from the intent and titles the screen; false when the intent names none. */
    protected abstract fun openConversation(): Boolean

    protected abstract fun send(text: String)

    protected abstract fun latestMessages(limit: Int): Task<*>

    /** The line shown for one message; mine tells whether the signed-in user sent it. */
    protected abstract fun lineFor(message: ChatMessage, mine: Boolean): String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        setupBaseActivity()

        if (!openConversation()) {
            finish()
            return
        }

        messagesAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, ArrayList<String>())
        findViewById<ListView>(R.id.chat_message_list).adapter = messagesAdapter

        val input = findViewById<EditText>(R.id.chat_message_input)
        findViewById<Button>(R.id.chat_send_button).setOnClickListener {
            val text = input.text.toString().trim()
            if (text.isNotEmpty()) {
                send(text)
                input.setText("")
                loadMessages()
            }
        }
        loadMessages()
    }

    private fun loadMessages() {
        latestMessages(MESSAGE_LIMIT).continueWith({ task ->
            val messages = task.result as? List<*>
            if (messages != null && !isFinishing) {
                val myUid = Helper.getUserUid(this)
                messagesAdapter.clear()
                for (message in messages) {
                    if (message is ChatMessage && !message.isDeleted && !message.message.isNullOrEmpty()) {
                        messagesAdapter.add(lineFor(message, message.from == myUid))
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
