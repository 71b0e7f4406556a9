/*
 * Presents a tabbed picker for choosing users, groups and roles to share with, and hands the
 * choice back to its hosting activity. The host must call initialize, which inflates the layout,
 * reads mode flags from the activity's intent, builds the tabs and pager adapter, and may load
 * preset lists or subscribe to the signed-in user's recent share contacts in Firebase Realtime
 * Database. Text typed in the search field is posted on the default EventBus, tagged with the
 * current tab's title. The done button sends the adapter's selections to a ShareViewListener, and
 * a tap on the search field opens UserSearchActivity, whose result must be forwarded back through
 * onActivityResult. While recent contacts load, the window ignores touches until a load step, an
 * error or a five-second timer clears the flag.
 */
package com.renrirel.knownuggetssdk.views.share;

import bolts.Task;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import org.greenrobot.eventbus.EventBus;


import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;


import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.activities.userSearch.UserSearchActivity;
import com.renrirel.knownuggetssdk.bus.events.FilterOnAfterTextChangeEvent;
import com.renrirel.knownuggetssdk.bus.events.FilterOnEditorActionEvent;
import com.renrirel.knownuggetssdk.bus.events.FilterOnTextChangeEvent;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import com.renrirel.knownuggetssdk.utils.Config;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.views.forms.FormView;
import com.renrirel.knownuggetssdk.views.share.model.Roles;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pager.ShareViewPagerAdapter;

/**
 * Serves as the click listener for both the done button and, when the search field is made
 * unfocusable, the search field itself; onClick tells them apart by view id.
 */
public class ShareView extends RelativeLayout implements View.OnClickListener {
    private ShareViewListener listener;
    private Activity activity;
    private EditText searchEditText;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TextView titleView;
    private TextView doneButton;
    private Toolbar toolbar;
    /**
     * Elapsed-realtime milliseconds of the last accepted done tap; because it starts at 0, the
     * first tap passes once the device has been up for a second.
     */
    private long lastClickTime = 0;
    /**
     * Kept with recentShareListener so onDetachedFromWindow can unregister the child listener;
     * both are null before setRecentShareUserListener runs and after detach.
     */
    private DatabaseReference recentShareRef;
    private ChildEventListener recentShareListener;

    /**
     * Null until setViewPager runs; most methods check for null, but the search listeners and
     * onClick read it directly.
     */
    public ShareViewPagerAdapter adapter;
    /**
     * Used both when starting UserSearchActivity and when matching the result, which arrives only
     * if the host activity forwards its onActivityResult here.
     */
    private static int USER_SEARCH_REQUEST = 121;
    private boolean showOnlyUsers, isSingleSelect;
    /**
     * Index of the selected tab, used to look up the tab title that search events carry.
     */
    private int currentTab = 0;
    private boolean isIssueCreate;
    private boolean isFromTask;
    private boolean isAutoShare;
    private boolean isShiftCreation;
    private boolean restrictUser, restrictGroup,restrictRoles;
    private Bundle taskViewBundle;
    /**
     * Stays empty unless taskViewBundle holds a Nugget; it is appended to the task back toast.
     */
    private String nuggetName = "";
    /**
     * Users gathered from recent share contacts and from user search results; pushed into the
     * adapter through showContacts and kept separate from userList.
     */
    private ArrayList<User> selectedUsers = new ArrayList<>();
    private boolean isFromMultiSelect;
    private ImageView clearButton;
    private boolean isFromForm = false;
    private boolean isChatForward = false;

    /**
     * Filled from FormView.FormDataHolder only when a restriction flag is set; otherwise these
     * lists stay empty, and groupList is still handed to the adapter as its group keys.
     */
    private ArrayList<User> userList = new ArrayList<>();
    private ArrayList<String> groupList = new ArrayList<>();
    private ArrayList<Roles> roleList = new ArrayList<>();
    private boolean hideGroups = false;
    private boolean showRoles;

    public ShareView(Context context) {
        super(context);
        initView(context, null);
    }

