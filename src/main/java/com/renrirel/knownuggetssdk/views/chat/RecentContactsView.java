/*
 * Shows the signed-in user's recent group and one-to-one chats from Firebase Realtime Database,
 * with search, pull-to-refresh, an unseen-chat badge event and per-chat mute flags. initView
 * starts getUsers, a bolts Task chain that loads the user's access groups and wraps each as a
 * RecentChatData before attaching recentChatListener to the recentContacts node. Each snapshot
 * becomes a list of RecentChat. matchRecentChats pairs them with known entries and fetches users
 * for the ids it collects, then mergeRecentChats fills sortedChats, posts a BubbleEvent, sorts and
 * displays the list, and subscribes to mute preferences. The host must forward onResume, onPause
 * and onActivityResult, and becomes the click listener only if its Context implements
 * RecentContactsViewListener.
 */
package com.renrirel.knownuggetssdk.views.chat;

import bolts.Continuation;
import bolts.Task;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import org.greenrobot.eventbus.EventBus;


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


import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.activities.chat.ChatActivity;
import com.renrirel.knownuggetssdk.customViews.EmptyRecyclerView;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.LayoutIds;
import com.renrirel.knownuggetssdk.modelClasses.BubbleEvent;
import com.renrirel.knownuggetssdk.modelClasses.Group;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.chat.RecentChat;
import com.renrirel.knownuggetssdk.modelClasses.chat.RecentChatData;
import com.renrirel.knownuggetssdk.StringIds;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.PrefsStore;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import adapters.RecentChatAdapter;
import app.translation.TranslationInitializer;
import groupchat.GroupChatActivity;
import groups.GroupAccessHelper;
import listeners.RecyclerTouchListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@Instrumented
public class RecentContactsView extends RelativeLayout {
    /**
     * Loading card, shown while groups are fetched and hidden when loading finishes, fails, or the
     * recent-chats read is cancelled.
     */
    private CardView cardView;
    private EmptyRecyclerView recyclerView;
    private EditText searchEditText;
    private TextView emptyText;
    /**
     * Hint view that showPullIndicator shows at most once, tracked through a stored preference.
     */
    private TextView pullIndicatorView;

    private List cachedChats = new ArrayList();
    /**
     * chatAdapter always receives sortedChats itself. searchAdapter receives a fresh copy of it,
     * which its filter then narrows.
     */
    private RecentChatAdapter chatAdapter = new RecentChatAdapter();
    private RecentChatAdapter searchAdapter = new RecentChatAdapter();
    private List groupList = new ArrayList();
    /**
     * Every chat target known so far: groups added in getUsers plus users fetched in
     * matchRecentChats. Callbacks declare locals with the same name, so they reach this field
     * through RecentContactsView.this.
     */
    private ArrayList recentChatData = new ArrayList();
    private ArrayList pendingItems = new ArrayList();
    /**
     * Entries that have a RecentChat attached, ordered newest first after mergeRecentChats. Mute
     * flags are set on these same objects.
     */
    private ArrayList sortedChats = new ArrayList();
    private List usersList = new ArrayList();
    private SwipeRefreshLayout swipeRefresh;
    private RecentContactsViewListener listener;
    /**
     * Bound to the looper of the thread that builds the view. cancelPendingCallbacks clears
     * everything posted to it.
     */
    private Handler handler = new Handler();
    /**
     * Records which adapter updateAdapter installed last, so handleItemClick knows which adapter
     * to check.
     */
    private boolean isMainList;
    private boolean isRefreshing = false;
    /**
     * The references are kept so the same listener instances can be removed from the same nodes
     * later.
     */
    private DatabaseReference recentChatsRef;
    private DatabaseReference mutePrefRef;

