/*
 * Shows checklist items as check boxes and writes each tick or untick back into the item and its
 * list. The list given to the constructor is read and updated directly; the superclass is given no
 * items.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.modelClasses.ChecklistItem;

import java.util.List;

public class ChecklistItemAdapter extends ArrayAdapter<ChecklistItem> {
    private List<ChecklistItem> items;

    public ChecklistItemAdapter(Context context, int textViewResourceId, List<ChecklistItem> objects) {
        super(context, textViewResourceId);
        this.items = objects;
    }


    @Override
    public ChecklistItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ChecklistItem item = items.get(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(ResourceIds2.checklistItemRow, parent, false);
        }

        CheckBox nameView = convertView.findViewById(ResourceIds.checklistItemCheckBox);
        nameView.setText(item.getName());
        // The old listener is removed before setChecked, because a recycled row's listener still
        // refers to the item and position it was bound to before and would otherwise overwrite
        // that item's state.
        nameView.setOnCheckedChangeListener(null);
        nameView.setChecked(item.isChecked());

        nameView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both branches store the new state on the item and put the same object back at
                // its position.
                if (isChecked) {
                    item.setChecked(true);
                    items.set(position, item);
                } else {
                    item.setChecked(false);
                    items.set(position, item);
                }
            }
        });


        return convertView;
    }

}
