/*
 * Handles the picker's mode toggle by flipping multiSelectMode and the toggle view's checked
 * state. While any item is selected it refuses and shows a message dialog instead.
 */
package ui.picker;

import playlistNameView.MessageDialogFragment;

import android.graphics.Color;
import android.view.View;

import com.renrirel.knownuggetssdk.ResourceIds3;

class ModeToggleClickListener implements View.OnClickListener {
    final MediaPickerActivity picker;

    ModeToggleClickListener(MediaPickerActivity picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(View v) {
        int selected = MediaPickerActivity.getCheckedCount(picker);

        // The message is formatted with the selected count and settings.maxSelectable, and the
        // mode is left unchanged.
        if (selected > 0) {
            String quantity = picker.getString(ResourceIds3.selectionOverLimit, selected, picker.settings.maxSelectable);
            MessageDialogFragment.newInstance("", quantity)
                    .show(picker.getSupportFragmentManager(), MessageDialogFragment.class.getName());
            return;
        }
        picker.multiSelectMode = !picker.multiSelectMode;
        MediaPickerActivity.getModeToggleView(picker).setChecked(picker.multiSelectMode);
        // The toggle color is reset to white only when leaving multi-select mode; entering it
        // keeps the current color.
        if (!picker.multiSelectMode) {
            MediaPickerActivity.getModeToggleView(picker).setColor(Color.WHITE);
        }
    }
}
