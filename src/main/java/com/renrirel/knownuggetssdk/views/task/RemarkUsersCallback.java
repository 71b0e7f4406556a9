/*
 * Continuation run when a list of users has been loaded for a set of history remarks: it hides the
 * owner's loading view, pairs each remark with the user at the same position, then shows the
 * owner's list with those remarks or its empty state. Both fields must be set before the task
 * completes, because then reads them directly.
 */
package com.renrirel.knownuggetssdk.views.task;

import bolts.Continuation;
import bolts.Task;

import android.view.View;

import com.renrirel.knownuggetssdk.modelClasses.HistoryRemark;
import com.renrirel.knownuggetssdk.modelClasses.User;

import java.util.ArrayList;
import java.util.List;

class RemarkUsersCallback implements Continuation {

    ArrayList<HistoryRemark> remarks;

    TaskRemarksListView owner;

    @Override
    public Void then(Task task) {
        TaskRemarksListView.getLoadingView(owner).setVisibility(View.GONE);
        // Remark i gets user i. A shorter user list throws IndexOutOfBoundsException; a failed
        // task gives a null list, which shows the empty state.
        List users = (List) task.getResult();
        if (users == null) {
            TaskRemarksListView.showEmptyStateFor(owner);
            return null;
        }
        for (int i = 0; i < remarks.size(); i++) {
            remarks.get(i).setUser((User) users.get(i));
        }
        // An empty remarks list skips the loop and ends in the empty state.
        if (remarks.size() > 0) {
            TaskRemarksListView.showListFor(owner);
            TaskRemarksListView.getAdapter(owner).setRemarks(remarks);
            TaskRemarksListView.getAdapter(owner).notifyDataSetChanged();
        } else {
            TaskRemarksListView.showEmptyStateFor(owner);
        }
        return null;
    }
}
