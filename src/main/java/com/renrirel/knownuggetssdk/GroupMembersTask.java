/*
 * Runs on the Timer's thread once the debounce delay ends. It decodes each child of the stored
 * snapshot as a GroupChatMembers and tags it with its child key. It then appends that key to the
 * listener's shared list and completes the task source with the list.
 */
package com.renrirel.knownuggetssdk;

import com.google.firebase.database.DataSnapshot;
import com.renrirel.knownuggetssdk.modelClasses.GroupChatMembers;

import java.util.TimerTask;

class GroupMembersTask extends TimerTask {
    private final GroupMembersListener groupMembersListener;
    private final DataSnapshot snapshot;

    GroupMembersTask(GroupMembersListener groupMembersListener, DataSnapshot snapshot) {
        this.groupMembersListener = groupMembersListener;
        this.snapshot = snapshot;
    }

    @Override
    public void run() {
        for (DataSnapshot snapshotChild : this.snapshot.getChildren()) {
            GroupChatMembers groupChatMember = snapshotChild.getValue(GroupChatMembers.class);
            groupChatMember.setKey(snapshotChild.getKey());
            groupMembersListener.memberKeys.add(groupChatMember.getKey());
        }
        // This check stops later debounced runs from completing the source a second time, because
        // setResult rejects a second completion.
        if (!groupMembersListener.groupChatMemberTaskSource.getTask().isCompleted()) {
            groupMembersListener.groupChatMemberTaskSource.setResult(groupMembersListener.memberKeys);
        }
    }
}
