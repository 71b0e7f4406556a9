/*
 * Reads a per-user isBeaconDemo flag once from the Firebase Realtime Database and returns it as a
 * Bolts Task holding a Boolean. The Task never faults, because a missing value and a cancelled
 * read both resolve it to false.
 */
package com.renrirel.knownuggetssdk.views.tools;

import bolts.Task;
import bolts.TaskCompletionSource;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;


import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.LogHelper;

public class ToolsViewFbHelper {

    public static Task isBeaconDemoEnabled(Context context) {
        final TaskCompletionSource taskSource = new TaskCompletionSource();

        String orgUid = DataUtils.getOrganization(context);
        // Path is client org reference, then organization id, users, the current user's uid, then
        // isBeaconDemo.
        DatabaseReference dbRef = Helper.clientOrgRef(context).child(orgUid).child("users").child(Helper.getUserUid(context)).child("isBeaconDemo");
        LogHelper.logError("ToolsViewFbHelper", "DBRef - isBeaconDemoEnabled() : " + dbRef.toString());
        // Keeps this location synced in the local cache, so the single-value read can be answered
        // from the synced copy.
        dbRef.keepSynced(true);
        dbRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    // The stored node must hold a boolean for this cast to succeed.
                    boolean enabled = (Boolean) dataSnapshot.getValue();
                    taskSource.setResult(enabled);
                } else {
                    taskSource.setResult(false);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read, such as one denied by database rules, is reported to callers
                // as false.
                taskSource.setResult(false);
            }
        });

        // The returned Task completes only when one of the listener callbacks runs.
        return taskSource.getTask();
    }
}
