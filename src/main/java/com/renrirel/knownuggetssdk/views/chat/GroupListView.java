/*
 * Shows the groups the current user can access as a name-sorted, searchable list and opens a chat
 * screen for the tapped group. Construction inflates the layout, wires search, taps and
 * pull-to-refresh, shows a progress card and starts a load. A load is a two-step Bolts chain:
 * fetch the accessible group ids, then fetch those groups, drop invalid ones and watch each
 * remaining group's mute preference in Firebase. The groups list is shared: mute callbacks flip
 * flags on its entries and re-render it, and their listeners are removed before each reload and on
 * detach. Pull-to-refresh and a refresh result from the chat screen both reload.
 */
package com.renrirel.knownuggetssdk.views.chat;

import bolts.Continuation;
import bolts.Task;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import grouplist.GroupAdapter;


import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.customViews.EmptyRecyclerView;
import com.renrirel.knownuggetssdk.modelClasses.Group;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.EntityValidators;
import com.renrirel.knownuggetssdk.utils.PrefsStore;

import groupchat.GroupChatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import groups.GroupAccessHelper;
import itemclick.RecyclerItemClickListener;

public class GroupListView extends RelativeLayout {
    /**
     * Shared by the load chain and the mute callbacks: a load replaces it with a fresh filtered
     * list, applyMuteChange flips flags on its elements, and setAdapter sorts it in place.
     */
    private List<Group> groups = new ArrayList<>();
    private EmptyRecyclerView recyclerView;
    private TextView emptyView, pullIndicatorView;
    private CardView pullIndicatorCard;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Carries the delayed hide of the pull hint; cancelPendingCallbacks empties it, including on
     * detach.
     */
    private Handler handler = new Handler();
    private GroupAdapter adapter;
    private EditText searchField;
    private DatabaseReference muteRef;
    /**
     * Like muteRef, only the last listener is kept here; every registered listener is also kept in
     * muteListeners so detaching removes all of them.
     */
    private ValueEventListener muteListener;
    /**
     * Parallel lists: the listener at index i was added to the reference at index i, and
     * unsubscribeMuteListener walks both by the same index, so entries must always be added and
     * cleared together.
     */
    private final List<DatabaseReference> muteRefs = new ArrayList<>();
    private final List<ValueEventListener> muteListeners = new ArrayList<>();

    //region Initialization
    public GroupListView(Context context) {
        super(context);
        init(context, null);
    }

