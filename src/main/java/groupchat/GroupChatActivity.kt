package groupchat

import bolts.Task
import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.activities.chat.MessageListActivity
import com.renrirel.knownuggetssdk.modelClasses.ChatMessage
import com.renrirel.knownuggetssdk.modelClasses.Group
import com.renrirel.knownuggetssdk.views.chat.GroupChatHelper

/**
 * The chat of the group passed in the "groupList" extra (opened from the group list and the
 * recent contacts): the latest messages of the group and a box to send a text message.
 */
class GroupChatActivity : MessageListActivity() {

    private lateinit var group: Group

    override fun openConversation(): Boolean {
        val extra = intent.extras?.getSerializable("groupList") as? Group
        if (extra == null || extra.key.isNullOrEmpty()) return false
        group = extra
        title = group.name
        return true
    }

    override fun send(text: String) {
        GroupChatHelper.sendGroupMessage(this, group.key, text, null, null, null)
        GroupChatHelper.sendChatNotificationToGroup(this, group.key, text)
    }

    override fun latestMessages(limit: Int): Task<*> = GroupChatHelper.getLatestGroupMessages(this, limit, group.key)

    /** Mine marked as mine. */
    override fun lineFor(message: ChatMessage, mine: Boolean): String =
        if (mine) "${getString(R.string.chat_you)}: ${message.message}" else message.message
}
