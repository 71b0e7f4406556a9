/*
 * Keeps a full list and a filtered list for the parent adapter. setItems and clear point both at
 * one list. Binding and getItem read the filtered list, and textOf gives the parent each group's
 * name to match.
 */
package grouplist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import adapters.FilteredListAdapter;

import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.modelClasses.Group;

import java.util.ArrayList;
import java.util.List;

import groups.GroupViewHolder;

/**
 * Groups list of GroupListView: a plain groups/GroupViewHolder row per group. The filter keeps the
 * groups whose name contains the query; getItem reads the rows as shown.
 */
public class GroupAdapter extends FilteredListAdapter<Group, GroupViewHolder> {


    public void setItems(List<Group> items) {
        // A null list is stored as an empty one, so later size and get calls never see null.
        // Pointing shownItems at the same list drops any filter applied earlier.
        allItems = items != null ? items : new ArrayList<Group>();
        shownItems = allItems;
        notifyDataSetChanged();
    }

    public void clear() {
        allItems = new ArrayList<>();
        shownItems = allItems;
        notifyDataSetChanged();
    }

    public Group getItem(int position) {
        // Positions outside the shown rows return null instead of throwing. Examples are -1, or a
        // stale position after a filter shrank the list.
        return position >= 0 && position < shownItems.size() ? shownItems.get(position) : null;
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(ResourceIds2.groupListItem, parent, false);
        return new GroupViewHolder(view, false, null);
    }

    @Override
    public void onBindViewHolder(GroupViewHolder holder, int position) {
        holder.bind(shownItems.get(position));
    }

    @Override
    protected String textOf(Group item) {
        return item.getName();
    }
}
