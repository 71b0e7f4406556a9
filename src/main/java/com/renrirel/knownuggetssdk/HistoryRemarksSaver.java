/*
 * A continuation that runs when a preceding task yields a non-empty list, which it stores as the
 * entry's images. It pushes a new history-remarks record for one position of a nugget's shared
 * task progress, under the current organization. The record holds optional progress and remarks, a
 * creation time and the user id. After a successful write, ProgressSuccessListener reads this
 * object's fields to go on and update the shared progress.
 */
package com.renrirel.knownuggetssdk;

import bolts.Task;
import bolts.Continuation;

import android.content.Context;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class HistoryRemarksSaver implements Continuation {
    final Context context;
    final Nugget nugget;
    final int position;
    final String progress;
    final String remarks;

    HistoryRemarksSaver(Context context, Nugget nugget, int position, String progress, String remarks) {
        this.context = context;
        this.nugget = nugget;
        this.position = position;
        this.progress = progress;
        this.remarks = remarks;
    }

    @Override
    public Task then(Task task) {
        // The previous task's result must be a List. An empty list skips the write, and the
        // continuation still returns null.
        if (!((List) task.getResult()).isEmpty()) {
            String org = DataUtils.getOrganization(context);
            // push() creates a new child with a generated key, so each call adds an entry instead
            // of overwriting an earlier one.
            DatabaseReference currItemReference = Helper.clientOrgRef(context)
                    .child(org)
                    .child("sharedTaskProgress")
                    .child(nugget.getKey())
                    .child(Integer.toString(position))
                    .child("historyRemarks")
                    .push();

            Map<String, Object> completedItem = new HashMap<>();
            if (progress != null) {
                completedItem.put("progress", progress);
            }
            if (!remarks.isEmpty()) {
                completedItem.put("remarks", remarks);
            }
            // Milliseconds since the epoch, read from the device clock.
            completedItem.put("createdAt", new Date().getTime());
            completedItem.put("userId", Helper.getUserUid(context));
            completedItem.put("images", task.getResult());

            currItemReference
                    .setValue(completedItem)
                    .addOnSuccessListener(new ProgressSuccessListener(this))
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                        }
                    });
        }
        return null;
    }
}
