/*
 * Toggles the item on the pager's current page in the picker's selection, updates the check view,
 * then refreshes the selection UI.
 */
package ui.picker;

import android.view.View;

import commentCountView.MediaItem;

class SelectItemClickListener implements View.OnClickListener {

    final MediaPickerActivity picker;

    SelectItemClickListener(MediaPickerActivity picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(View v) {
        final MediaItem currentMediaItem = picker.pagerAdapter.getItemAt(picker.viewPager.getCurrentItem());
        // Removal is always allowed; adding happens only when canSelect agrees, otherwise the
        // selection is unchanged.
        if (picker.selection.contains(currentMediaItem)) {
            picker.selection.remove(currentMediaItem);

            if (picker.settings.showNumbers) {
                // In numbered mode removal passes Integer.MIN_VALUE where adding passes a
                // position.
                picker.checkView.setCheckedNum(Integer.MIN_VALUE);
            } else {
                picker.checkView.setChecked(false);
            }

        } else if (MediaPickerActivity.canSelect(picker, currentMediaItem)) {
            picker.selection.add(currentMediaItem);

            if (picker.settings.showNumbers) {
                // The number shown comes from indexOf on the selection after the item is added.
                picker.checkView.setCheckedNum(picker.selection.indexOf(currentMediaItem));
            } else {
                picker.checkView.setChecked(true);
            }

        }

        // Runs on every click, including when canSelect refused the item.
        MediaPickerActivity.updateSelectionUi(picker);
    }
}