    /**
     * A single instance is reused across add and remove calls so that removeEventListener matches
     * the registered listener.
     */
    private ValueEventListener recentChatListener = new ValueEventListener() {
        @Override
        public void onCancelled(DatabaseError error) {
            // Only the loading card is hidden; whatever list was shown stays in place.
            hideCardView();
        }

        @Override
        public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
            // Clearing the search box fires the TextWatcher's empty branch, so every server update
            // drops the view back to the main list.
            searchEditText.setText("");
            List recentChats = new ArrayList();
            if (snapshot.getValue() != null) {
                for (com.google.firebase.database.DataSnapshot child : snapshot.getChildren()) {
                    RecentChat recentChat = child.getValue(RecentChat.class);
                    if (recentChat != null) {
                        // The child key is the group or user id, stored as userId so it can be
                        // compared with RecentChatData.getRecentChatId.
                        recentChat.setUserId(child.getKey());
                        recentChats.add(recentChat);
                    }
                }
                // Rebuilt from scratch on each snapshot, so entries no longer present on the
                // server disappear.
                sortedChats.clear();
                matchRecentChats(recentChats);
            } else {
                // A missing node means the user has no recent contacts.
                hideCardView();
                showEmptyState();
            }
        }
    };
    private ValueEventListener mutePrefListener;

    public RecentContactsView(Context context) {
        super(context);
        // All three constructors share initView; attrs is not read there.
        initView(context, null);
    }

    public RecentContactsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public RecentContactsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        // Check for listener immediately
        if (context instanceof RecentContactsViewListener) {
            this.listener = (RecentContactsViewListener) context;
        }

        // attachToRoot is true, so the inflated children become children of this RelativeLayout.
        View view = LayoutInflater.from(getContext()).inflate(LayoutIds.recent_contacts_view, this, true);
        bindViews(view);
        setBackgroundColor(ContextCompat.getColor(getContext(), ColorIds.recent_contacts_background));

        // Views are bound and the RecyclerView is set up before getUsers, whose callbacks install
        // adapters on recyclerView.
        addSearchTextListener();
        setupRecyclerView();
        showCardView();
        getUsers();
        setupTranslation();
    }

    private void bindViews(View view) {
        cardView = view.findViewById(ResourceIds.loading_card);
        recyclerView = view.findViewById(ResourceIds.recent_chats_recycler);
        searchEditText = view.findViewById(ResourceIds.search_edit_text);
        emptyText = view.findViewById(ResourceIds.empty_text);
        pullIndicatorView = view.findViewById(ResourceIds.pull_indicator);

        emptyText.setText(StringIds.empty_recent_chats);
        recyclerView.setEmptyView(emptyText);

        swipeRefresh = view.findViewById(ResourceIds.swipe_refresh);
        // Pull-to-refresh drops the cached entries and reloads everything through getUsers,
        // notifying both adapters so stale rows are redrawn.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                usersList.clear();
                isRefreshing = true;
                getUsers();
                sortedChats.clear();
                recentChatData.clear();
                if (chatAdapter != null) {
                    chatAdapter.notifyDataSetChanged();
                }
                if (searchAdapter != null) {
                    searchAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));
    }

    private void setupTranslation() {
        if (listener != null) {
            // The translation setup takes its API key from the host listener.
            TranslationInitializer.INSTANCE.initTranslation(getContext(), listener.getApiKeyForTranslation());
        }
    }

    private void showCardView() {
        cardView.setVisibility(VISIBLE);
    }

    private void hideCardView() {
        cardView.setVisibility(GONE);
    }

    private void getUsers() {
        // Two-stage chain: the first stage fetches the ids of groups the user may access, the
        // second resolves them into Group objects.
        GroupAccessHelper.getMyAccessGroupIds(getContext()).continueWithTask(new Continuation() {
            @Override
            public Task then(Task task) {
                // On failure the spinner and card are cleared and an error toast is shown before
                // returning.
                if (task.isCancelled() || task.isFaulted()) {
                    stopRefreshing();
                    hideCardView();
                    showToast(getContext().getString(StringIds.load_error));
                    return null;
                }

                // The previous task's result is the list of group ids.
                return GroupAccessHelper.getGroupsByIds(getContext(), (List) task.getResult());
            }
        }).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                // The card and spinner are cleared before the outcome is checked, so they are gone
                // whether loading succeeded or failed.
                hideCardView();
                stopRefreshing();

                if (task.isCancelled() || task.isFaulted()) {
                    showToast(getContext().getString(StringIds.load_error));
                    return null;
                }

                // Each group becomes a RecentChatData of type "group" keyed by the group key;
                // recent chats are later matched against these ids.
                groupList = (List) task.getResult();
                for (Group group : (List<Group>) groupList) {
                    RecentChatData recentChatData = new RecentChatData();
                    recentChatData.setGroup(group);
                    recentChatData.setType("group");
                    recentChatData.setRecentChatId(group.getKey());

                    // A group without a key is only logged. It stays in the list but can never
                    // match, because the matching skips null ids.
                    if (recentChatData.getRecentChatId() == null) {
                        LogInstrumentation.d("Invalid", group.getName());
                    }

                    RecentContactsView.this.recentChatData.add(recentChatData);
                }

                // The database listener is attached only after the groups are loaded, so the first
                // snapshot has groups to match against.
                addRecentChatListener(getContext());
                return null;
            }
        });
    }

    /**
     * Pairs each known entry with the recent chat whose key equals its id and collects unmatched
     * recent-chat ids for a user lookup. Example with entries {g1} and recent chats {g1, u7}: g1
     * gets its RecentChat and enters sortedChats, while u7 is collected.
     */
    private void matchRecentChats(List recentChatList) {
        ArrayList<String> invalidRecentChats = new ArrayList<>();
        // When the snapshot produced no parsable chats, nothing below runs and the displayed list
        // is left unchanged.
        if (recentChatData != null && recentChatList != null && !recentChatList.isEmpty()) {
            for (int j = 0; j < recentChatData.size(); j++) {
                for (int i = 0; i < recentChatList.size(); i++) {
                    // Entries with a null id are skipped; they are only logged when they carry a
                    // user.
                    if (recentChatData.get(j) != null && ((RecentChatData) recentChatData.get(j)).getRecentChatId() != null) {
                        if (((RecentChatData) recentChatData.get(j)).getRecentChatId().equals(((RecentChat) recentChatList.get(i)).getUserId())) {
                            ((RecentChatData) recentChatData.get(j)).setRecentChat((RecentChat) recentChatList.get(i));
                            sortedChats.add((RecentChatData) recentChatData.get(j));
                        } else if (!invalidRecentChats.contains(((RecentChat) recentChatList.get(i)).getUserId())) {
                            invalidRecentChats.add(((RecentChat) recentChatList.get(i)).getUserId());
                            LogInstrumentation.d("NonexistChatUser", "" + ((RecentChat) recentChatList.get(i)).getUserId());
                        }
                    } else if (recentChatData.get(j) != null && ((RecentChatData) recentChatData.get(j)).getUser() != null) {
                        LogInstrumentation.v("Chat invalid user", "" + ((RecentChatData) recentChatData.get(j)).getUser().getKey());
                    }
                }
            }

            // With no entries at all, for example a user in no groups, every recent-chat id is
            // collected so all of them are looked up as users.
            if (recentChatData != null && recentChatData.isEmpty()) {
                for (int i = 0; i < recentChatList.size(); i++) {
                    if (!invalidRecentChats.contains(((RecentChat) recentChatList.get(i)).getUserId())) {
                        invalidRecentChats.add(((RecentChat) recentChatList.get(i)).getUserId());
                    }
                }
            }

            LogInstrumentation.d("recentContactSize", "" + recentChatData.size());
            // Asynchronously builds RecentChatData for the collected ids, appends the ones not
            // already present, then runs mergeRecentChats on the same snapshot list.
            Helper.getUsersForRecentChat(getContext(), invalidRecentChats).continueWith(new Continuation() {
                        @Override
                        public Object then(Task task) {
                            // A null result skips the merge, so this snapshot never reaches the
                            // adapter.
                            if (task.getResult() != null) {
                                for (RecentChatData recentChatData : (List<RecentChatData>) task.getResult()) {
                                    if (!RecentContactsView.this.recentChatData.contains(recentChatData)) {
                                        RecentContactsView.this.recentChatData.add(recentChatData);
                                    }
                                }

                                LogInstrumentation.d("recentContactSize", "" + recentChatData.size());
                                mergeRecentChats(recentChatList);
                            }

                            return null;
                        }
                    });

        }
    }

    private void showToast(String s) {
        Toast.makeText(getContext(), s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Both branches behave the same; isMainList only decides which adapter must be non-null. Type
     * "user" goes to the listener or ChatActivity, and any other type opens GroupChatActivity.
     */
    private void handleItemClick(RecentChatData item) {
        if (isMainList) {
            if (chatAdapter != null && item != null) {
                if (item.getType().equals("user")) {
                    if (listener != null) {
                        listener.onContactSelected(item.getUser());
                    } else {
                        openChatActivity(item);
                    }
                } else {
                    openGroupActivity(item);
                }
            }
        } else {
            if (searchAdapter != null && item != null) {
                if (item.getType().equals("user")) {
                    if (listener != null) {
                        listener.onContactSelected(item.getUser());
                    } else {
                        openChatActivity(item);
                    }
                } else {
                    openGroupActivity(item);
                }
            }
        }
    }

    /**
     * The cast below requires the view's Context to be an Activity. onActivityResult only reacts
     * to the request code used here, 551.
     */
    private void openChatActivity(RecentChatData item) {
        if (item == null) return;
        Intent chatIntent = new Intent(getContext(), ChatActivity.class);
        Bundle chatBundle = new Bundle();
        chatBundle.putSerializable("user", item.getUser());
        chatBundle.putBoolean("isFromMainActivity", true);
        chatIntent.putExtras(chatBundle);
        ((Activity) getContext()).startActivityForResult(chatIntent, 551);
    }

    /**
     * The group is passed under the key "groupList". onActivityResult does not act on request code
     * 552.
     */
    private void openGroupActivity(RecentChatData item) {
        Intent groupIntent = new Intent(getContext(), GroupChatActivity.class);
        Bundle groupBundle = new Bundle();
        groupBundle.putSerializable("groupList", item.getGroup());
        groupIntent.putExtras(groupBundle);
        ((Activity) getContext()).startActivityForResult(groupIntent, 552);
    }

    /**
     * The adapter and its click listener are reinstalled on every call. An empty list leaves
     * visibility untouched, so the EmptyRecyclerView decides what is shown.
     */
    private void updateAdapter(ArrayList items, boolean mainList) {
        isMainList = mainList;
        if (!items.isEmpty()) {
            showRecyclerView();
        }

        if (mainList) {
            chatAdapter.setMainList(true);
            chatAdapter.setItems(items);
            recyclerView.setAdapter(chatAdapter);
            chatAdapter.setOnChatItemClickListener(new RecentChatAdapter.OnChatItemClickListener() {
                @Override
                public void onChatItemClicked(RecentChatData recentChatData) {
                    handleItemClick(recentChatData);
                }
            });
        } else {
            searchAdapter.setMainList(false);
            searchAdapter.setItems(items);
            recyclerView.setAdapter(searchAdapter);
            searchAdapter.setOnChatItemClickListener(new RecentChatAdapter.OnChatItemClickListener() {
                @Override
                public void onChatItemClicked(RecentChatData recentChatData) {
                    handleItemClick(recentChatData);
                }
            });
        }
    }

    /**
     * Second matching pass, now including users fetched by matchRecentChats. The contains check
     * stops entries already added in the first pass from appearing twice.
     */
    private void mergeRecentChats(List recentChatList) {
        if (recentChatData != null && !recentChatData.isEmpty() && recentChatList != null && !recentChatList.isEmpty()) {
            for (int j = 0; j < recentChatData.size(); j++) {
                for (int i = 0; i < recentChatList.size(); i++) {
                    if (recentChatData.get(j) != null && ((RecentChatData) recentChatData.get(j)).getRecentChatId() != null &&
                            ((RecentChatData) recentChatData.get(j)).getRecentChatId().equals(((RecentChat) recentChatList.get(i)).getUserId())) {
                        ((RecentChatData) recentChatData.get(j)).setRecentChat((RecentChat) recentChatList.get(i));
                        if (!sortedChats.contains(recentChatData.get(j))) {
                            sortedChats.add((RecentChatData) recentChatData.get(j));
                        }
                    }
                }
            }

            // Posts a CHAT BubbleEvent saying whether any displayed chat has status "unseen",
            // compared case-insensitively. Exceptions from this block are printed and ignored.
            try {
                if (recentChatList.size() > 0) {
                    if (hasUnseenChat(sortedChats)) {
                        EventBus.getDefault().post(new BubbleEvent("CHAT", true));
                    } else {
                        EventBus.getDefault().post(new BubbleEvent("CHAT", false));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Sorts newest first. Example: createdAt 2000 and 1000 gives compare =
        // Date(1000).compareTo(Date(2000)) = -1, so 2000 comes first. The sort and display also
        // run when the guard above was false.
        Collections.sort(sortedChats, new Comparator<RecentChatData>() {
            @Override
            public int compare(RecentChatData o1, RecentChatData o2) {
                Date d1 = new Date(o1.getRecentChat().getCreatedAt());
                Date d2 = new Date(o2.getRecentChat().getCreatedAt());
                return d2.compareTo(d1);
            }
        });

        updateAdapter(sortedChats, true);
        // The mute subscription is renewed after every merge; subscribeMutePrefs removes the
        // previous listener first.
        subscribeMutePrefs();
    }

    /**
     * Returns at the first entry whose status is "unseen", ignoring case.
     */
    private boolean hasUnseenChat(ArrayList items) {
        for (RecentChatData item : (ArrayList<RecentChatData>) items) {
            if (item.getRecentChat().getStatus().equalsIgnoreCase("unseen")) {
                return true;
            }
        }
        return false;
    }

    private void stopRefreshing() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Removes any earlier registration first, so repeated calls from onResume and getUsers leave
     * only one listener attached.
     */
    public void addRecentChatListener(Context context) {
        removeRecentChatListener();

        String userId = Helper.getUserUid(context);
        String clientOrg = DataUtils.getOrganization(context);

        // Without a usable user id, the load stops with an error toast and no listener is
        // attached.
        if (userId.isEmpty() || userId.equalsIgnoreCase("foo")) {
            hideCardView();
            showToast(getContext().getString(StringIds.load_error));
            return;
        }

        // Reads org/chat/recentContacts/<userId>. keepSynced keeps this node cached locally even
        // while no listener is attached.
        recentChatsRef = Helper.clientOrgRef(context).child(clientOrg).child("chat").child("recentContacts").child(userId);
        recentChatsRef.keepSynced(true);
        recentChatsRef.addValueEventListener(recentChatListener);
    }

    private void removeRecentChatListener() {
        if (recentChatsRef != null && recentChatListener != null) {
            recentChatsRef.removeEventListener(recentChatListener);
        }
    }

    /**
     * The host must call onResume and onPause so the listener follows its lifecycle.
     */
    public void onResume() {
        addRecentChatListener(getContext());
    }

    public void onPause() {
        removeRecentChatListener();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK for the chat request, 551, is handled; the reload also needs the
        // refresh_view extra to be true.
        if (resultCode == Activity.RESULT_OK && requestCode == 551) {
            handleActivityRefresh(data);
        }
    }

    private void handleActivityRefresh(Intent data) {
        if (data != null && data.getBooleanExtra("refresh_view", false)) {
            refreshCardView();
        }
    }

    /**
     * A full reload like pull-to-refresh, but it shows the loading card instead of the swipe
     * spinner.
     */
    private void refreshCardView() {
        showCardView();
        sortedChats.clear();
        recentChatData.clear();
        getUsers();
    }

    /**
     * On the first call ever, the indicator is shown, a hide after 3000 ms is scheduled, and the
     * flag is stored. Every later call hides it.
     */
    public void showPullIndicator() {
        if (!isPullIndicatorShown()) {
            schedulePullIndicatorHide();
            pullIndicatorView.setVisibility(VISIBLE);
            setPullIndicatorShown();
        } else {
            pullIndicatorView.setVisibility(GONE);
        }
    }

    private boolean isPullIndicatorShown() {
        // The flag lives in the "RecentContactsView" preference store under
        // is_pull_indicator_shown, so it survives restarts.
        return PrefsStore.getBooleanPref(getContext(), "RecentContactsView", "is_pull_indicator_shown", false);
    }

    private void setPullIndicatorShown() {
        PrefsStore.putBooleanPref(getContext(), "RecentContactsView", "is_pull_indicator_shown", true);
    }

    private void schedulePullIndicatorHide() {
        // After 3000 ms, every pending callback on the handler is dropped and the indicator is
        // hidden.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                cancelPendingCallbacks();
                View indicator = pullIndicatorView;
                if (indicator != null) {
                    indicator.setVisibility(GONE);
                }
            }
        }, 3000);
    }

    private void cancelPendingCallbacks() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Detaching removes both database listeners so snapshots stop reaching this view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeRecentChatListener();
        removeMutePrefListener();
    }

    private void addSearchTextListener() {
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // A non-empty query installs searchAdapter on a copy of sortedChats and filters it by
            // the lowercased text. An empty query restores the main list.
            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().isEmpty()) {
                    String query = searchEditText.getText().toString().toLowerCase();
                    updateAdapter(new ArrayList(sortedChats), false);
                    RecentChatAdapter adapter = searchAdapter;
                    if (adapter != null) {
                        adapter.getFilter().filter(query);
                    }
                } else {
                    updateAdapter(sortedChats, true);
                }
            }
        });
    }

    /**
     * Entry point for a search box owned by the host. It behaves like the internal TextWatcher but
     * also disables pull-to-refresh while a query is active.
     */
    public void afterTextChanged(String text) {
        if (text.isEmpty()) {
            if (swipeRefresh != null) {
                swipeRefresh.setEnabled(true);
            }
            updateAdapter(sortedChats, true);
            return;
        }

        String normalizedText = text.toLowerCase();
        updateAdapter(new ArrayList(sortedChats), false);
        if (searchAdapter != null) {
            searchAdapter.getFilter().filter(normalizedText);
        }
        if (swipeRefresh != null) {
            swipeRefresh.setEnabled(false);
        }
    }

    public void scrollToFirst() {
        recyclerView.smoothScrollToPosition(0);
    }

    private void removeMutePrefListener() {
        if (mutePrefRef != null && mutePrefListener != null) {
            mutePrefRef.removeEventListener(mutePrefListener);
        }
    }

    /**
     * Does nothing without an organization. Otherwise it listens on org/mutePref/<userId>/chat,
     * whose map keys are the ids of muted chats.
     */
    private void subscribeMutePrefs() {
        String organization = DataUtils.getOrganization(getContext());
        if (organization != null && !organization.isEmpty()) {
            // Drop the previous subscription so listeners don't pile up on every chat update
            removeMutePrefListener();
            mutePrefRef = Helper.clientOrgRef(getContext()).child(organization).child("mutePref").child(Helper.getUserUid(getContext())).child("chat");
            mutePrefRef.keepSynced(true);
            mutePrefListener = new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }

                @Override
                public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                    // Only map-shaped values are applied; a null or non-map value leaves the
                    // current mute flags as they are.
                    if ((snapshot.getValue() != null) && (snapshot.getValue() instanceof HashMap)) {
                        HashMap hashMap = (HashMap) snapshot.getValue();
                        setRecentChatMuteUnMute(hashMap);
                    }
                }
            };

            mutePrefRef.addValueEventListener(mutePrefListener);
        }
    }

    /**
     * Every flag is cleared and then set again from the map keys, so unmuted chats revert.
     * Example: sortedChats [g1, u7] with map {u7: ...} leaves g1 unmuted and u7 muted. Ids missing
     * from sortedChats are skipped. Finishing with the main list replaces any search results being
     * shown.
     */
    private void setRecentChatMuteUnMute(HashMap<String, Object> mutedChats) {
        if (sortedChats != null && sortedChats.size() != 0) {
            for (int i = 0; i < sortedChats.size(); i++) {
                ((RecentChatData) sortedChats.get(i)).setMuted(false);
            }

            for (String recentChatId : mutedChats.keySet()) {
                int retChatIndex = findChatIndex(sortedChats, recentChatId);
                if (retChatIndex == -1) continue;
                ((RecentChatData) sortedChats.get(retChatIndex)).setMuted(true);
            }

            updateAdapter(sortedChats, true);
        }
    }

    /**
     * The placeholder text is set again because the empty state can be shown before any adapter is
     * installed.
     */
    private void showEmptyState() {
        recyclerView.setVisibility(GONE);
        emptyText.setVisibility(VISIBLE);
        emptyText.setText(StringIds.empty_recent_chats);
    }

    private void showRecyclerView() {
        recyclerView.setVisibility(VISIBLE);
        emptyText.setVisibility(GONE);
    }

    /**
     * Linear scan by recent-chat id; returns -1 when nothing matches, which callers must check.
     */
    private int findChatIndex(ArrayList<RecentChatData> chats, String chatId) {
        for (int i = 0; i < chats.size(); i++) {
            if (chats.get(i).getRecentChatId() != null && chats.get(i).getRecentChatId().equals(chatId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Implemented by the host Context. getApiKeyForTranslation is read once at init, and
     * onContactSelected receives clicks on user chats.
     */
    public interface RecentContactsViewListener {
        String getApiKeyForTranslation();
        void onContactSelected(User user);
        void onGroupSelected(Group group);
    }
}
