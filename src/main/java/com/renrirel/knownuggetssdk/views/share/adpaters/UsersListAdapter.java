/*
 * Backs the user list with two list references, the full set and the subset on screen, and lets
 * rows toggle each user's selected flag. setUsers points both references at one list; filter and
 * getFilter replace only the shown subset. Selection queries always scan the full set, so selected
 * users hidden by a search still count. When onSelected is called for a row, it flips the flag and
 * tells an optional listener. In hidden-checkbox or single-select mode it then keeps only that
 * user selected and may finish the hosting Activity with the choice as its result.
 */
package com.renrirel.knownuggetssdk.views.share.adpaters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.views.share.viewHolders.UserVH;

import java.util.ArrayList;
import java.util.List;

public class UsersListAdapter extends RecyclerView.Adapter<UserVH> implements Filterable {

    /**
     * Rows are bound by position from this list; it is the same object as allUsers after setUsers
     * until a filter replaces it.
     */
    private List<User> filteredUsers = new ArrayList<>();
    private List<User> allUsers = new ArrayList<>();
    private boolean checkBoxClickable = true;
    /**
     * selectedState holds the outcome of the latest toggle in onSelected and is passed to the
     * listener.
     */
    private boolean selectable, selectedState, hideCheckBox = false, singleSelectSent;
    private OnUserSelectedListener userSelectedListener;
    private int selectedPosition = -1;
    /**
     * Taken from the parent in onCreateViewHolder and cast to Activity in onSelected, so the list
     * must be hosted directly by an Activity.
     */
    private Context context;

    public interface OnUserSelectedListener {
        void onUserSelected(User user, boolean isSelected);
    }

    /**
     * While checkboxes are not clickable, rows are still bound but their checkboxes ignore taps.
     */
    public void onBindViewHolder(UserVH holder, int position) {
        if (!checkBoxClickable) {
            holder.checkBox.setClickable(false);
        }
        // In hidden-checkbox or single-select mode the checkbox takes no space in the row.
        if (hideCheckBox || singleSelectSent) {
            holder.checkBox.setVisibility(View.GONE);
        }
        User user = filteredUsers.get(position);
        holder.setUser(user);
        holder.setCheckBoxState(user.isSelected());
    }