    public ShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public ShareView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    /**
     * Constructors do no inflation here; all setup waits for initialize(Activity).
     */
    private void initView(Context context, AttributeSet attributeSet) {
    }

    /**
     * Binds child views from the inflated layout; it must run before setupSearchListeners, which
     * attaches listeners to searchEditText and clearButton.
     */
    private void initViews(View view) {
        toolbar = view.findViewById(ResourceIds.toolbar);
        titleView = view.findViewById(ResourceIds.toolbar_title);
        doneButton = view.findViewById(ResourceIds.done_button);
        tabLayout = view.findViewById(ResourceIds.tab_layout);
        viewPager = view.findViewById(ResourceIds.view_pager);
        clearButton = view.findViewById(ResourceIds.clear_search_button);
        searchEditText = view.findViewById(ResourceIds.search_edit_text);
        doneButton.setOnClickListener(this);
        setupSearchListeners();
    }

    /**
     * Any exception, including a failed cast when the context is not an AppCompatActivity, is
     * swallowed, leaving the toolbar unconfigured rather than crashing.
     */
    private void setupToolbar() {
        try {
            getAppCompactActivity().setSupportActionBar(toolbar);
            if (getAppCompactActivity().getSupportActionBar() != null) {
                getAppCompactActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getAppCompactActivity().getSupportActionBar().setDisplayShowHomeEnabled(true);
                toolbar.setNavigationOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Routes the toolbar's up arrow through the same toasts and finish as the
                        // back key.
                        onBackPressed();
                    }
                });
            }
            if (getAppCompactActivity().getWindow() != null) {
                getAppCompactActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Each of the three channels posts an event carrying the current tab's title and the query, so
     * a receiver can tell which tab the text belongs to.
     */
    private void setupSearchListeners() {

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // With tabs Users and Groups and currentTab 1, tabName is the groups title; a null
                // title posts nothing and leaves the clear button unchanged.
                CharSequence title = adapter.getPageTitle(currentTab);
                if (title != null) {
                    String tabName = title.toString();
                    EventBus.getDefault().post(new FilterOnTextChangeEvent(tabName, charSequence.toString()));
                    // Whitespace counts as empty here, so typing only spaces keeps the clear
                    // button hidden, although the event still carries the spaces.
                    if (charSequence.toString().trim().isEmpty()) {
                        if (clearButton != null)
                            clearButton.setVisibility(View.GONE);
                    } else {
                        if (clearButton != null)
                            clearButton.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                CharSequence title = adapter.getPageTitle(currentTab);
                if (title != null) {
                    String tabName = title.toString();
                    EventBus.getDefault().post(new FilterOnAfterTextChangeEvent(tabName, editable.toString()));
                }
            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                boolean handled = false;
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    CharSequence title = adapter.getPageTitle(currentTab);
                    if (title != null) {
                        String tabName = title.toString();
                        // Unlike the text-change events, the submitted query is lower-cased; the
                        // key press counts as handled only when a tab title was found.
                        EventBus.getDefault().post(new FilterOnEditorActionEvent(tabName, searchEditText.getText().toString().toLowerCase()));
                        handled = true;
                    }
                }
                return handled;
            }
        });

        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires the watcher above, which posts empty-query events and
                // hides this button.
                searchEditText.setText("");
            }
        });
    }

    /**
     * Maps the toolbar_title extra case-insensitively: "task", "issue" and "shift" become string
     * resources, any other non-empty value is shown as given, and null or empty leaves the title
     * unchanged.
     */
    private void setToolbarTitle(Intent intent) {
        if (intent != null) {
            String toolbarTitle = intent.getStringExtra("toolbar_title");
            if (toolbarTitle != null && !toolbarTitle.isEmpty()) {
                if (toolbarTitle.equalsIgnoreCase("task")) {
                    if (titleView != null) {
                        titleView.setText(getContext().getString(ResourceIds3.task_title));
                    }
                } else if (toolbarTitle.equalsIgnoreCase("issue")) {
                    if (titleView != null) {
                        titleView.setText(getContext().getString(ResourceIds3.issue_title));
                    }
                } else if (toolbarTitle.equalsIgnoreCase("shift")) {
                    if (titleView != null) {
                        titleView.setText(getContext().getString(ResourceIds3.shift_title));
                    }
                } else {
                    if (titleView != null) {
                        titleView.setText(toolbarTitle);
                    }
                }
            }
        }

        // Runs after the extra is applied, so in these modes the title is always blanked and the
        // done button relabelled, whatever the intent asked for.
        if (showOnlyUsers || isFromMultiSelect) {
            if (titleView != null) {
                titleView.setText("");
            }
            if (doneButton != null) {
                doneButton.setText(ResourceIds3.select_button);
            }
        }
        // Without user or group restriction, the field cannot take focus and a tap goes to
        // onClick, which opens the user search screen instead of filtering in place.
        if (!(restrictUser || restrictGroup)) {
            searchEditText.setFocusable(false);
            searchEditText.setOnClickListener(this);
        }
    }

    /**
     * Builds the tab titles in order: users, then groups, then roles. If showOnlyUsers is set and
     * showRoles is also true, the roles tab directly follows the users tab.
     */
    private void setViewPager(boolean isIssueCreate) {
        // Example: with showOnlyUsers false, showRoles true and hideGroups true, the list is
        // Users, Groups, Roles, then becomes Users, Roles after the removal, so two tabs remain
        // and the tab bar stays visible.
        ArrayList<String> titles = new ArrayList<>();
        titles.add(0, getContext().getString(ResourceIds3.users_tab));
        if (!showOnlyUsers) {
            titles.add(1, getContext().getString(ResourceIds3.groups_tab));
        } else {
            if (tabLayout != null) {
                tabLayout.setVisibility(GONE);
            }
        }
        if (showRoles){
            titles.add(getContext().getString(ResourceIds3.roles_tab));
        }
        if (hideGroups) {
            // Removes by string equality, so this works only while the groups title differs from
            // the other tab titles.
            titles.remove(getContext().getString(ResourceIds3.groups_tab));
        }
        // A single tab hides the bar; showOnlyUsers has already hidden it regardless of the count.
        if (titles.size() == 1) {
            if (tabLayout != null) {
                tabLayout.setVisibility(GONE);
            }
        }
        adapter = new ShareViewPagerAdapter();
        adapter.setShowOnlyUsers(showOnlyUsers);
        adapter.setChatForward(isChatForward);
        adapter.setSingleSelect(isSingleSelect);
        adapter.setGroupKeys(groupList);
        adapter.setTitles(titles);
        // Keeps one page on each side of the current one alive while swiping.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(adapter);

        // Registered before setupWithViewPager so tab selections made by that wiring and by
        // setCurrentItem below also reach this listener.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                currentTab = tab.getPosition(); // to check the currently opened tab
                // currentTab is updated first, so clearing the text posts empty-query events
                // tagged with the newly selected tab.
                searchEditText.setText("");
                // Only the users tab without restrictions keeps the tap-to-search behaviour; other
                // tabs accept typing.
                if (currentTab == 0 && !restrictUser && !restrictGroup) {
                    searchEditText.setFocusable(false);
                } else {
                    searchEditText.setFocusableInTouchMode(true);
                    searchEditText.setFocusable(true);
                }
                // In single-select mode, returning to the users tab while groups are selected asks
                // the user to choose: OK drops every selection, and Cancel moves back to the tab
                // at index 1.
                if (isSingleSelect && currentTab == 0) {
                    if (adapter.getGroupSelections().size() > 0) {
                        AlertDialogHelper.showTitleMessageDialog(getContext(), ResourceIds3.single_select_title, ResourceIds3.single_select_message,
                                true, false, new AlertDialogHelper.OkCancelListener() {
                                    @Override
                                    public void onOkClicked() {
                                        adapter.clearSelections();
                                    }

                                    @Override
                                    public void onCancelClicked() {
                                        tabLayout.getTabAt(1).select();
                                    }
                                });
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        tabLayout.setupWithViewPager(viewPager, false);
        // This is the parameter, which initialize fills from the isFromIssue extra, not the
        // isIssueCreate field; true opens the second tab.
        if (isIssueCreate) {
            viewPager.setCurrentItem(1, true);
        } else {
            viewPager.setCurrentItem(0, true);
        }
    }

    /**
     * Must be called once after the view is created, from an activity that implements
     * ShareViewListener, or a RuntimeException is thrown. The view's own context is also cast to
     * Activity, so it must be that activity. Mode flags are read before setViewPager and
     * setToolbarTitle because both depend on them.
     */
    public void initialize(Activity activity) {
        this.activity = activity;
        if (this.activity instanceof ShareViewListener) {
            listener = (ShareViewListener) this.activity;
        } else {
            throw new RuntimeException(this.activity.toString() + " must implement ShareViewListener");
        }

        View view = LayoutInflater.from(getContext()).inflate(ResourceIds2.share_view, this, true);
        initViews(view);
        setupToolbar();

        Intent intent = ((Activity) this.getContext()).getIntent();
        if (intent != null) {
            boolean isFromIssue = intent.getBooleanExtra("isFromIssue", false);
            isIssueCreate = intent.getBooleanExtra("isIssueCreate", false);
            isFromTask = intent.getBooleanExtra("isFromTask", false);
            isAutoShare = intent.getBooleanExtra("isAutoShare", false);
            isShiftCreation = intent.getBooleanExtra("isShiftCreation", false);
            showOnlyUsers = intent.getBooleanExtra("showOnlyUsers", false);
            isSingleSelect = intent.getBooleanExtra("isSingleSelectForm", false);
            restrictUser = intent.getBooleanExtra("restrictUser", false);
            restrictGroup = intent.getBooleanExtra("restrictGroup", false);
            restrictRoles = intent.getBooleanExtra("restrictRoles", false);
            taskViewBundle = intent.getBundleExtra("taskViewBundle");
            isFromForm = intent.getBooleanExtra("isFromForm", false);
            isFromMultiSelect = intent.getBooleanExtra("isFromMultiSelect", false);
            isChatForward = intent.getBooleanExtra("isChatForward", false);
            showRoles = intent.getBooleanExtra("showRoles", false);
            hideGroups = intent.getBooleanExtra("hideGroups", false);
            // Null lists from the holder become empty ones. The resolve call is posted to a
            // Handler, so on the UI thread it runs after initialize returns and setViewPager has
            // created the adapter.
            if (restrictUser || restrictGroup || restrictRoles) {
                userList = FormView.FormDataHolder.getUsers();
                groupList = FormView.FormDataHolder.getGroups();
                roleList = FormView.FormDataHolder.getRoles();
                if (userList == null) {
                    userList = new ArrayList<>();
                }
                if (groupList == null) {
                    groupList = new ArrayList<>();
                }
                if (roleList == null) {
                    roleList = new ArrayList<>();
                }
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        ((Activity) getContext()).runOnUiThread(new Runnable() {
                            public void run() {
                                resolveUser(userList, groupList, roleList);
                            }
                        });
                    }
                }, 500);
            }
            try {
                // A missing bundle, a missing "nugget" entry or another type all throw here and
                // are logged, leaving nuggetName empty.
                nuggetName = ((Nugget) taskViewBundle.getSerializable("nugget")).getName();
            } catch (Exception e) {
                e.printStackTrace();
            }
            setViewPager(isFromIssue);
            // Recent contacts load only without user and group restriction; a roles-only
            // restriction still loads them.
            if (!restrictUser && !restrictGroup) {
                setRecentShareUserListener();
            }
            app.theme.ColorUtils.setTextColorForTheme(getContext(), titleView);
            app.theme.ColorUtils.setTextColorForTheme(getContext(), doneButton);
        } else {
            // With no intent every flag keeps its default, so all tabs built from defaults appear
            // and no recent contacts are loaded.
            setViewPager(false);
        }
        // Called last, since it reads showOnlyUsers, isFromMultiSelect and the restriction flags
        // set above.
        setToolbarTitle(intent);
    }

    /**
     * Sets the given users into the adapter at once, sorted, then starts an asynchronous lookup
     * per group key whose members are merged into the same list later by addGroupMembers. Sorting
     * mutates the list passed in, which from initialize is the userList field.
     */
    public void resolveUser(ArrayList<User> users, ArrayList<String> groups, ArrayList<Roles> selectedRoles) {
        if (groups != null && !groups.isEmpty()) {
            if (users != null) {
                for (String groupKey : groups) {
                    Helper.getGroupMembers(getContext(), groupKey).continueWith(task -> {
                        return resolveGroupMembers(users, task);
                    });
                }
            }
        }
        if (users != null && !users.isEmpty() && this.adapter != null) {
            // Orders by first name, then last name, using case-sensitive compareTo, so "alice"
            // sorts after "Bob".
            Collections.sort(users, (u1, u2) -> {
                int result = u1.getFirstName().compareTo(u2.getFirstName());
                if (result != 0) {
                    return result;
                }
                result = u1.getLastName().compareTo(u2.getLastName());
                return result;
            });
            this.adapter.setUsers(users);
        }
        if (selectedRoles!=null && !selectedRoles.isEmpty()) {
            if (adapter!= null) {
                adapter.setRoles(selectedRoles);
            }
        }
    }

    /**
     * Second step of a group lookup: the group task's result is treated as a list of user keys and
     * resolved to users; a faulted or cancelled lookup is dropped without notice.
     */
    private Object resolveGroupMembers(ArrayList<User> users, Task<?> task) {
        if (!task.isCancelled() && !task.isFaulted()) {
            Helper.getUsers(getContext(), (ArrayList<String>) task.getResult()).continueWith(usersTask -> {
                return addGroupMembers(users, usersTask);
            });
        }
        return null;
    }

    /**
     * Members already in the list are marked selected rather than added again; new members are
     * added only if active and having a phone. For example, a member with isHasPhone false and an
     * empty phone is skipped, while one with isHasPhone false but a non-empty phone is added.
     */
    private Object addGroupMembers(ArrayList<User> users, Task<List<User>> task) {
        if (!task.isCancelled() && !task.isFaulted()) {
            List<User> members = task.getResult();
            for (User groupMember : members) {
                if (!markSelectedIfPresent(users, groupMember)) {
                    if (!groupMember.isIsActive()) // checking for inactive user, if so skipping the user
                        continue;
                    if (!groupMember.isHasPhone() && groupMember.getPhone().isEmpty()) // skipping users without a phone
                        continue;
                    users.add(groupMember);
                }
            }
            // Re-sorting after each group's members arrive keeps the list ordered whatever order
            // the lookups finish in.
            if (this.adapter != null) {
                Collections.sort(users, (u1, u2) -> {
                    int result = u1.getFirstName().compareTo(u2.getFirstName());
                    if (result != 0) {
                        return result;
                    }
                    result = u1.getLastName().compareTo(u2.getLastName());
                    return result;
                });
                this.adapter.setUsers(users);
            }
        }
        return null;
    }

    /**
     * Matches by key, not by equals, marking only the first match selected. It returns false for a
     * null or empty list or a member without a key, so callers then add that member.
     */
    private boolean markSelectedIfPresent(ArrayList<User> users, User groupMember) {
        if (users != null && users.size() > 0 && groupMember != null && groupMember.getKey() != null) {
            for (User user : users) {
                if (user.getKey().equals(groupMember.getKey())) {
                    user.setSelected(true);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only acts for an OK result of the user search request. With showOnlyUsers the first picked
     * user is returned and the activity finished, but the merge below still runs. Returned users
     * are merged into selectedUsers by key and shown; in multi-select single-select mode the
     * listener is called at once with only the returned users' keys plus the group and role
     * extras, which may be null.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == USER_SEARCH_REQUEST) {
            if (data != null && data.getSerializableExtra("selectedUsers") != null) {
                ArrayList<User> selectedUsers = (ArrayList<User>) data.getSerializableExtra("selectedUsers");
                Intent mIntent = new Intent();
                if (selectedUsers.size() > 0) {
                    if (showOnlyUsers) {
                        mIntent.putExtra("user", (Serializable) selectedUsers.get(0));
                        getAppCompactActivity().setResult(Activity.RESULT_OK, mIntent);
                        getAppCompactActivity().finish();
                    }
                }
                for (User user : selectedUsers) {
                    if (!markSelectedIfPresent(this.selectedUsers, user)) {
                        this.selectedUsers.add(user);
                    }
                }
                showContacts(this.selectedUsers);

                if (isFromMultiSelect) {
                    if (isSingleSelect) {
                        ArrayList<String> selectedUserIds = new ArrayList<>();
                        for (User user : selectedUsers) {
                            selectedUserIds.add(user.getKey());
                        }
                        listener.onSendClicked(selectedUserIds,
                                data.getStringArrayListExtra("selectedGroups"),
                                data.getStringArrayListExtra("selectedRoles")
                        );
                    }
                }
            }
        }
    }

    /**
     * The task toast takes precedence over the issue toast, and isAutoShare suppresses both; the
     * activity finishes in every case unless an exception is thrown, which is swallowed.
     */
    public void onBackPressed() {
        try {
            if (isFromTask && !isAutoShare) {
                AlertDialogHelper.showTitleMessageToast(getContext(), ResourceIds3.back_toast_title, (getContext().getString(ResourceIds3.task_back_message) + " -" + nuggetName));
            } else if (isIssueCreate && !isAutoShare) {
                AlertDialogHelper.showTitleMessageToast(getContext(), ResourceIds3.back_toast_title, ResourceIds3.issue_back_message);
            }

            getAppCompactActivity().finish();
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceIds.done_button) {
            // The keyboard is hidden before the debounce check, so even ignored repeat taps
            // dismiss it.
            hideKeyboard();
            // multiple clicks prevented
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();
            if (isShiftCreation) {
                sendShareWithFlag();
            } else {
                sendShare();
            }
        } else if (v.getId() == ResourceIds.search_edit_text) {
            // This branch is reached only when setToolbarTitle made the field unfocusable; the
            // search screen opens only if the current tab title matches the users tab title,
            // ignoring case.
            CharSequence title = adapter.getPageTitle(currentTab);
            if (title.toString().equalsIgnoreCase(getContext().getString(ResourceIds3.users_tab))) {
                if (!restrictUser && !restrictGroup) {
                    Intent mIntent = new Intent(getContext(), UserSearchActivity.class);
                    mIntent.putExtra("singleSelect", isSingleSelect);
                    if (isFromForm) {
                        mIntent.putExtra("viewName", "share_form");
                    }
                    getAppCompactActivity().startActivityForResult(mIntent, USER_SEARCH_REQUEST);
                }
            }
        }
    }

    /**
     * Clears adapter selections and detaches the recent-contacts child listener, also turning off
     * keepSynced for that path; the one-shot value listener removes itself when it fires.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (adapter != null) {
            adapter.clearSelections();
        }
        if (recentShareRef != null && recentShareListener != null) {
            recentShareRef.removeEventListener(recentShareListener);
            recentShareRef.keepSynced(false);
            recentShareRef = null;
            recentShareListener = null;
        }
    }

    /**
     * Shift flow. A selected flag sends even when nothing is chosen, and the last argument tells
     * the listener whether the flag was set.
     */
    private void sendShareWithFlag() {
        if (listener != null) {
            if (adapter != null) {
                List<String> selectedUsers = adapter.getSelectedUserIds();
                List<String> selectedGroups = adapter.getSelectedGroupIds();
                List<String> selectedRoles = adapter.getSelectedRoleIds();
                if (adapter.isFlagSelected()) {
                    listener.onSendClicked(selectedUsers, selectedGroups, selectedRoles, true);
                } else {
                    // Without the flag at least one user, group or role must be chosen, otherwise
                    // the no-selection dialog appears.
                    if (selectedGroups.size() > 0 || selectedUsers.size() > 0 || adapter.getSelectedRoleIds().size() > 0) {
                        listener.onSendClicked(selectedUsers, selectedGroups, selectedRoles, false);
                    } else {
                        showErrorDialog();
                    }
                }
            } else {
                showErrorDialog();
            }
        }
    }

    /**
     * Sends the adapter's selected ids to the listener, or shows the no-selection dialog when all
     * three lists are empty or no adapter exists. In showOnlyUsers mode the first selected user is
     * also set as the activity result and the activity finished before the listener call.
     */
    private void sendShare() {
        if (listener != null) {
            if (adapter != null) {
                List<String> selectedUsers = adapter.getSelectedUserIds();
                List<String> selectedGroups = adapter.getSelectedGroupIds();
                List<?> allUsers = adapter.getSelectedUsers();
                List<String> selectedRoles = adapter.getSelectedRoleIds();

                // return the first user from the selected user list
                Intent mIntent = new Intent();
                if (allUsers.size() > 0) {
                    if (showOnlyUsers) {
                        mIntent.putExtra("user", (Serializable) allUsers.get(0));
                        getAppCompactActivity().setResult(Activity.RESULT_OK, mIntent);
                        getAppCompactActivity().finish();
                    }
                }

                if (selectedGroups.size() > 0 || selectedUsers.size() > 0 || selectedRoles.size()>0) {
                    if (isChatForward) {
                        // The cap counts users and groups but not roles: 3 users and 3 groups make
                        // 6 and stop with a toast, while 2 users, 3 groups and any roles still
                        // send.
                        long size = selectedGroups.size() + selectedUsers.size();
                        if (size > 5) {
                            Toast.makeText(getContext(), "You can only share with up to 5 chats", Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            Toast.makeText(getContext(), "Sending messages...”", Toast.LENGTH_SHORT).show();
                        }
                    }
                    listener.onSendClicked(selectedUsers, selectedGroups, selectedRoles);
                } else {
                    showErrorDialog();
                }
            } else {
                showErrorDialog();
            }
        }
    }

    /**
     * Skipped while the activity is finishing; both buttons do nothing, so the dialog only
     * informs, and any exception, such as a failed cast, is swallowed.
     */
    private void showErrorDialog() {
        try {
            if (!getAppCompactActivity().isFinishing()) {
                AlertDialogHelper.showTitleMessageDialog(getContext(), ResourceIds3.no_selection_title,
                        ResourceIds3.no_selection_message, false, false, new AlertDialogHelper.OkCancelListener() {
                            @Override
                            public void onOkClicked() {

                            }

                            @Override
                            public void onCancelClicked() {

                            }
                        });
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Casts the view's context, so it throws ClassCastException when the view is not hosted
     * directly by an AppCompatActivity; several callers wrap it in try blocks for that reason.
     */
    private AppCompatActivity getAppCompactActivity() {
        return (AppCompatActivity) getContext();
    }

    private void hideKeyboard() {
        try {
            Config.dismissKeyboard(getAppCompactActivity());
        } catch (Exception ex) {
        }
    }

    /**
     * Subscribes to recentShareContacts under the organization for the current user id. The child
     * listener receives each existing child and later additions, so every child triggers a user
     * lookup that ends by clearing the touch block. When the path is empty no child fires, so a
     * one-shot value listener clears the flag in that case.
     */
    public void setRecentShareUserListener() {
        // block touches until the recent contacts are loaded, at most 5 seconds
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        Handler mHandler = new Handler();
        mHandler.postDelayed(ShareView.this::clearSoftInputFlag, 5000);

        String orgName = DataUtils.getOrganization(getContext());
        DatabaseReference ref = Helper.clientOrgRef(getContext()).child(orgName)
                .child("recentShareContacts")
                .child(Helper.getUserUid(getContext()));
        ref.keepSynced(true);
        recentShareRef = ref;
        // addChildEventListener returns the listener passed in; it is stored so
        // onDetachedFromWindow can remove it.
        recentShareListener = ref.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
              addRecentUser(snapshot);
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {

            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                 removeRecentUser(snapshot);
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {

            }

            @Override
            public void onCancelled(DatabaseError error) {
               clearSoftInputFlag();
            }
        });

        // Fires once with the current data and then unregisters itself; it only clears the block
        // when nothing exists at the path, leaving that to the child callbacks otherwise.
        ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (!snapshot.exists() || snapshot.getValue() == null) {
                   clearSoftInputFlag();
                }
                ref.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                clearSoftInputFlag();
                ref.removeEventListener(this);
            }
        });
    }

    /**
     * Also ends any touch block, then hands the adapter the same list instance held by the caller.
     */
    public void showContacts(ArrayList<User> users) {
        clearSoftInputFlag();
        if (adapter != null) {
            adapter.setUsers(users);
        }
    }

    /**
     * Clearing a flag that is not set has no effect, so the many callers during loading can call
     * this repeatedly.
     */
    private void clearSoftInputFlag() {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Each child key is used as a user key; children with a null value or key are skipped, and no
     * lookup starts for them.
     */
    private void addRecentUser(DataSnapshot snapshot) {
        if (snapshot.getValue() != null) {
            if (snapshot.getKey() != null) {
                Helper.getUser(getContext(), snapshot.getKey()).continueWith(task -> {
                    return addResolvedUser(task);
                });
            }
        }
    }

    /**
     * An active user not already present by key is appended and shown; an inactive, missing or
     * already present user only lifts the touch block, though a present one is marked selected
     * along the way.
     */
    private Object addResolvedUser(Task<User> task) {
        if (task.getResult() != null) {
            if (task.getResult().isIsActive()) {
                if (selectedUsers != null && !markSelectedIfPresent(selectedUsers, task.getResult())) {
                    selectedUsers.add(task.getResult());
                    showContacts(selectedUsers);
                } else {
                    clearSoftInputFlag();
                }
            } else {
                clearSoftInputFlag();
            }
        } else {
            clearSoftInputFlag();
        }
        return null;
    }

    /**
     * On removal of a recent contact, fetches that user and drops it from selectedUsers.
     */
    private void removeRecentUser(DataSnapshot snapshot) {
        if (snapshot.getValue() != null) {
            if (snapshot.getValue() != null) {
                if (snapshot.getKey() != null) {
                    Helper.getUser(getContext(), snapshot.getKey()).continueWith(task -> {
                        return removeSelectedUser(task);
                    });
                }
            }
        }
    }

    /**
     * Uses contains and remove, which rely on User's equals, unlike the key comparison in
     * markSelectedIfPresent; the adapter is refreshed only when something was removed.
     */
    private Object removeSelectedUser(Task<User> task) {
        if (task.getResult() != null) {
            if (selectedUsers != null && selectedUsers.contains(task.getResult())) {
                selectedUsers.remove(task.getResult());
                showContacts(selectedUsers);
            }
        }
        return null;
    }

    /**
     * The three-argument call comes from sendShare and from single-select search results; the
     * four-argument call comes only from the shift flow, with the last argument telling whether
     * the flag was selected.
     */
    public interface ShareViewListener {
        void onSendClicked(List<String> dbList, List<String> dbListGroups, List<String> selectedRoles);

        void onSendClicked(List<String> selectedUsers, List<String> selectedGroups, List<String> mUsers, boolean shift);

    }
}
