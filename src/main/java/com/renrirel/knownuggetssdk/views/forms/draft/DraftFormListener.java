/*
 * Turns one Firebase value snapshot of drafts for a single form into DraftForm objects and hands
 * them to the owning DraftFormsView. The creator must set form, drafts and view before attaching
 * it, because the callback reads all three.
 */
package com.renrirel.knownuggetssdk.views.forms.draft;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import com.google.firebase.database.DataSnapshot;
import com.renrirel.knownuggetssdk.modelClasses.DraftForm;
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

@Instrumented
class DraftFormListener implements ValueEventListener{
    /**
     * The form whose drafts arrive here; its key is logged and the form is passed on to the view
     * with every result.
     */
    UserForm form;
    /**
     * Reused on every snapshot and cleared first, so each callback replaces the previous result
     * instead of adding to it.
     */
    ArrayList drafts;
    DraftFormsView view;

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        LogInstrumentation.d("draftFormLis", form.getKey()+" dataReceived");
        if (drafts != null) {
            drafts.clear();
        }

        if (dataSnapshot.getValue() != null) {
            // The value is read as a map of maps, outer key then response key to timestamp; the
            // outer key itself is not stored on the draft.
            HashMap draftGroups = (HashMap) dataSnapshot.getValue();
            for (String groupKey : (Set<String>) draftGroups.keySet()) {
                HashMap timestampByResponseKey = (HashMap) draftGroups.get(groupKey);
                for (String responseKey : (Set<String>) timestampByResponseKey.keySet()) {
                    DraftForm draft = new DraftForm();
                    // The timestamp is kept as text through toString; the view later parses it
                    // with Long.parseLong to sort, so it has to hold a whole number.
                    draft.setTimeStamp(timestampByResponseKey.get(responseKey).toString());
                    draft.setResponseKey(responseKey);
                    drafts.add(draft);
                }
            }
            DraftFormsView.addDraftsForForm(view, form, drafts);
        }else {
            // With no value the list was just cleared, so the view receives an empty list and adds
            // nothing for this form.
            DraftFormsView.addDraftsForForm(view, form, drafts);
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {

    }
}
