/*
 * Shows users filtered by a typed name prefix, with name, designation and avatar per row. Three
 * lists share the work. allUsers is a fixed copy of the constructor's list, filteredUsers is the
 * scratch list built on each filter pass, and displayedUsers is what getCount and getItem read.
 * The Filter runs performFiltering and then publishResults. publishResults rebuilds displayedUsers
 * and notifies the view.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.modelClasses.userObject;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;

import java.util.ArrayList;
import java.util.List;

public class UserFilterAdapter extends ArrayAdapter{

    private List allUsers;
    private List filteredUsers;
    private List displayedUsers;

    public UserFilterAdapter(Context context, int resource, List items) {
        // Only the layout id goes to super; rows come from displayedUsers through the overrides
        // below.
        super(context, resource);
        // Both copies are taken at construction, so later changes to the caller's list do not
        // reach this adapter.
        allUsers = new ArrayList(items);
        filteredUsers = new ArrayList();
        displayedUsers = new ArrayList(items);
    }
    @Override
    public userObject getItem(int index) {
        return (userObject) displayedUsers.get(index);
    }

    @Override
    public int getCount() {
        return displayedUsers.size();
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    private class UserViewHolder {

        TextView nameView;

        SimpleDraweeView avatarView;

        CheckBox checkBox;

        TextView designationView;

        public UserViewHolder(View item) {
            nameView = (TextView) item.findViewById(ResourceIds.user_name);
            avatarView = (SimpleDraweeView) item.findViewById(ResourceIds.user_avatar);
            checkBox = (CheckBox) item.findViewById(ResourceIds.select_checkbox);
            designationView = (TextView) item.findViewById(ResourceIds.user_designation);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        userObject item = getItem(position);

        UserViewHolder holder = null;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(ResourceIds2.item_user, parent, false);
            holder = new UserViewHolder(convertView);
            convertView.setTag(holder);
        }
        else {
            holder = (UserViewHolder) convertView.getTag();
        }

        // The layout's checkbox is hidden on every bind, so this adapter never shows selection.
        holder.checkBox.setVisibility(View.GONE);

        holder.nameView.setText(item.getUser().getFirstName() + " " + item.getUser().getLastName());

        String designation;

        // An empty department shows only the designation; otherwise "Engineer" and "Sales" become
        // "Engineer (Sales)". A null department throws here.
        if(item.getUser().getDepartment().equals("")){
            designation = item.getUser().getDesignation();
        }else{
            designation = item.getUser().getDesignation() + " (" + item.getUser().getDepartment() + ")";
        }

        holder.designationView.setText(designation);

        // An avatar-loading failure is only printed, so the row is still returned.
        try {
            ImageLoaderUtils.loadWithFallbackDrawable(holder.avatarView, item.getUser().getAvatar());

        }catch (Exception e){
            e.printStackTrace();
        }

        return convertView;
    }

    @Override
    public Filter getFilter() {

        // Each call builds a new Filter, but every instance reads and writes the adapter's same
        // three lists.
        return new Filter() {
            @Override
            public String convertResultToString(Object resultValue) {

                userObject user = (userObject) resultValue;

                // When used by an AutoCompleteTextView, this string is what replaces the typed
                // text once a suggestion is picked.
                return user.getUser().getFirstName() + " " + user.getUser().getLastName() + " " +
                        user.getUser().getFirstName(false) + " " + user.getUser().getLastName(false);
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                if (constraint != null) {
                    // The shared scratch list is emptied at the start of each pass so matches from
                    // the previous constraint do not carry over.
                    filteredUsers.clear();

                    for (userObject user : (List<userObject>) allUsers) {

                        String name = user.getUser().getFirstName() + " " + user.getUser().getLastName() + " " +
                                user.getUser().getFirstName(false) + " " + user.getUser().getLastName(false);

                        // Both sides are lower-cased, and the match is against the start of the
                        // combined string only. So "jo" matches a user whose first name is John,
                        // but "smi" does not match by last name Smith.
                        if (name.toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                            filteredUsers.add(user);
                        }
                    }

                    FilterResults filterResults = new FilterResults();
                    // A copy of filteredUsers is returned, so a later pass cannot change it while
                    // it is read back in publishResults.
                    filterResults.values = new ArrayList(filteredUsers);
                    // A count of 0 here sends publishResults down the branch that leaves the list
                    // empty.
                    filterResults.count = filteredUsers.size();
                    return filterResults;

                } else {
                    // A null constraint gives empty results with count 0, which publishResults
                    // treats as a request to show every user.
                    return new FilterResults();
                }
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // displayedUsers is cleared before refilling, so it holds either this pass's
                // matches or nothing.
                displayedUsers.clear();


                if(results!=null && results.count>0) {
                    for (Object object : (List<Object>)results.values) {
                        if (object instanceof userObject) {
                            displayedUsers.add((userObject) object);
                        }
                    }
                }else{
                    // A non-null constraint with no matches leaves the list empty, while a null
                    // constraint restores every user from allUsers.
                    if(constraint == null){
                        displayedUsers.addAll(allUsers);
                    }
                }
                // The view is refreshed in both branches, so even an emptied list is redrawn.
                notifyDataSetChanged();
            }
        };
    }
}