    public GroupListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public GroupListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * The order matters: bindViews must run first because the search watcher, the recycler setup
     * and showPullCard all dereference the views it looks up, and the load starts last so its
     * callbacks find everything wired.
     */
    private void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View root = inflater.inflate(ResourceIds2.groupListLayout, this, true);
        bindViews(root);
        setBackgroundColor(ContextCompat.getColor(getContext(), ColorIds.listBackground));
        setupSearchWatcher();
        setupRecyclerView();
        showPullCard();
        reloadGroups();
    }

    private void bindViews(View root) {
        pullIndicatorCard = root.findViewById(ResourceIds.progressCard);
        recyclerView = root.findViewById(ResourceIds.groupsRecyclerView);
        searchField = root.findViewById(ResourceIds.groupsSearchField);
        emptyView = root.findViewById(ResourceIds.groupsEmptyText);
        pullIndicatorView = root.findViewById(ResourceIds.pullIndicatorText);
        swipeRefresh = root.findViewById(ResourceIds.groupsSwipeRefresh);

        // Placeholder until a load finishes; setAdapter replaces it with the no-groups message
        // when the result is null or empty.
        emptyView.setText(ResourceIds3.groupsEmptyMessage);
        recyclerView.setEmptyView(emptyView);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing the field fires the search watcher with an empty query, so any active
                // filter is dropped before the reload replaces the items.
                searchField.setText("");
                reloadGroups();
            }
        });
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                // A position of -1 opens nothing, and neither does a null item, so a tap that maps
                // to no row is ignored.
                if (adapter != null && position != -1) {
                    Group group = adapter.getItem(position);
                    if (group != null) {
                        // The context is cast to Activity to call startActivityForResult, so this
                        // view must live in an Activity; request code 552 is the one
                        // onActivityResult answers with a reload.
                        Intent intent = new Intent(getContext(), GroupChatActivity.class);
                        Bundle bundle = new Bundle();
                        // putSerializable only accepts a Serializable, so Group must stay
                        // Serializable for this hand-off to compile.
                        bundle.putSerializable("groupList", group);
                        bundle.putBoolean("isFromMainActivity", true);
                        intent.putExtras(bundle);
                        ((Activity) getContext()).startActivityForResult(intent, 552);
                    }
                }
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));
    }
    //endregion
    //region Activity Result

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Views get no result callback from the framework, so the host Activity must forward its
        // own onActivityResult here; anything but RESULT_OK is ignored, as is any request code
        // other than 552.
        if (resultCode != Activity.RESULT_OK) return;

        switch (requestCode) {
            case 552:
                handleRefreshResult(data);
                break;
        }
    }

    private void handleRefreshResult(Intent data) {
        if (data != null) {
            // A missing extra reads as false, so the list reloads only when the returned intent
            // explicitly sets refresh_view to true.
            boolean refresh = data.getBooleanExtra("refresh_view", false);
            if (refresh) {
                showPullCard();
                reloadGroups();
            }
        }
    }
    //endregion

    //region Generic Utils
    private void getGroups() {
        // Two chained Bolts steps: the first turns the accessible ids into a groups task, and the
        // second consumes that task's result and updates the views.
        GroupAccessHelper.getMyAccessGroupIds(getContext())
                .continueWithTask(new Continuation() {
                    @Override
                    public Task then(Task task) {
                        // The group ids feed the groups load only when the task was neither
                        // cancelled nor faulted. Every other outcome stops the spinner, hides the
                        // card, shows the failure toast and ends the chain with null.
                        if (!task.isCancelled() && !task.isFaulted()) {
                            // The raw List result is forwarded unchecked; its element type is
                            // whatever the id lookup produced.
                            return GroupAccessHelper.getGroupsByIds(getContext(), (List) task.getResult());
                        } else {
                            stopRefreshing();
                            hidePullCard();
                            Toast.makeText(getContext(), ResourceIds3.loadFailedMessage, Toast.LENGTH_SHORT).show();
                            return null;
                        }
                    }
                })
                .continueWith(new Continuation() {
                    @Override
                    public Object then(Task task) {
                        // Card and spinner are cleared before branching, so both the success path
                        // and the failure path end the loading state.
                        hidePullCard();
                        stopRefreshing();

                        // The same not-cancelled, not-faulted test selects the path that shows the
                        // list.
                        if (!task.isCancelled() && !task.isFaulted()) {
                            // Old mute listeners are removed before new ones are added, so
                            // reloading never leaves two listeners on one group's preference.
                            unsubscribeMuteListener();
                            groups = (List<Group>) task.getResult();
                            // A null or empty result skips filtering and goes straight to
                            // setAdapter, which then clears the adapter and shows the no-groups
                            // message.
                            if (groups != null && !groups.isEmpty()) {
                                // keep only valid groups and watch each one's mute preference
                                List<Group> validGroups = new ArrayList<>();
                                for (Group group : groups) {
                                    if (group != null && EntityValidators.isValidGroup(group)) {
                                        validGroups.add(group);
                                        // Registered only for groups that pass validation, so the
                                        // mute callbacks never refer to a dropped group.
                                        setMuteListener(group.getKey());
                                    }
                                }
                                // From here on, groups holds only valid entries, and that is the
                                // list applyMuteChange searches by key.
                                groups = validGroups;
                            }
                            setAdapter(groups);
                        } else {
                            Toast.makeText(getContext(), ResourceIds3.loadFailedMessage, Toast.LENGTH_SHORT).show();
                        }
                        return null;
                    }
                });
    }
    //endregion

    //region Utils

    private boolean isPullIndicatorShown() {
        // The flag lives in shared preferences under GroupsListView, so it outlives this view, and
        // the hint appears only on a showPullIndicator call that finds it unset.
        return PrefsStore.getBooleanPref(getContext(), "GroupsListView", "is_pull_indicator_shown", false);
    }

    private void markPullIndicatorShown() {
        PrefsStore.putBooleanPref(getContext(), "GroupsListView", "is_pull_indicator_shown", true);
    }

    private void showPullCard() {
        pullIndicatorCard.setVisibility(View.VISIBLE);
    }

    private void hidePullCard() {
        pullIndicatorCard.setVisibility(View.GONE);
    }

    private void stopRefreshing() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    private void cancelPendingCallbacks() {
        // A null token removes every pending runnable and message on this handler, not just one
        // callback.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Non-empty input is sorted in place and shown; null or empty input empties the adapter and
     * shows the no-groups text.
     */
    private void setAdapter(List<Group> groups) {
        if (groups != null && !groups.isEmpty()) {
            //set the list
            showListHideEmpty();
            // Case-sensitive String order, so for example Zeta sorts before alpha because
            // uppercase letters compare lower; the sort mutates the caller's list, which is
            // usually the groups field.
            Collections.sort(groups, new Comparator<Group>() {
                @Override
                public int compare(Group o1, Group o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });
            // The adapter is created on the first non-empty load and reused afterwards; until then
            // the search filter has nothing to act on.
            if (adapter == null) {
                adapter = new GroupAdapter();
                adapter.setItems(groups);
                recyclerView.setAdapter(adapter);
            } else {
                adapter.setItems(groups);
                adapter.notifyDataSetChanged();
            }
        } else {
            if (adapter != null) {
                adapter.clear();
            }
            // showEmptyView sets the generic empty text, so the no-groups message must be set
            // after it to stay visible.
            showEmptyView();
            emptyView.setText(ResourceIds3.noGroupsMessage);
        }

    }

    /**
     * Without an organization id nothing is registered, and the group keeps whatever muted value
     * it loaded with.
     */
    private void setMuteListener(String groupKey) {
        String orgId = DataUtils.getOrganization(getContext());
        if (orgId != null && !orgId.isEmpty()) {
            // The path runs organization, mutePref, the current user's uid, chat, then the group
            // key, so the snapshot key seen in the callback is the group key.
            muteRef = Helper.clientOrgRef(getContext()).child(orgId)
                    .child("mutePref")
                    .child(Helper.getUserUid(getContext()))
                    .child("chat")
                    .child(groupKey);

            // keepSynced keeps this path's local copy updated even while no listener is attached.
            muteRef.keepSynced(true);

            muteListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // Any stored value at the path counts as muted and an absent value as not
                    // muted; the stored value itself is not inspected.
                    if (snapshot.getValue() == null) {
                        applyMuteChange(snapshot.getKey(), false);
                    } else {
                        applyMuteChange(snapshot.getKey(), true);
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {

                }
            };

            // Added to the database and to both tracking lists in the same step so the indices
            // stay paired.
            muteRef.addValueEventListener(muteListener);
            muteRefs.add(muteRef);
            muteListeners.add(muteListener);
        }
    }

    /**
     * Every group whose key matches is updated, then the whole list is re-sorted and re-rendered
     * through setAdapter; nothing happens before a load has filled groups.
     */
    private void applyMuteChange(String groupKey, boolean isMuted) {
        if (groups == null || groups.size() == 0) {
            return;
        }

        for (Group group : groups) {
            if (group.getKey().equals(groupKey)) {
                group.setMuted(isMuted);
            }
        }

        setAdapter(groups);
    }

    private void unsubscribeMuteListener() {
        if (muteRef != null && muteListener != null) {
            muteRef.removeEventListener(muteListener);
        }
        // Removes each recorded pair, then empties both lists so the next load starts from none.
        for (int i = 0; i < muteRefs.size(); i++) {
            muteRefs.get(i).removeEventListener(muteListeners.get(i));
        }
        muteRefs.clear();
        muteListeners.clear();
    }

    private void reloadGroups() {
        getGroups();
    }

    private void setupSearchWatcher() {
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Lowercased with the default locale before it reaches the adapter's filter.
                String groupName = searchField.getText().toString().toLowerCase(Locale.getDefault());

                if (adapter != null) {
                    adapter.getFilter().filter(groupName);
                }
            }
        });
    }

    private void showListHideEmpty() {
        recyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    private void showEmptyView() {
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setText(ResourceIds3.groupsEmptyMessage);
    }

    /**
     * Pull-to-refresh is on only while the query is empty: for example "ab" disables it and ""
     * enables it again, so a reload cannot replace the list while it is filtered.
     */
    public void afterTextChanged(String newText) {
        final String text = newText.toLowerCase(Locale.getDefault());
        if (text.isEmpty()) {
            if (swipeRefresh != null) {
                swipeRefresh.setEnabled(true);
            }
        } else {
            if (swipeRefresh != null) {
                swipeRefresh.setEnabled(false);
            }
        }

        if (adapter != null) {
            adapter.getFilter().filter(text);
        }
    }

    //endregion

    @Override
    protected void onDetachedFromWindow() {
        // Drops the delayed hint hide and every mute listener so no callback touches this view
        // after it leaves the window.
        super.onDetachedFromWindow();
        cancelPendingCallbacks();
        unsubscribeMuteListener();
    }

    //region Views Contract
    public interface GroupListViewListener {
        void onGroupSelected(Group group);
    }

    public void showPullIndicator() {
        // On the first call the hide is scheduled, the hint shown and the flag stored; every later
        // call hides the hint at once.
        boolean isShown = isPullIndicatorShown();
        if (isShown) {
            pullIndicatorView.setVisibility(View.GONE);
        } else {
            hidePullIndicatorLater();
            pullIndicatorView.setVisibility(View.VISIBLE);
            markPullIndicatorShown();
        }
    }

    //endregion

    private void hidePullIndicatorLater() {
        // Runs after 3000 ms; it clears the handler's remaining callbacks before hiding the hint.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                cancelPendingCallbacks();
                if (pullIndicatorView != null) {
                    pullIndicatorView.setVisibility(View.GONE);
                }
            }
        }, 3000L);
    }
}
