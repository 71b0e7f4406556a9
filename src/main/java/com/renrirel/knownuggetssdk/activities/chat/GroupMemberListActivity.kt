package com.renrirel.knownuggetssdk.activities.chat

import android.content.Intent
import android.os.Bundle
import base.BaseActivity
import bolts.Task
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.modelClasses.User
import com.renrirel.knownuggetssdk.views.chat.GroupMemberListView

/**
 * The members of the group in the "groupKey" extra (opened from a group row's members icon), titled
 * with "page_title". A member opens the 1:1 chat unless "disableUserClick" is set.
 */
class GroupMemberListActivity : BaseActivity(), GroupMemberListView.GroupMemberSelectListener {

    private lateinit var memberListView: GroupMemberListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        memberListView = GroupMemberListView(this)
        setContentView(memberListView)
        setupBaseActivity()
        title = intent.getStringExtra("page_title")

        val groupKey = intent.getStringExtra("groupKey")
        if (groupKey.isNullOrEmpty()) {
            finish()
            return
        }
        Helper.getGroupMembers(this, groupKey).continueWithTask { task: Task<Any> ->
            Helper.getUsersCompletedTask(this, task.result as ArrayList<String>)
        }.continueWith({ task: Task<Any> ->
            if (!task.isFaulted && !isFinishing) {
                val users = ArrayList<User>()
                for (user in task.result as List<*>) {
                    if (user is User && !user.key.isNullOrEmpty()) users.add(user)
                }
                memberListView.setGroupList(users)
                memberListView.addRecentChatListener(this)
            }
            null
        }, Task.UI_THREAD_EXECUTOR)
    }

    override fun onContactSelected(user: User) {
        if (intent.getBooleanExtra("disableUserClick", false)) return
        val chatIntent = Intent(this, ChatActivity::class.java)
        chatIntent.putExtra("user", user)
        startActivity(chatIntent)
    }
}
