package groupchat

import androidx.recyclerview.widget.RecyclerView
import bolts.Task
import chat.adapter.MessageAdapter
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.activities.chat.MessageListActivity
import com.renrirel.knownuggetssdk.modelClasses.Group
import com.renrirel.knownuggetssdk.modelClasses.User
import com.renrirel.knownuggetssdk.views.chat.GroupChatHelper

/**
 * The chat of the group passed in the "groupList" extra (opened from the group list and the
 * recent contacts): the latest messages of the group and a box to send a text message.
 */
class GroupChatActivity : MessageListActivity() {

    private lateinit var group: Group

    /** The group's members, which name the senders of received rows. */
    private val members = ArrayList<User>()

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

    /** Own and received rows; the members are filled in when they arrive and the rows rebound. */
    override fun messageAdapter(): RecyclerView.Adapter<*> {
        val adapter = MessageAdapter()
        adapter.setMessages(messages)
        adapter.setUserList(members)
        Helper.getGroupMembers(this, group.key).continueWithTask { task: Task<Any> ->
            Helper.getUsersCompletedTask(this, task.result as ArrayList<String>)
        }.continueWith({ task: Task<Any> ->
            if (!task.isFaulted && !isFinishing) {
                for (user in task.result as List<*>) {
                    if (user is User && !user.key.isNullOrEmpty()) members.add(user)
                }
                adapter.notifyDataSetChanged()
            }
            null
        }, Task.UI_THREAD_EXECUTOR)
        return adapter
    }
}
