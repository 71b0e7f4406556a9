/*
 * Turns RecyclerTouchListener taps into draft selections for an EditedFormsView: a tap looks up
 * the draft at that position in the owner's adapter and passes it to the owner's
 * onEditFormClicked, while long presses do nothing. The owner field is never assigned in this
 * class and is read on every tap.
 */
package com.renrirel.knownuggetssdk.views.forms;

import android.view.View;

import com.renrirel.knownuggetssdk.modelClasses.DraftForm;

import forms.adapters.EditedFormsAdapter;
import recycler.RecyclerTouchListener;

class EditedFormsViewClickListener implements RecyclerTouchListener.ClickListener {

    EditedFormsView owner;

    @Override
    public void onClick(View view, int position) {
        EditedFormsAdapter adapter = owner.adapter;
        if (adapter != null) {
            // A null item at the given position is skipped.
            DraftForm draftForm = adapter.getItem(position);
            if (draftForm != null) {
                owner.onEditFormClicked(draftForm);
            }
        }
    }

    @Override
    public void onLongClick(View view, int position) {

    }
}
