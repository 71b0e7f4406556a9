package com.renrirel.knownuggetssdk.activities.chat

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseActivity
import bolts.Task
import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.modelClasses.ChatMessage

/**
 * What the 1:1 and the group chat screens share: the latest messages of one conversation, oldest
 * first, and a box to send a text message. Each screen says which conversation and how to reach it.
 */
abstract class MessageListActivity : BaseActivity() {

    /** The messages the list shows, oldest first; the screen's adapter holds this list itself. */
    protected val messages = ArrayList<ChatMessage>()

    private lateinit var messageList: RecyclerView

    /** Reads the conversation from the intent and titles the screen; false when the intent names none. */
    protected abstract fun openConversation(): Boolean

    protected abstract fun send(text: String)

    protected abstract fun latestMessages(limit: Int): Task<*>

    /** The project's message adapter for this conversation, over [messages]. */
    protected abstract fun messageAdapter(): RecyclerView.Adapter<*>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        setupBaseActivity()

        if (!openConversation()) {
            finish()
            return
        }

        messageList = findViewById(R.id.chat_message_list)
        messageList.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        messageList.adapter = messageAdapter()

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
                this.messages.clear()
                for (message in messages) {
                    if (message is ChatMessage) this.messages.add(message)
                }
                messageList.adapter?.notifyDataSetChanged()
                if (this.messages.isNotEmpty()) messageList.scrollToPosition(this.messages.size - 1)
            }
            null
        }, Task.UI_THREAD_EXECUTOR)
    }

    companion object {
        private const val MESSAGE_LIMIT = 50
    }
}
