package groupchat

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
import com.renrirel.knownuggetssdk.modelClasses.Group
import com.renrirel.knownuggetssdk.views.chat.GroupChatHelper

/**
 * The chat of the group passed in the "groupList" extra (opened from the group list and the
 * recent contacts): the latest messages of the group and a box to send a text message.
 */
class GroupChatActivity : BaseActivity() {

    private lateinit var group: Group
    private lateinit var messagesAdapter: ArrayAdapter<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        setupBaseActivity()

        val extra = intent.extras?.getSerializable("groupList") as? Group
        if (extra == null || extra.key.isNullOrEmpty()) {
            finish()
            return
        }
        group = extra
        title = group.name

        messagesAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, ArrayList<String>())
        findViewById<ListView>(R.id.chat_message_list).adapter = messagesAdapter

        val input = findViewById<EditText>(R.id.chat_message_input)
        findViewById<Button>(R.id.chat_send_button).setOnClickListener {
            val text = input.text.toString().trim()
            if (text.isNotEmpty()) {
                GroupChatHelper.sendGroupMessage(this, group.key, text, null, null, null)
                GroupChatHelper.sendChatNotificationToGroup(this, group.key, text)
                input.setText("")
                loadMessages()
            }
        }
        loadMessages()
    }

    /** Shows the latest page of the group's messages, oldest first, mine marked as mine. */
    private fun loadMessages() {
        GroupChatHelper.getLatestGroupMessages(this, MESSAGE_LIMIT, group.key).continueWith({ task: Task<Any> ->
            val messages = task.result as? List<*>
            if (messages != null && !isFinishing) {
                val myUid = Helper.getUserUid(this)
                messagesAdapter.clear()
                for (message in messages) {
                    if (message is ChatMessage && !message.isDeleted && !message.message.isNullOrEmpty()) {
                        val text = if (message.from == myUid) "${getString(R.string.chat_you)}: ${message.message}" else message.message
                        messagesAdapter.add(text)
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
