/*
 * Keeps a picked location in slot 0 of a shared one-element array and shows its name in an
 * optional label. Clearing empties the slot and shows a string resource read through the owner's
 * context.
 */
package com.renrirel.knownuggetssdk.views.sentTask;

import dialog.SelectionListDialog;

import android.widget.TextView;

import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.modelClasses.ConfigLocation;

class LocationSelectionListener implements SelectionListDialog.OnSelectionListener {
    /**
     * Callers supply an array with at least one element; only index 0 is read or written.
     */
    ConfigLocation[] selectedLocations;
    TextView selectionText;
    SentIssueView owner;

    @Override
    public void onItemSelected(Object object) {

        if (object != null && object instanceof ConfigLocation) {
            selectedLocations[0] = (ConfigLocation) object;
            if (selectionText != null) {
                selectionText.setText(((ConfigLocation) object).getName());
            }
        }
    }

    @Override
    public void onClearSelectionClicked() {
        selectedLocations[0] = null;
        if (selectionText != null) {
            selectionText.setText(owner.getContext().getString(ResourceIds3.n));
        }
    }

}
