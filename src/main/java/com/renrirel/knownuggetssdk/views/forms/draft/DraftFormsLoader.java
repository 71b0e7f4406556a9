/*
 * Acts as a Bolts continuation that receives a task's list of DraftForm results and merges them
 * into the view's draft list for one form. Each result is copied with the form's key, name and
 * creation time, and the copies are ordered newest timestamp first. They are then appended to
 * view.draftForms, the whole list is re-sorted by form creation time, and the view shows either
 * the list or its empty state. The view and form fields must be set before the continuation runs.
 */
package com.renrirel.knownuggetssdk.views.forms.draft;

import bolts.Continuation;
import bolts.Task;

import com.renrirel.knownuggetssdk.modelClasses.DraftForm;
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import forms.adapters.EditedFormsAdapter;

class DraftFormsLoader implements Continuation {
    DraftFormsView view;
    UserForm form;

    @Override
    public Object then(Task task) {
        // The task result must be a List of DraftForm; any other element type fails with a
        // ClassCastException at the cast below.
        List drafts = (List) task.getResult();

        ArrayList drafts2 = new ArrayList();
        for (Object ob : drafts) {
            DraftForm a = (DraftForm) ob;
            // Fresh objects are built so the task's drafts stay untouched; only the timestamp and
            // response key are carried over, and the form supplies the rest.
            DraftForm c = new DraftForm();
            c.setTimeStamp(a.getTimeStamp());
            c.setResponseKey(a.getResponseKey());
            c.setFormId(form.getKey());
            c.setFormName(form.getName());
            c.setCreatedAt(form.getCreatedAt());
            drafts2.add(c);
        }

        // Returning 1 when o1 is older puts larger timestamps first, so timestamps "200" and "100"
        // sort as 200 then 100; a timestamp that is not numeric throws NumberFormatException.
        Collections.sort(drafts2, new Comparator<DraftForm>() {
            @Override
            public int compare(DraftForm o1, DraftForm o2) {

                if (Long.parseLong(o1.getTimeStamp()) < Long.parseLong(o2.getTimeStamp())) {
                    return 1;
                } else if (Long.parseLong(o1.getTimeStamp()) > Long.parseLong(o2.getTimeStamp())) {
                    return -1;
                } else {
                    return 0;
                }

            }
        });


        // Appended, not replaced, so drafts already in the view from earlier calls stay in the
        // list.
        view.draftForms.addAll(drafts2);
        // Collections.sort is stable, so this second sort by form creation time (newest form
        // first) keeps each form's drafts in the newest-first order set above.
        Collections.sort(view.draftForms, new Comparator<DraftForm>() {
            @Override
            public int compare(DraftForm o1, DraftForm o2) {
                if (o1.getCreatedAt() < o2.getCreatedAt()) {
                    return 1;
                } else if (o1.getCreatedAt() > o2.getCreatedAt()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
        if (!view.draftForms.isEmpty()) {
            DraftFormsView.showListView(view);
            EditedFormsAdapter adapter = DraftFormsView.getAdapter(view);
            if (adapter != null) {
                adapter.setDraftForms(view.draftForms);
                // This is the same adapter fetched above, so the refresh reaches the adapter that
                // was just given the list.
                DraftFormsView.getAdapter(view).notifyDataSetChanged();
            }
        } else {
            DraftFormsView.showEmpty(view);
        }

        // The continuation yields no value for any task chained after it.
        return null;
    }
}
