package com.renrirel.knownuggetssdk;

import com.google.firebase.database.DataSnapshot;

import java.util.ArrayList;
import java.util.Timer;

class GroupMembersListener implements com.google.firebase.database.ValueEventListener {
    final Timer[] timers;
    final ArrayList<String> memberKeys;
    final bolts.TaskCompletionSource groupChatMemberTaskSource;

    GroupMembersListener(Timer[] timers, ArrayList<String> keys, bolts.TaskCompletionSource taskSource) {
        this.timers = timers;
        this.memberKeys = keys;
        this.groupChatMemberTaskSource = taskSource;
    }

    @Override
    public void onDataChange(DataSnapshot snapshot) {
        if (snapshot != null && snapshot.getValue() != null) {
            // Restart the timer on every change so only the last update within 500 ms is processed
            timers[0].cancel();
            timers[0] = new Timer();
            timers[0].schedule(new GroupMembersTask(this, snapshot), 500);
        }
    }

    @Override
    public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
        // A cancelled read fails the pending member task with the database error.
        groupChatMemberTaskSource.trySetError(databaseError.toException());
    }
}
