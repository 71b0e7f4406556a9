/*
 * Lists groups with an optional check box per row, on top of the inherited name filter. Selection
 * lives in selectedKeys, apart from the shown rows, so each bind reads its check state from the
 * set and a tap toggles a key and redraws every row. getSelectedGroupIds gives keys in pick order.
 * getSelectedGroupObjects maps them back through allItems, so a picked key whose group is no
 * longer in allItems is left out.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.modelClasses.Group;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Groups list of the share screen's groups page (AllGroupsListView): a row per group with its
 * avatar, name and, when selectable, a check box. Picks are kept by group key, so they survive
 * filtering and setGroups; in single-select mode a pick replaces the previous one.
 */
public class GroupListAdapter extends FilteredListAdapter<Group, GroupListAdapter.GroupHolder> {

    /**
     * The insertion order of the LinkedHashSet is the pick order, and a key can appear only once.
     */
    private final Set<String> selectedKeys = new LinkedHashSet<>();
    private boolean selectable, singleSelect;

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setSingleSelect(boolean singleSelect) {
        this.singleSelect = singleSelect;
        // Switching to single-select with two or more picks clears all of them rather than keeping
        // one. A single pick stays.
        if (singleSelect && selectedKeys.size() > 1) {
            selectedKeys.clear();
            notifyDataSetChanged();
        }
    }

    public void setGroups(List<Group> groups) {
        // A null list becomes empty. Picks are kept, and nothing is notified, so the caller
        // refreshes the view.
        allItems = groups != null ? groups : new ArrayList<Group>();
        shownItems = allItems;
    }

    public List<String> getSelectedGroupIds() {
        // Returns a copy, so changes the caller makes do not touch the selection.
        return new ArrayList<>(selectedKeys);
    }

    public List<Group> getSelectedGroupObjects() {
        List<Group> selected = new ArrayList<>();
        // The result follows allItems order, not pick order.
        for (Group group : allItems) {
            if (selectedKeys.contains(group.getKey())) {
                selected.add(group);
            }
        }
        return selected;
    }

    @Override
    public GroupHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(ResourceIds2.item_group_select, parent, false);
        return new GroupHolder(view);
    }

    @Override
    public void onBindViewHolder(GroupHolder holder, int position) {
        holder.bind(shownItems.get(position));
    }

    private void toggle(Group group) {
        String key = group.getKey();
        // In single-select mode with {A} picked, tapping B gives {B} and tapping B again gives {}.
        // In multi-select mode, taps only add or remove the tapped key.
        if (selectedKeys.contains(key)) {
            selectedKeys.remove(key);
        } else {
            if (singleSelect) {
                selectedKeys.clear();
            }
            selectedKeys.add(key);
        }
        // Every row is redrawn because in single-select mode the previously checked row, anywhere
        // in the list, must clear too.
        notifyDataSetChanged();
    }

    @Override
    protected String textOf(Group item) {
        // A group with a null name stays visible only for an empty query.
        return item.getName();
    }

    class GroupHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final CheckBox checkBox;
        private final SimpleDraweeView avatarView;

        GroupHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(ResourceIds.group_name);
            checkBox = itemView.findViewById(ResourceIds.select_checkbox);
            avatarView = itemView.findViewById(ResourceIds.group_avatar);
            // The row handles taps; the check box only shows the state.
            checkBox.setClickable(false);
        }

        void bind(final Group group) {
            // Surrounding spaces are trimmed, and a null name shows as empty.
            nameView.setText(group.getName() != null ? group.getName().trim() : "");
            checkBox.setVisibility(selectable ? View.VISIBLE : View.GONE);
            checkBox.setChecked(selectedKeys.contains(group.getKey()));
            if (group.getOriginalAvatar() != null && !group.getOriginalAvatar().isEmpty()) {
                ImageLoaderUtils.loadImage(avatarView, group.getOriginalAvatar());
            } else {
                // The avatar is cleared so a recycled row does not keep the previous group's
                // image.
                avatarView.setImageURI((String) null);
            }
            // A null listener when not selectable removes a handler left on a recycled row.
            itemView.setOnClickListener(selectable ? new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggle(group);
                }
            } : null);
        }
    }
}
