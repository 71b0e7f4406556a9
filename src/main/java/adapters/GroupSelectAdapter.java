/*
 * Shows groups as rows with a checkbox, title and avatar, and tracks which groups the user ticks.
 * Ticking or unticking a row's checkbox updates two things together: the selected flag on that
 * groupObject and the selectedItems list of group keys. getView restores the checkbox from the
 * flag, because rows are recycled. findPositionOf maps a list of keys back to an index using the
 * adapter's groups.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.modelClasses.groupObject;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;

import java.util.ArrayList;
import java.util.List;

public class GroupSelectAdapter extends ArrayAdapter{

    private List items;

    /**
     * Group keys in the order they were ticked, read by callers through getSelectedItems.
     */
    private List selectedItems = new ArrayList();


    public GroupSelectAdapter(Context context, int resourceId, List items) {
        super(context, resourceId);
        this.items = items;
        getContext();
    }

    public List getSelectedItems() {
        return selectedItems;
    }

    @Override
    public groupObject getItem(int index) {
        return (groupObject) items.get(index);
    }

    @Override
    public int getCount() {
        // Unlike the other adapters there is no null check, so a null list throws here.
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    // Index in list of the first entry that is the key of any group, 0 if none
    public int findPositionOf(List list) {
        // Groups are scanned in adapter order, and the index in list of the first group's key that
        // is found is returned, using ==. For example, with group keys [A, B] and list [B, A],
        // group A matches at i=1, so 1 is returned. A match at index 0 and no match both return 0.
        for(int j=0;j<items.size();j++){
            for(int i=0;i<list.size();i++){
                if(((groupObject)items.get(j)).getGroupName().getKey() == list.get(i)){
                    return i;
                }
            }
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final groupObject groupItem = getItem(position);

        GroupViewHolder holder = null;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(ResourceIds2.item_group_select, parent, false);
            holder = new GroupViewHolder(convertView);
            convertView.setTag(holder);
        }
        else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        // The checkbox is set from the item's flag on every bind, because a recycled row still
        // shows the state of the group it last displayed.
        if(groupItem.isSelected()){
            holder.checkBox.setChecked(true);
        }else{
            holder.checkBox.setChecked(false);
        }

        holder.titleView.setText(groupItem.getGroupName().getName());

        try {
            ImageLoaderUtils.loadWithFallbackDrawable(holder.avatarView, groupItem.getGroupName().getAvatar());

        }catch (Exception e){
            e.printStackTrace();
        }

        // The anonymous listener needs a final reference to this bind's holder.
        final GroupViewHolder clickHolder = holder;

        // A new listener replaces the old one on each bind, so a click always acts on the group
        // now shown in the row.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickHolder.checkBox.isChecked()) {
                    selectedItems.add(groupItem.getGroupName().getKey());
                    groupItem.setSelected(true);
                } else {
                    if (selectedItems.size()>0){ // prevent crash if none were selected
                        // The cast selects List.remove(Object), which drops the first equal key
                        // rather than treating the key as an index; when selectedItems is empty
                        // the item's flag is left unchanged.
                        selectedItems.remove((Object) groupItem.getGroupName().getKey());
                        groupItem.setSelected(false);
                    }
                }
            }
        });

        return convertView;
    }

    private class GroupViewHolder {

        TextView titleView;

        CheckBox checkBox;

        SimpleDraweeView avatarView;

        public GroupViewHolder(View item) {
            titleView = (TextView) item.findViewById(ResourceIds.group_name);
            checkBox = (CheckBox) item.findViewById(ResourceIds.select_checkbox);
            avatarView = (SimpleDraweeView) item.findViewById(ResourceIds.group_avatar);
        }
    }
}
