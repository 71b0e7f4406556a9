/*
 * Loads groups asynchronously with Bolts tasks and shows them in a selectable RecyclerView, sorted
 * by name. getAllGroups picks one of four sources: a non-empty restricted id list first, then all
 * groups for a super admin when myAccess is false, then the user's access ids resolved to groups,
 * and otherwise the user's ACL ids fetched one at a time. A 10-second Handler timeout runs
 * alongside the load, and the load callbacks call cancelPendingCallbacks to drop it once data
 * arrives. While attached, the view listens on the default EventBus and passes filter text to the
 * adapter. Callers read the selection through getSelectedGroups or getSelectedGroupsObject.
 */
package com.renrirel.knownuggetssdk.views.share;

import bolts.Continuation;
import bolts.Task;

import adapters.GroupListAdapter;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.bus.events.FilterOnAfterTextChangeEvent;
import com.renrirel.knownuggetssdk.bus.events.FilterOnEditorActionEvent;
import com.renrirel.knownuggetssdk.bus.events.FilterOnTextChangeEvent;
import com.renrirel.knownuggetssdk.modelClasses.Group;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import groups.GroupAccessHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AllGroupsListView extends RelativeLayout implements View.OnClickListener {

    private RecyclerView recyclerView;
    private LinearLayout loadingView;
    private TextView messageView;
    /**
     * Set only by the first constructor. When true, it routes the load to the access-id path and
     * keeps the super-admin path from running.
     */
    private boolean myAccess;
    private GroupListAdapter adapter;

    /**
     * Holds the pending timeout runnable posted by startTimeout.
     */
    private Handler handler = new Handler();
    /**
     * A raw list of group ids given to getGroupsByIds. When it is non-empty, it takes precedence
     * over every other load path.
     */
    private ArrayList restrictedGroups;

    public AllGroupsListView(Context context, boolean myAccess, boolean fromShareScreen, ArrayList restrictedGroups) {
        super(context);
        // Both fields are assigned before init because init calls getAllGroups at once, and
        // getAllGroups reads them.
        this.myAccess = myAccess;
        this.restrictedGroups = restrictedGroups;
        init(context, null);

    }


    /**
     * The XML constructors leave myAccess false and restrictedGroups null, so the load can only
     * take the super-admin path or the ACL path.
     */
    public AllGroupsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AllGroupsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * The order matters: bindViews must run before getAllGroups, because showLoading uses
     * loadingView, and the layout manager must be set before setAdapter attaches an adapter.
     */
    private void init(Context context, AttributeSet attrs) {
        View view = LayoutInflater.from(getContext()).inflate(ResourceIds2.viewAllGroupsList, this, true);
        bindViews(view);
        setupListeners();
        setupRecyclerView();
        getAllGroups();
    }

    private void bindViews(View view) {
        loadingView = view.findViewById(ResourceIds.loadingLayout);
        recyclerView = view.findViewById(ResourceIds.groupsRecyclerView);
        messageView = view.findViewById(ResourceIds.messageText);
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        DividerItemDecoration rv = new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(rv);
    }

    private void getAllGroups() {
        showLoading();
        startTimeout();
        User user = DataUtils.getUser(getContext());

        // The branches are checked in order. For example, with restrictedGroups ["a","b"] and
        // myAccess true, the restricted branch is still taken.
        if (restrictedGroups != null && restrictedGroups.size() > 0) {
            // Only the given restricted groups are listed
            List<Group> result = new ArrayList<>();
            GroupAccessHelper.getGroupsByIds(getContext(), restrictedGroups)
                    .continueWith(new Continuation() {
                        @Override
                        public Object then(Task task) {
                            hideLoading();
                            if (!task.isCancelled() && !task.isFaulted()) {
                                cancelPendingCallbacks();
                                hideLoading();

                                for (Group group : (List<Group>) task.getResult()) {
                                    if (group.getName() != null && !group.getName().isEmpty()) {
                                        result.add(group);
                                    }
                                }
                                setAdapter(result);
                            } else {
                                // On failure the timeout is not cancelled, so the timeout message
                                // can still appear after this toast.
                                Toast.makeText(getContext(), ResourceIds3.groupsLoadError, Toast.LENGTH_SHORT).show();
                            }
                            return null;
                        }
                    });
        } else if (user.isIsSuperAdmin() && !myAccess) {

            Helper.getGroups(getContext()).continueWith(new Continuation() {
                @Override
                public Object then(Task task) {
                    cancelPendingCallbacks();
                    hideLoading();
                    if (!task.isCancelled() && !task.isFaulted()) {
                        setAdapter((List) task.getResult());
                    } else {
                        showMessage(getContext().getString(ResourceIds3.groupsFetchError));
                    }
                    return null;
                }
            });
        } else if (myAccess){
            // Load the ids of the groups the user can access, then the groups themselves
            List<Group> result = new ArrayList<>();
            GroupAccessHelper.getMyAccessGroupIds(getContext())
                    .continueWithTask(new Continuation() {
                        @Override
                        public Task then(Task task) {
                            if (!task.isCancelled() && !task.isFaulted()){
                                return GroupAccessHelper.getGroupsByIds(getContext(), (List) task.getResult());
                            }else{
                                hideLoading();
                                Toast.makeText(getContext(), ResourceIds3.groupsLoadError, Toast.LENGTH_SHORT).show();
                            }
                          return null;
                        }
                    })
                    .continueWith(new Continuation() {
                        @Override
                        public Object then(Task task) {
                            hideLoading();
                            if (!task.isCancelled() && !task.isFaulted()) {
                                cancelPendingCallbacks();
                                hideLoading();

                                for (Group group : (List<Group>) task.getResult()) {
                                    if (group.getName() != null && !group.getName().isEmpty()) {
                                        result.add(group);
                                    }
                                }
                                setAdapter(result);
                            } else {
                                Toast.makeText(getContext(), ResourceIds3.groupsLoadError, Toast.LENGTH_SHORT).show();
                            }
                            return null;
                        }
                    });
        } else {
            // Fetch each group from the user's ACL one by one
            List<Group> result = new ArrayList<>();
            // Each id's fetch completes on its own, and all of them add to the shared result list.
            // setAdapter runs again for each group that arrives, so three ids can refresh the list
            // three times, with one, two and then three groups. The sort inside setAdapter makes
            // the final order independent of arrival order. Fetches that yield null are skipped.
            Helper.getACLgroups(getContext()).continueWith(new Continuation() {
                @Override
                public Object then(Task task) {
                    if (task.getResult() != null && !((ArrayList) task.getResult()).isEmpty()) {
                        for (String groupId : (ArrayList<String>) task.getResult()) {
                            Helper.getGroup(getContext(), groupId).continueWith(new Continuation() {
                                @Override
                                public Object then(Task task) {
                                    cancelPendingCallbacks();
                                    hideLoading();

                                    if (task.getResult() != null) {
                                        result.add((Group) task.getResult());
                                        setAdapter(result);
                                    }
                                    return null;
                                }
                            });
                        }
                    } else {
                        // With no ACL ids, the no-groups message is shown at once instead of
                        // waiting for the timeout.
                        cancelPendingCallbacks();
                        hideLoading();
                        showEmptyMessage();
                        messageView.setText(ResourceIds3.noGroupsFound);
                    }
                    return null;
                }
            });
        }
    }

    private void getMyAccessGroups() {
        showLoading();
        startTimeout();

    }

    private void cancelPendingCallbacks() {
        if (handler != null) {
            // A null token removes every callback and message posted to this handler, which
            // includes the timeout runnable.
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void showList() {
        recyclerView.setVisibility(VISIBLE);
        messageView.setVisibility(GONE);
    }

    private void showEmptyMessage() {
        recyclerView.setVisibility(GONE);
        messageView.setVisibility(VISIBLE);
        messageView.setText(ResourceIds3.noGroupsFound);
    }

    // Shows the timeout message if the groups have not loaded within 10 seconds
    private void startTimeout() {
        // After 10000 ms, showEmptyMessage sets the no-groups text, and the next line overwrites
        // it with the timeout text. A group that arrives later still reaches setAdapter and shows
        // the list again.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                cancelPendingCallbacks();
                hideLoading();
                showEmptyMessage();
                messageView.setText(ResourceIds3.loadTimeoutMessage);
            }
        }, 10000);
    }

    /**
     * An empty or null list shows the no-groups message. Otherwise the list is sorted in place
     * with GroupNameComparator, so the caller's list is reordered. The adapter is created once,
     * set selectable and attached; later calls swap in the new groups and notify a full data
     * change.
     */
    private void setAdapter(List<Group> response) {
        if (response == null || response.isEmpty()) {
            showEmptyMessage();
            messageView.setText(ResourceIds3.noGroupsFound);
        } else {
            Collections.sort(response, new GroupNameComparator());

            showList();

            if (adapter == null) {
                adapter = new GroupListAdapter();
                adapter.setSelectable(true);
                adapter.setGroups(response);
                recyclerView.setAdapter(adapter);
            } else {
                adapter.setGroups(response);
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void onDismissClick() {

    }

    /**
     * Before any groups have loaded there is no adapter, so a new empty list is returned.
     */
    public List<String> getSelectedGroups() {
        if (adapter != null) {
            return adapter.getSelectedGroupIds();
        } else {
            return new ArrayList<>();
        }
    }

  public   List<Group> getSelectedGroupsObject() {
        if (adapter != null) {
            return adapter.getSelectedGroupObjects();
        } else {
            return new ArrayList<>();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTextChange(FilterOnTextChangeEvent event) {

    }

    /**
     * Acts only when the event's page type matches the groups page-type string, ignoring case. The
     * text is lowercased with the default locale and passed to the adapter's filter. Events that
     * arrive before the adapter exists are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAfterTextChange(FilterOnAfterTextChangeEvent event) {
        if (event.getPageType().equalsIgnoreCase(getContext().getString(ResourceIds3.groupsPageType))) {
            String query = event.getText().toLowerCase(Locale.getDefault());
            if (adapter != null) {
                adapter.getFilter().filter(query);
            }
        }

    }

    /**
     * Applies the same page check and filtering as onAfterTextChange, triggered by the editor
     * action instead of a text change.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEditorAction(FilterOnEditorActionEvent event) {
        if (event.getPageType().equalsIgnoreCase(getContext().getString(ResourceIds3.groupsPageType))) {
            String query = event.getText().toLowerCase(Locale.getDefault());
            if (adapter != null) {
                adapter.getFilter().filter(query);
            }
        }
    }


    private void setupListeners() {

    }

    /**
     * Registration lasts only while the view is attached, and onDetachedFromWindow removes it. The
     * two calls must stay paired, because EventBus throws when the same subscriber is registered
     * twice.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View view) {
        // Only the dismiss button's id is handled; clicks from any other view do nothing.
        if (view.getId() == ResourceIds.dismissButton) {
            onDismissClick();
        }
    }

    private void showMessage(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    private void showLoading() {
        loadingView.setVisibility(VISIBLE);
    }

    private void hideLoading() {
        loadingView.setVisibility(GONE);
    }


    /**
     * Only stores the list. getAllGroups runs only from init, so this does not reload groups that
     * were already requested.
     */
    public void setRestrictedGroups(ArrayList restrictedGroups) {
        this.restrictedGroups = restrictedGroups;
    }

    /**
     * Takes effect only once an adapter exists; before the first non-empty load the call does
     * nothing.
     */
    public void singleSelect(boolean enabled) {
        if (adapter != null) {
            adapter.setSingleSelect(enabled);
        }
    }
}