    @Override
    public UserVH onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater from = LayoutInflater.from(parent.getContext());
        context = parent.getContext();
        // Both branches inflate the same row layout and hand the holder the selectable flag plus
        // this adapter.
        if (selectable) {
            View view = from.inflate(ResourceIds2.userItem, parent, false);
            return new UserVH(view, this.selectable, this);

        } else {
            View view = from.inflate(ResourceIds2.userItem, parent, false);
            return new UserVH(view, this.selectable, this);
        }
    }

    /**
     * Runs on the calling thread and matches case-insensitively against both name forms, the
     * department and the designation; for example, "sales" keeps any user whose department
     * contains it.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase();
        // A fresh list, since filteredUsers may be the same list as allUsers
        this.filteredUsers = new ArrayList<>();
        if (charText.length() == 0) {
            // An empty query restores every user as a copy, not as the shared list.
            this.filteredUsers.addAll(this.allUsers);
        } else {
            for (User user : allUsers) {
                if ((user.getFirstName() + " " + user.getLastName() + " " + user.getFirstName(false) + " " + user.getLastName(false)).toLowerCase().contains(charText)
                        || user.getDepartment().toLowerCase().contains(charText)
                        || user.getDesignation().toLowerCase().contains(charText)) {
                    this.filteredUsers.add(user);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Each call builds a new Filter; performFiltering runs on a background thread and
     * publishResults runs on the UI thread.
     */
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                filteredUsers = (ArrayList<User>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<User> FilteredArrList = new ArrayList<User>();
                if (constraint == null || constraint.length() == 0) {
                    // An empty constraint publishes allUsers itself, so the shown list again
                    // shares its object with the full list.
                    results.values = allUsers;
                    results.count = allUsers.size();
                } else {
                    for (int i = 0; i < allUsers.size(); i++) {
                        User dataNames = allUsers.get(i);
                        String name = dataNames.getFirstName() + " " + dataNames.getLastName();
                        String maleyName = dataNames.getFirstName(false) + " " + dataNames.getLastName(false);
                        // The constraint is matched as given, so matching ignores case only if the
                        // caller lowercased it first, as UsersListView does.
                        if ((name.toLowerCase().contains(constraint))
                                || (maleyName.toLowerCase().contains(constraint))
                                || (dataNames.getDepartment().toLowerCase().contains(constraint))
                                || (dataNames.getDesignation().toLowerCase().contains(constraint))) {
                            FilteredArrList.add(dataNames);
                        }
                    }
                    results.values = FilteredArrList;
                    results.count = FilteredArrList.size();
                }
                return results;
            }
        };
    }

    public Object getItem(int position) {
        // Returns null for an empty list; an out-of-range position on a non-empty list still
        // throws.
        if (filteredUsers.isEmpty()) return null;
        return filteredUsers.get(position);
    }

    @Override
    public int getItemCount() {
        // Guards against a null list passed to setUsers.
        if (filteredUsers == null) {
            return 0;
        }

        return filteredUsers.size();
    }

    public List<User> getSelectedUser() {
        List<User> selected = new ArrayList<>();
        for (User user : allUsers) {
            if (user.isSelected()) {
                selected.add(user);
            }
        }
        return selected;
    }

    public List<String> getSelectedUsers() {
        List<String> selected = new ArrayList<>();
        for (User user : allUsers) {
            if (user.isSelected()) {
                selected.add(user.getKey());
            }
        }
        return selected;
    }

    public void onSelected(int position, User currentUser) {
        // -1 is RecyclerView's no-position value, passed when a tapped row has already been
        // removed.
        if (position == -1) {
            return;
        }
        // The position indexes the filtered list, so it toggles the user shown at that row.
        if (filteredUsers.get(position).isSelected()) {
            filteredUsers.get(position).setSelected(false);
            selectedState = false;
        } else {
            filteredUsers.get(position).setSelected(true);
            selectedState = true;
        }

        if (userSelectedListener != null)
            userSelectedListener.onUserSelected(filteredUsers.get(position), selectedState);

        notifyDataSetChanged();
        // Clears every user's flag and then re-applies only the toggled one, so at most one user
        // stays selected.
        if (hideCheckBox || singleSelectSent) {
            for (User user : allUsers) {
                user.setSelected(false);
            }
            User user = filteredUsers.get(position);
            if (selectedState) {
                user.setSelected(true);
            } else {
                user.setSelected(false);
            }
            notifyDataSetChanged();
        }

        ArrayList<User> selectedUsers = (ArrayList<User>) getSelectedUser();

        // With nothing selected, the tapped user is still returned so the result is not empty.
        if (selectedUsers.isEmpty()) {
            if (currentUser != null) {
                selectedUsers.add(currentUser);
            }
        }

        Intent intent = new Intent();
        // && binds tighter than ||, so the Activity finishes when there is a selection and
        // checkboxes are hidden, or whenever single-select is on.
        if (selectedUsers.size() > 0 && hideCheckBox || singleSelectSent) {
            intent.putExtra("user", currentUser);
            intent.putExtra("selectedUsers", selectedUsers);
            ((Activity) context).setResult(Activity.RESULT_OK, intent);
            ((Activity) context).finish();
        }

    }

    public void setCheckBokClickable(boolean clickable) {
        this.checkBoxClickable = clickable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setSingleSelectSentToNextForm(boolean singleSelectSent) {
        this.singleSelectSent = singleSelectSent;
    }

    public void setUserSelectListener(OnUserSelectedListener listener) {
        this.userSelectedListener = listener;
    }

    /**
     * Both fields share the caller's list, so selection flags and any change to that list show up
     * in both.
     */
    public void setUsers(List<User> Users, boolean hideCheckBox) {
        this.hideCheckBox = hideCheckBox;
        this.filteredUsers = Users;
        this.allUsers = Users;
    }
}
