/*
 * Builds and caches the share screen's three list pages and exposes what was picked on them.
 * Setters store the data and push it into any page already built. pageFor builds a page the first
 * time the ViewPager asks for it, using the data and flags stored at that moment. The selection
 * getters read the built pages and return empty lists for pages never built. clearSelections
 * resets users and roles in place, but a groups page that holds picks is swapped out, through
 * staleGroupsView and getItemPosition, so the ViewPager rebuilds it.
 */
package pager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.modelClasses.Group;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.views.share.AllGroupsListView;
import com.renrirel.knownuggetssdk.views.share.RolesListView;
import com.renrirel.knownuggetssdk.views.share.UsersListView;
import com.renrirel.knownuggetssdk.views.share.model.Roles;

import java.util.ArrayList;
import java.util.List;

/**
 * ShareView's pages: the users, groups and roles lists, one per title (ShareView builds the
 * titles from the users_tab, groups_tab and roles_tab strings). Each page is built once and kept,
 * so selections survive the ViewPager dropping an off-screen page.
 */
public class ShareViewPagerAdapter extends PagerAdapter {
    private ArrayList<String> titles = new ArrayList<>();
    /**
     * showOnlyUsers and singleSelect are read only when pageFor first builds a page, so they must
     * be set before the ViewPager asks for pages; a later change leaves built pages as they are.
     */
    private boolean showOnlyUsers, chatForward, singleSelect;
    private ArrayList<String> groupKeys = new ArrayList<>();
    private ArrayList<User> users;
    private ArrayList<Roles> roles;

    private UsersListView usersView;
    private AllGroupsListView groupsView;
    private RolesListView rolesView;
    /** A groups page dropped by clearSelections; the ViewPager is told to remove it. */
    private AllGroupsListView staleGroupsView;

    public void setTitles(ArrayList<String> titles) {
        this.titles = titles != null ? titles : new ArrayList<>();
        notifyDataSetChanged();
    }

    /** Users-only picking: rows without check boxes, a tap returns that user. */
    public void setShowOnlyUsers(boolean showOnlyUsers) {
        this.showOnlyUsers = showOnlyUsers;
    }

    public void setChatForward(boolean chatForward) {
        this.chatForward = chatForward;
    }

    public void setSingleSelect(boolean singleSelect) {
        this.singleSelect = singleSelect;
    }

    /** Restricts the groups page to these group keys (all groups when empty). */
    public void setGroupKeys(ArrayList<String> groupKeys) {
        this.groupKeys = groupKeys != null ? groupKeys : new ArrayList<>();
        // A built groups page gets the new restriction at once; a page not yet built picks up the
        // field when pageFor creates it.
        if (groupsView != null) {
            groupsView.setRestrictedGroups(this.groupKeys);
        }
    }

    public void setUsers(ArrayList<User> users) {
        this.users = users;
        if (usersView != null) {
            usersView.setAdapter(users);
        }
    }

    public void setRoles(ArrayList<Roles> roles) {
        this.roles = roles;
        if (rolesView != null) {
            rolesView.setRolesListInRV(roles);
        }
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions outside the titles, such as during a change of titles, get no title instead of
        // an exception.
        if (position < 0 || position >= titles.size()) {
            return null;
        }
        return titles.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = pageFor(container.getContext(), titles.get(position));
        // A cached page may still be attached from an earlier instantiateItem, and a View cannot
        // have two parents, so it is detached before being added.
        if (page.getParent() != null) {
            ((ViewGroup) page.getParent()).removeView(page);
        }
        container.addView(page);
        return page;
    }

    private View pageFor(Context context, String title) {
        // Titles are compared with the localized tab strings, ignoring case; any title that
        // matches neither groups_tab nor roles_tab gets the users page.
        if (title.equalsIgnoreCase(context.getString(ResourceIds3.groups_tab))) {
            if (groupsView == null) {
                groupsView = new AllGroupsListView(context, false, true, groupKeys);
                groupsView.singleSelect(singleSelect);
            }
            return groupsView;
        }
        if (title.equalsIgnoreCase(context.getString(ResourceIds3.roles_tab))) {
            if (rolesView == null) {
                rolesView = new RolesListView(context);
                rolesView.singleSelect(singleSelect);
                // A null or empty roles list is skipped here; setRoles fills the page later.
                if (roles != null && !roles.isEmpty()) {
                    rolesView.setRolesListInRV(roles);
                }
            }
            return rolesView;
        }
        if (usersView == null) {
            usersView = new UsersListView(context);
            usersView.singleSelect(singleSelect);
            usersView.initialize(showOnlyUsers);
            if (users != null) {
                usersView.setAdapter(users);
            }
        }
        return usersView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Only the groups page dropped by clearSelections reports POSITION_NONE, so the ViewPager
        // destroys it and calls instantiateItem again, which builds a new groups page; all other
        // pages keep their places.
        if (object == staleGroupsView) {
            return POSITION_NONE;
        }
        return POSITION_UNCHANGED;
    }

    public List<String> getSelectedUserIds() {
        return usersView != null ? usersView.getSelectedUsers() : new ArrayList<>();
    }

    public List<User> getSelectedUsers() {
        return usersView != null ? usersView.getSelectedUser() : new ArrayList<>();
    }

    public List<String> getSelectedGroupIds() {
        return groupsView != null ? groupsView.getSelectedGroups() : new ArrayList<>();
    }

    public List<Group> getSelectedGroups() {
        return groupsView != null ? groupsView.getSelectedGroupsObject() : new ArrayList<>();
    }

    public List<String> getGroupSelections() {
        // Gives the same result as getSelectedGroupIds.
        return getSelectedGroupIds();
    }

    public List<String> getSelectedRoleIds() {
        return rolesView != null ? rolesView.getSelectedRolesId() : new ArrayList<>();
    }

    public List<Roles> getSelectedRoles() {
        return rolesView != null ? rolesView.getSelectedRoles() : new ArrayList<>();
    }

    /** The open-shift box of the users page (shift creation). */
    public boolean isFlagSelected() {
        return usersView != null && usersView.isOpenShiftSelected();
    }

    /**
     * Unselects every user and role. The groups page keeps its picks inside its list, so a page
     * with picks is replaced by a fresh one.
     */
    public void clearSelections() {
        // User picks live on the User objects, so they are cleared on the models, and the list is
        // handed to the users page again to redraw it.
        if (users != null) {
            for (User user : users) {
                user.setSelected(false);
            }
            if (usersView != null) {
                usersView.setAdapter(users);
            }
        }
        if (rolesView != null) {
            rolesView.clearSelectedRoles();
        }
        // notifyDataSetChanged asks getItemPosition about each page before it returns, so the
        // stale page only needs to be recorded for that call; clearing it afterwards stops later
        // changes from removing pages. groupsView is nulled first, so the rebuilt page starts with
        // no picks and takes the stored groupKeys.
        if (groupsView != null && !groupsView.getSelectedGroups().isEmpty()) {
            staleGroupsView = groupsView;
            groupsView = null;
            notifyDataSetChanged();
            staleGroupsView = null;
        }
    }
}
