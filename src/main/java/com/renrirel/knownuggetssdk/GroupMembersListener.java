/*
 * Debounces value changes on a group's member list. Each non-empty snapshot cancels the pending
 * timer and schedules a GroupMembersTask 500 ms later, so only the last snapshot of a burst
 * becomes member keys. The key list and task source are shared with that task.
 */
package com.renrirel.knownuggetssdk;

import bolts.TaskCompletionSource;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;

import com.google.firebase.database.DataSnapshot;

import java.util.ArrayList;
import java.util.Timer;

class GroupMembersListener implements ValueEventListener {
    /**
     * A one-slot array, so the timer can be replaced in place.
     */
    final Timer[] timers;
    final ArrayList<String> memberKeys;
    final TaskCompletionSource groupChatMemberTaskSource;

    GroupMembersListener(Timer[] timers, ArrayList<String> keys, TaskCompletionSource taskSource) {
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
    public void onCancelled(DatabaseError databaseError) {
        // trySetError leaves a source that has already completed unchanged.
        groupChatMemberTaskSource.trySetError(databaseError.toException());
    }
}
