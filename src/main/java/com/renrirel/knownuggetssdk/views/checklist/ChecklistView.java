/*
 * Compound view that shows one checklist's name above a list of its items. The constructor
 * inflates the layout into this view, and initialize must be called afterwards to fill in the name
 * and attach an item adapter.
 */
package com.renrirel.knownuggetssdk.views.checklist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import adapters.ChecklistItemAdapter;

import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.LayoutIds;
import com.renrirel.knownuggetssdk.modelClasses.Checklist;

public class ChecklistView extends LinearLayout {
    public ChecklistView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot is true, so the inflated children become children of this LinearLayout.
        LayoutInflater.from(getContext()).inflate(LayoutIds.checklist_view, this, true);

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);

    }

    /**
     * Each call builds a fresh adapter over the checklist's items, replacing any earlier one.
     */
    public void initialize(Checklist checklist) {
        TextView checklistName = findViewById(ResourceIds.checklist_name);
        checklistName.setText(checklist.getName());
        ListView checklistItemListView = findViewById(ResourceIds.checklist_items);
        ChecklistItemAdapter checklistItemAdapter = new ChecklistItemAdapter(getContext(), ResourceIds.checklist_items, checklist.getChecklistItems());
        checklistItemListView.setAdapter(checklistItemAdapter);
    }
}
