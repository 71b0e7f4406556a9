/*
 * Custom layout that lets the user pick groups to share with (and, in user mode, shows a user
 * picker) and then reports the choice to the hosting activity through SendListener. initialize
 * must be called before anything else: it binds the inflated children and creates the three
 * backing lists. Then, in group mode, it fetches groups through Helper.getGroups; otherwise it
 * starts a 10-second timer that ends in the users-unavailable state. Fetched groups are sorted,
 * wrapped as unselected groupObject entries in selectedGroups and shown through
 * GroupSelectAdapter, whose selected items drive the share button and changeShareButtonBG. Both
 * Handlers' pending work is cleared when the view detaches.
 */
package com.renrirel.knownuggetssdk.views.share;

import bolts.Continuation;
import bolts.Task;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import adapters.GroupSelectAdapter;
import adapters.UserFilterAdapter;

import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.modelClasses.Group;
import com.renrirel.knownuggetssdk.modelClasses.groupObject;
import com.renrirel.knownuggetssdk.modelClasses.userObject;
import com.renrirel.knownuggetssdk.utils.SwipeTouchListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareViewOld extends RelativeLayout {
    /**
     * Receives the chosen user and group lists when sharing is confirmed; the hosting activity
     * must implement it or initialize throws.
     */
    public interface SendListener {
        void onSendPressed(List<String> users, List<String> groups);
    }

    private Activity activity;
    private TextView usersTab, groupsTab, shareButton, statusText, usersEmptyText, groupsEmptyText;
    private View usersUnderline, groupsUnderline;
    private UserFilterAdapter userAdapter;
    private GroupSelectAdapter groupAdapter;
    private LinearLayout usersSection, groupsSection, emptyStateSection, emptyStateSectionAlt, progressLayout;
    private MultiAutoCompleteTextView userSearchInput;
    private ListView usersList, groupsList;
    private SendListener sendListener;
    /**
     * Set in initialize: true fetches and shows only the groups side, false takes the delayed user
     * path.
     */
    private boolean groupMode;

    private List allUsers;
    /**
     * Despite its name, this holds every fetched group wrapped as a groupObject, each starting
     * with its selected flag false.
     */
    private List selectedGroups;
    /**
     * userObject entries picked from the autocomplete; isPresent scans it by user key so the same
     * user is not added twice.
     */
    private List selectedUsers;

    private Handler refreshHandler = new Handler();
    /**
     * Milliseconds loadUsersDelayed waits before giving up: 10000 ms keeps the spinner up for 10 s
     * before the unavailable state appears.
     */
    private final int refreshDelay = 10000;
    private Handler mainHandler = new Handler();

    public ShareViewOld(Context context) {
        super(context);
        setupAttributes(context, null);
    }

    public ShareViewOld(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupAttributes(context, attrs);
    }

    public ShareViewOld(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupAttributes(context, attrs);
    }

    /**
     * Shared by all three constructors; it reads no attributes, so real setup waits for
     * initialize.
     */
    private void setupAttributes(Context context, AttributeSet attr) {

    }

    /**
     * Call before any other method: every view field and list stays null until this runs.
     */
    public void initialize(Activity activity, boolean groupMode) {
        this.activity = activity;
        this.groupMode = groupMode;

        // Checked first, so an activity that does not implement SendListener fails with a
        // RuntimeException before anything is inflated.
        if (activity instanceof SendListener) {
            this.sendListener = (SendListener) activity;
        } else {
            throw new RuntimeException(activity.toString() + " must implement SendListener");
        }

        // attachToRoot true adds the layout as a child of this view, so bindViews can find each
        // widget by id.
        View view = LayoutInflater.from(getContext()).inflate(ResourceIds2.renrirel_share_view, this, true);
        bindViews(view);

        this.allUsers = new ArrayList<>();
        this.selectedGroups = new ArrayList<>();
        this.selectedUsers = new ArrayList<>();

        if (!groupMode) {
            loadUsersDelayed();
        } else {
            loadGroups();
        }
    }

    /**
     * Hides the spinner and drops all pending mainHandler work; owner must be assigned before run
     * is called.
     */
    class CancelProgressRunnable implements Runnable {
        ShareViewOld owner;

        @Override
        public void run() {
            owner.hideProgress();
            owner.cancelHandlerCallbacks();
        }
    }

    private void showProgress() {
        progressLayout.setVisibility(VISIBLE);
    }

    private void hideProgress() {
        progressLayout.setVisibility(GONE);
    }

    /**
     * End state for the user path: shows the users-unavailable message and hides both empty-state
     * sections, the search box and the share button.
     */
    private void showEmptyState() {
        statusText.setVisibility(VISIBLE);
        statusText.setText(ResourceIds3.users_unavailable);
        emptyStateSection.setVisibility(GONE);
        emptyStateSectionAlt.setVisibility(GONE);
        userSearchInput.setVisibility(GONE);
        shareButton.setVisibility(GONE);
    }

    /**
     * Reselects the users tab and shows the search box and share button only when allUsers has
     * entries; with none, the list falls back to its empty text.
     */
    private void refreshUsersView() {
        showUsersTab();
        if (allUsers.isEmpty()) {
            showUsersEmpty();
            userSearchInput.setVisibility(GONE);
            shareButton.setVisibility(GONE);
        } else {
            userSearchInput.setVisibility(VISIBLE);
            shareButton.setVisibility(VISIBLE);
        }
    }

    class RefreshUsersClickListener implements OnClickListener {
        ShareViewOld owner;

        @Override
        public void onClick(View v) {
            owner.refreshUsersView();
        }
    }

    /**
     * Moves the visibility and bold/underline styling to the groups side. The share button stays
     * hidden while selectedGroups is empty, for example before groups have loaded.
     */
    private void showGroupsTab() {
        groupsSection.setVisibility(VISIBLE);
        usersSection.setVisibility(GONE);
        groupsTab.setTypeface(null, Typeface.BOLD);
        groupsUnderline.setVisibility(VISIBLE);
        groupsList.setVisibility(VISIBLE);
        usersTab.setTypeface(null, Typeface.NORMAL);
        usersUnderline.setVisibility(INVISIBLE);
        userSearchInput.setVisibility(GONE);
        usersList.setVisibility(GONE);

        if (selectedGroups.isEmpty()) {
            showGroupsEmpty();
            shareButton.setVisibility(GONE);
        } else {
            shareButton.setVisibility(VISIBLE);
        }
    }

    class ShowGroupsTabClickListener implements OnClickListener {
        ShareViewOld owner;

        @Override
        public void onClick(View v) {
            owner.showGroupsTab();
        }
    }

    /**
     * Mirror of showGroupsTab for users, but it leaves the visibility of the search box and share
     * button to the caller.
     */
    private void showUsersTab() {
        usersSection.setVisibility(VISIBLE);
        groupsSection.setVisibility(GONE);
        usersTab.setTypeface(null, Typeface.BOLD);
        usersUnderline.setVisibility(VISIBLE);
        usersList.setVisibility(VISIBLE);
        groupsTab.setTypeface(null, Typeface.NORMAL);
        groupsList.setVisibility(GONE);
        groupsUnderline.setVisibility(INVISIBLE);
    }

    /**
     * setEmptyView makes the ListView show this text instead of rows whenever its adapter is unset
     * or has no items.
     */
    private void showGroupsEmpty() {
        groupsEmptyText.setText(ResourceIds3.no_groups);
        groupsList.setEmptyView(groupsEmptyText);
    }

    private void showUsersEmpty() {
        usersEmptyText.setText(ResourceIds3.no_users);
        usersList.setEmptyView(usersEmptyText);
    }

    /**
     * Group-only layout: the users tab and its controls are removed with GONE, so they take no
     * space, rather than just being styled as unselected.
     */
    private void prepareGroupsView() {
        usersTab.setVisibility(GONE);
        usersUnderline.setVisibility(GONE);
        userSearchInput.setVisibility(GONE);
        usersList.setVisibility(GONE);

        groupsTab.setVisibility(VISIBLE);
        groupsTab.setTypeface(null, Typeface.BOLD);
        groupsUnderline.setVisibility(VISIBLE);
        groupsList.setVisibility(VISIBLE);
    }

    /**
     * The spinner stays up until the bolts continuation runs. A cancelled or faulted fetch toasts
     * an error, a null or empty result toasts no_groups, and any other result goes to
     * populateGroups.
     */
    private void loadGroups() {
        prepareGroupsView();
        showProgress();

        Helper.getGroups(getContext()).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                hideProgress();
                if (task.isCancelled() || task.isFaulted()) {
                    showToast(getContext().getString(ResourceIds3.groups_load_error));
                } else if (task.getResult() != null && !((List) task.getResult()).isEmpty()) {
                    populateGroups((List) task.getResult());
                } else {
                    showToast(getContext().getString(ResourceIds3.no_groups));
                }
                return null;
            }
        });
    }

    /**
     * Alternative group-load continuation: it also clears mainHandler and builds the same
     * groupObject list and adapter, but it sets no share button listener; owner must be set first.
     */
    class GroupsLoadCallback implements Continuation {
        ShareViewOld owner;

        @Override
        public Object then(Task task) {
            owner.cancelHandlerCallbacks();
            owner.hideProgress();

            if (task.isCancelled() || task.isFaulted()) {
                owner.showToast(owner.getContext().getString(ResourceIds3.groups_load_error));
            } else {
                List list = (List) task.getResult();
                // Sorted in place, so the task's own result list is reordered.
                Collections.sort(list, new GroupNameComparator());

                groupObject go;

                for (int i = 0; i < list.size(); i++) {
                    go = new groupObject();
                    go.setGroupName((Group) list.get(i));
                    go.setSelected(false);
                    owner.selectedGroups.add(go);
                }
                owner.setupGroupAdapter();
            }
            return null;
        }
    }

    /**
     * Sorts the caller's list in place with GroupNameComparator, then appends unselected wrappers
     * to selectedGroups; a second call appends further entries instead of replacing the first
     * ones.
     */
    private void populateGroups(List<Group> list) {
        Collections.sort(list, new GroupNameComparator());

        groupObject go;
        for (int i = 0; i < list.size(); i++) {
            go = new groupObject();
            go.setGroupName(list.get(i));
            go.setSelected(false);
            selectedGroups.add(go);
        }

        setupGroupAdapter();
        // Sends an empty user list plus the adapter's selected groups, and does nothing while no
        // group is selected.
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (groupAdapter != null && groupAdapter.getSelectedItems().size() > 0) {
                    if (sendListener != null) {
                        sendListener.onSendPressed(new ArrayList<>(), groupAdapter.getSelectedItems());
                    }
                }
            }
        });
    }

    /**
     * When selectedGroups is empty, groupAdapter stays null, so any code reading it must check for
     * null.
     */
    private void setupGroupAdapter() {
        if (selectedGroups.isEmpty()) {
            showGroupsEmpty();
        } else {
            groupAdapter = new GroupSelectAdapter(getContext(), 0, selectedGroups);
            groupsList.setAdapter(groupAdapter);
        }
    }

    /**
     * No user fetch is made here: after refreshDelay (10 s), the posted runnable hides the
     * spinner, clears refreshHandler and switches to showEmptyState.
     */
    private void loadUsersDelayed() {
        showProgress();

        refreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                cancelRefreshCallbacks();
                showEmptyState();
            }
        }, refreshDelay);
    }

    /**
     * Passing null removes every pending Runnable and message on the handler, not just one of
     * them.
     */
    private void cancelHandlerCallbacks() {
        if (mainHandler != null)
            mainHandler.removeCallbacksAndMessages(null);
    }

    private void cancelRefreshCallbacks() {
        if (refreshHandler != null)
            refreshHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Clears both handlers so the 10 s timer cannot touch this view's children after the view
     * leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelRefreshCallbacks();
        cancelHandlerCallbacks();
    }

    private void showToast(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Each cast assumes the layout id refers to that widget type; an id missing from the layout
     * leaves its field null.
     */
    private void bindViews(View view) {
        userSearchInput = (MultiAutoCompleteTextView) view.findViewById(ResourceIds.user_search_input);
        usersSection = (LinearLayout) view.findViewById(ResourceIds.users_section);
        groupsSection = (LinearLayout) view.findViewById(ResourceIds.groups_section);
        emptyStateSection = (LinearLayout) view.findViewById(ResourceIds.empty_state_section);
        emptyStateSectionAlt = (LinearLayout) view.findViewById(ResourceIds.empty_state_section_alt);
        progressLayout = (LinearLayout) view.findViewById(ResourceIds.progress_layout);
        usersEmptyText = (TextView) view.findViewById(ResourceIds.users_empty_text);
        groupsEmptyText = (TextView) view.findViewById(ResourceIds.groups_empty_text);
        shareButton = (TextView) view.findViewById(ResourceIds.share_button);
        statusText = (TextView) view.findViewById(ResourceIds.status_text);
        usersTab = (TextView) view.findViewById(ResourceIds.users_tab);
        groupsTab = (TextView) view.findViewById(ResourceIds.groups_tab);
        usersList = (ListView) view.findViewById(ResourceIds.users_list);
        groupsList = (ListView) view.findViewById(ResourceIds.groups_list);
        usersUnderline = view.findViewById(ResourceIds.users_underline);
        groupsUnderline = view.findViewById(ResourceIds.groups_underline);
    }

    class SendSelectedClickListener implements OnClickListener {
        ShareViewOld owner;

        @Override
        public void onClick(View v) {
            owner.sendSelected();
        }
    }

    /**
     * userKeys is never filled here, so only group choices are sent. The listener fires only when
     * at least one group is selected, and the keyboard is hidden first.
     */
    private void sendSelected() {
        if (sendListener != null) {
            List<String> userKeys = new ArrayList<>();
            List<String> groupKeys = new ArrayList<>();

            if (groupAdapter != null)
                groupKeys = groupAdapter.getSelectedItems();

            if (userKeys.size() > 0 || groupKeys.size() > 0) {
                hideKeyboard(userSearchInput);
                sendListener.onSendPressed(userKeys, groupKeys);
            }
        }
    }

    /**
     * Uses the given view's window token with no flags; the InputMethodManager comes from the
     * activity.
     */
    private void hideKeyboard(View v) {
        if (activity != null) {
            final InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null)
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Swipe left selects the groups tab and swipe right the users tab, by simulating a click so
     * that the tab's own click listener runs; owner must be set first.
     */
    class TabSwipeListener extends SwipeTouchListener {
        ShareViewOld owner;

        protected TabSwipeListener() {
            super(null);
        }

        @Override
        public void onSwipeLeft() {
            owner.groupsTab.performClick();
        }

        @Override
        public void onSwipeRight() {
            owner.usersTab.performClick();
        }
    }

    /**
     * Same swipe-to-tab mapping as TabSwipeListener.
     */
    class TabSwipeListener2 extends SwipeTouchListener {
        ShareViewOld owner;

        protected TabSwipeListener2() {
            super(null);
        }

        @Override
        public void onSwipeLeft() {
            owner.groupsTab.performClick();
        }

        @Override
        public void onSwipeRight() {
            owner.usersTab.performClick();
        }
    }

    /**
     * Same swipe-to-tab mapping as TabSwipeListener.
     */
    class TabSwipeListener3 extends SwipeTouchListener {
        ShareViewOld owner;

        protected TabSwipeListener3() {
            super(null);
        }

        @Override
        public void onSwipeLeft() {
            owner.groupsTab.performClick();
        }

        @Override
        public void onSwipeRight() {
            owner.usersTab.performClick();
        }
    }

    /**
     * Same swipe-to-tab mapping as TabSwipeListener.
     */
    class TabSwipeListener4 extends SwipeTouchListener {
        ShareViewOld owner;

        protected TabSwipeListener4() {
            super(null);
        }

        @Override
        public void onSwipeLeft() {
            owner.groupsTab.performClick();
        }

        @Override
        public void onSwipeRight() {
            owner.usersTab.performClick();
        }
    }

    /**
     * Dims the share button to 0.4 alpha while no group is selected and restores 1.0 once one is
     * selected; for example, 2 selected gives 1.0 and 0 gives 0.4. The group-mode branch reads
     * groupAdapter directly, so groups must have loaded first, while the other branch counts a
     * null adapter as 0.
     */
    public void changeShareButtonBG() {
        if (groupMode) {
            TextView send = (TextView) findViewById(ResourceIds.share_button);
            if (groupAdapter.getSelectedItems().size() > 0) {
                send.setAlpha((float) 1.0);
            } else {
                send.setAlpha((float) 0.4);
            }
        } else {
            TextView send = (TextView) findViewById(ResourceIds.share_button);
            int size = 0;
            if (groupAdapter != null)
                size = groupAdapter.getSelectedItems().size();
            if (size > 0) {
                send.setAlpha((float) 1.0);
            } else {
                send.setAlpha((float) 0.4);
            }
        }
    }

    /**
     * Threshold 1 shows suggestions after a single typed character, and the comma tokenizer lets
     * several names share the box.
     */
    public void initAutoCompleteAdapter() {
        userAdapter = new UserFilterAdapter(getContext(), 0, allUsers);
        userSearchInput.setThreshold(1);
        userSearchInput.setAdapter(userAdapter);
        userSearchInput.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        userSearchInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final userObject user = (userObject) parent.getItemAtPosition(position);
                // Picking a user whose key is already selected is ignored; otherwise the typed
                // text is cleared and the user is flagged and added.
                if (isPresent(user)) {
                    return;
                }
                userSearchInput.setText("");
                user.setSelected(true);
                selectedUsers.add(user);
            }
        });
        userSearchInput.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps the cursor at the end of the text on each tap.
                userSearchInput.setSelection(userSearchInput.getText().length());
            }
        });
        userSearchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Linear scan that compares getUser().getKey() with equals, so two userObject wrappers of the
     * same user count as one; a null key on a listed entry would throw.
     */
    public boolean isPresent(userObject u) {
        for (int i = 0; i < selectedUsers.size(); i++) {
            if (((userObject) selectedUsers.get(i)).getUser().getKey().equals(u.getUser().getKey())) return true;
        }
        return false;
    }
}
