/*
 * Lists users handed in by the host and reports the tapped one back through
 * GroupMemberSelectListener, which the construction context must implement. setGroupList wraps
 * each user in a user-typed RecentChatData, sorts by name and shows the list, and the search field
 * filters it. After addRecentChatListener subscribes to the current user's recent contacts, each
 * snapshot pairs contacts with their recent chats, posts on the EventBus whether any is unseen,
 * and shows only the matched entries, newest first. The contacts and selectedChats lists are
 * shared across these paths, and the single adapter shows whichever was set last. A 20-second
 * timer started at construction ends the loading state.
 */
package com.renrirel.knownuggetssdk.views.chat;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import org.greenrobot.eventbus.EventBus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.customViews.EmptyRecyclerView;
import com.renrirel.knownuggetssdk.modelClasses.BubbleEvent;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.chat.RecentChat;
import com.renrirel.knownuggetssdk.modelClasses.chat.RecentChatData;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import adapters.RecentChatAdapter;


import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import itemclick.RecyclerItemClickListener;

@Instrumented
public class GroupMemberListView extends RelativeLayout {
    private Handler handler = new Handler();
    private boolean pendingFlag = false;

    private EditText searchField;
    private TextView emptyView, statusView;
    private CardView card;
    private EmptyRecyclerView recyclerView;
    private List<User> users = new ArrayList<>();
    /**
     * The only adapter ever attached to the recycler; setAdapter reuses it for both the full
     * contact list and the matched recent chats.
     */
    private RecentChatAdapter contactAdapter = new RecentChatAdapter();
    private RecentChatAdapter groupAdapter = new RecentChatAdapter();
    private List<RecentChat> recentList = new ArrayList<>();
    /**
     * setUsers only appends, so a second setGroupList call adds its users after the earlier ones.
     */
    private ArrayList<RecentChatData> contacts = new ArrayList<>();
    /**
     * Contacts that matched a recent chat; emptied at the start of each non-empty chat snapshot
     * before matching refills it.
     */
    private ArrayList<RecentChatData> selectedChats = new ArrayList<>();
    private boolean selectOnce;
    private GroupMemberSelectListener selectListener;
    /**
     * Set by addRecentChatListener; the listener is removed from it on detach.
     */
    private DatabaseReference chatRef;

    //region Initialization
    public GroupMemberListView(Context context) {
        super(context);
        init(context, null);
    }

    public GroupMemberListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public GroupMemberListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // The host is taken from the construction context, so inflating this view in a context
        // that does not implement GroupMemberSelectListener throws a RuntimeException naming that
        // context.
        if (context instanceof GroupMemberSelectListener) {
            selectListener = (GroupMemberSelectListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement GroupMemberSelectListener");
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View root = inflater.inflate(ResourceIds2.groupMemberListLayout, this, true);
        bindViews(root);
        setBackgroundColor(ContextCompat.getColor(getContext(), ColorIds.listBackground));
        setupSearchWatcher();
        setupRecyclerView();
        showCard();
        // Posted on a new Handler rather than the field, so cancelPendingCallbacks does not cancel
        // it; after 20000 ms it hides the card and, if no contacts have arrived, shows the timeout
        // message.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideCard();
                if (contacts != null && contacts.isEmpty()) {
                    emptyView.setText(ResourceIds3.contactsTimeoutMessage);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        }, 20000);
    }

    private void bindViews(View root) {
        card = root.findViewById(ResourceIds.progressCard);
        recyclerView = root.findViewById(ResourceIds.membersRecyclerView);
        searchField = root.findViewById(ResourceIds.membersSearchField);
        emptyView = root.findViewById(ResourceIds.membersEmptyText);
        statusView = root.findViewById(ResourceIds.pullIndicatorText);

        // Default empty text, later replaced by the timeout message or the no-recent-chats
        // message.
        emptyView.setText(getContext().getString(ResourceIds3.contactsEmptyMessage));
        recyclerView.setEmptyView(emptyView);
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                // selection is delivered through the adapter's item selected listener
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));
    }


    /**
     * Null input only hides the card; an empty list shows the empty view; anything else is wrapped
     * and displayed by setUsers.
     */
    public void setGroupList(ArrayList<User> users) {
        hideCard();
        if (users != null) {
            if (users.isEmpty()) {
                this.emptyView.setVisibility(View.VISIBLE);
            } else {
                setUsers(users);
            }
        }
    }

    //endregion

    //region Activity Result

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The host Activity must forward its results here; only RESULT_OK with request code 551 is
        // handled.
        if (resultCode != Activity.RESULT_OK) return;
        switch (requestCode) {
            case 551:
                handleRefreshResult(data);
        }
    }

    private void handleRefreshResult(Intent data) {
        if (data != null) {
            boolean refresh = data.getBooleanExtra("refresh_view", false);
            if (refresh) {
                // reloadCard only shows the progress card and fetches nothing, so the card stays
                // until a later hideCard call, such as from setGroupList or an empty chat
                // snapshot.
                reloadCard();
            }
        }
    }

    //endregion
    //region Generic Interface

    private void onItemSelected(RecentChatData data) {

        if (selectOnce) {
            // Only entries typed user reach the host, and the host receives the wrapped User
            // rather than the list entry.
            if (contactAdapter != null && data != null && selectListener != null && data.getType().equals("user")) {
                selectListener.onContactSelected(data.getUser());
            }
        } else {
            if (contactAdapter != null && data != null && selectListener != null && data.getType().equals("user")) {
                selectListener.onContactSelected(data.getUser());
            }
        }
    }

    //endregion
    private void showToast(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }
    //region Utils

    //pairs the contacts with their recent chats and shows them newest first
    private void matchRecentChats(List<RecentChat> recentList) {
        // Each contact is compared with each recent chat: a match means the contact's recentChatId
        // equals the chat's userId, which is the snapshot child key. For contacts u1, u2 and u3
        // and recent keys u2 and u3, selectedChats becomes u2 and u3.
        if (contacts != null && !contacts.isEmpty()) {
            if (recentList != null && !recentList.isEmpty()) {
                for (int i = 0; i < contacts.size(); i++) {
                    for (int j = 0; j < recentList.size(); j++) {
                        if (contacts.get(i).getRecentChatId() != null) {
                            if (contacts.get(i).getRecentChatId().equals(recentList.get(j).getUserId())) {
                                contacts.get(i).setRecentChat(recentList.get(j));
                                selectedChats.add(contacts.get(i));
                            }
                        } else {
                            // Contacts without a recentChatId are only logged, once per recent
                            // chat, and never join the selection.
                            LogInstrumentation.v("Chat invalid user", "" + contacts.get(i).getUser().getKey());
                        }
                    }
                }
                try {
                    if (recentList.size() > 0) {
                        // The bubble event reports whether any matched chat is unseen; an
                        // exception here, such as from a missing status, is printed and the list
                        // still renders.
                        if (hasUnseen(selectedChats)) {
                            EventBus.getDefault().post(new BubbleEvent("CHAT", true));
                        } else {
                            EventBus.getDefault().post(new BubbleEvent("CHAT", false));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Newest first: a chat created at 2000 sorts before one created at 1000. When nothing
        // matched, the empty selection still replaces the displayed list.
        Collections.sort(selectedChats, new Comparator<RecentChatData>() {
            @Override
            public int compare(RecentChatData chat1, RecentChatData chat2) {
                Date date1 = new Date(chat1.getRecentChat().getCreatedAt());
                Date date2 = new Date(chat2.getRecentChat().getCreatedAt());
                return date2.compareTo(date1);
            }
        });
        setAdapter(selectedChats);
    }


    /**
     * The parameter shadows the contacts field; whichever list is passed becomes the adapter's
     * items, and the adapter and its click listener are re-attached on every call.
     */
    private void setAdapter(ArrayList<RecentChatData> contacts) {
        showList();
        contactAdapter.setMainList(false);
        contactAdapter.setItems(contacts);
        recyclerView.setAdapter(contactAdapter);
        GroupMemberListView me = GroupMemberListView.this;
        contactAdapter.setOnChatItemClickListener(data -> me.onItemSelected(data));
    }

    private void setUsers(ArrayList<User> users) {
        if (users != null) {
            for (User user : users) {
                RecentChatData data = new RecentChatData();
                data.setUser(user);
                data.setType("user");
                // The user key becomes the recentChatId that matchRecentChats compares against
                // recent-chat keys.
                data.setRecentChatId(user.getKey());
                contacts.add(data);
            }
            Collections.sort(contacts, new Comparator<RecentChatData>() {
                @Override
                public int compare(RecentChatData data1, RecentChatData data2) {
                    // Lowercased comparison, so alice sorts before Bob, and bob and Bob compare
                    // equal.
                    return data1.getName().toLowerCase().compareTo(data2.getName().toLowerCase());
                }
            });
            setAdapter(contacts);
        }
    }

    private boolean hasUnseen(ArrayList<RecentChatData> recentChats) {
        // Returns on the first status equal to unseen in any letter case; an empty list gives
        // false.
        for (RecentChatData recentChat : recentChats) {
            if (recentChat.getRecentChat().getStatus().equalsIgnoreCase("unseen")) {
                return true;
            }
        }
        return false;
    }

    private ValueEventListener chatListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // Clearing the search fires the watcher, which re-attaches the full contact list
            // before the matched entries below replace it.
            searchField.setText("");
            List<RecentChat> recentList = new ArrayList<>();
            if (dataSnapshot.getValue() != null) {
                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    // Children that deserialize to null are skipped; the rest take their child key
                    // as userId.
                    RecentChat chat = data.getValue(RecentChat.class);
                    if (chat != null) {
                        chat.setUserId(data.getKey());
                        recentList.add(chat);
                    }
                }
                selectedChats.clear();
                matchRecentChats(recentList);
            } else {
                // No data at the path hides the card and shows the no-recent-chats message.
                hideCard();
                showEmptyView();
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            // A cancelled read only hides the card; the displayed list is left as it was.
            hideCard();
        }
    };

    //endregion
    private void cancelPendingCallbacks() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Static accessors that let the nested Runnable StatusViewHider reach private members.
     */
    static void cancelCallbacksFor(GroupMemberListView view) {
        view.cancelPendingCallbacks();
    }

    static TextView statusViewOf(GroupMemberListView view) {
        return view.statusView;
    }

    private void unsubscribeChatListener() {
        if (chatRef != null && chatListener != null) {
            chatRef.removeEventListener(chatListener);
        }
    }

    private void reloadCard() {
        showCard();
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
                // Every keystroke re-attaches the full contact list before filtering, so a search
                // always spans all contacts, not only the matched recent chats.
                setAdapter(contacts);

                String userName = searchField.getText().toString().toLowerCase(Locale.getDefault());

                if (contactAdapter != null) {
                    contactAdapter.getFilter().filter(userName);
                }
            }
        });
    }

    private void showList() {
        recyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    private void showEmptyView() {
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setText(ResourceIds3.noRecentChatsMessage);
    }

    public void addRecentChatListener(Context context) {

        // Subscribes only when the uid is non-empty and not equal, ignoring case, to foo;
        // otherwise the card is hidden and a failure toast is shown.
        String userId = Helper.getUserUid(context);
        String organization = DataUtils.getOrganization(context);

        if (!userId.isEmpty() && !userId.equalsIgnoreCase("foo")) {
            // The path runs organization, chat, recentContacts, then the uid; keepSynced keeps it
            // cached locally, and chatListener fires once with the current data and again on each
            // change.
            chatRef = Helper.clientOrgRef(context).child(organization).child("chat").child("recentContacts").child(userId);
            chatRef.keepSynced(true);
            chatRef.addValueEventListener(chatListener);
        } else {
            hideCard();
            showToast(getContext().getString(ResourceIds3.loadFailedMessage));
        }

    }

    public void afterTextChanged(String newText) {
        // The argument is not read: the query comes from searchField, and the full contact list is
        // re-attached before filtering.
        setAdapter(contacts);

        final String userName = searchField.getText().toString().toLowerCase(Locale.getDefault());

        if (contactAdapter != null) {
            contactAdapter.getFilter().filter(userName);
        }
    }


    private void hideCard() {
        card.setVisibility(View.GONE);
    }

    private void showCard() {
        card.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes the recent-chat listener so snapshots stop reaching this view after it leaves
        // the window.
        unsubscribeChatListener();

    }

    //region Views Contract
    public interface GroupMemberSelectListener {
        void onContactSelected(User user);
    }

    public void scrollToFirst() {
        // Position 0 holds the newest chat after matching, or the alphabetically first contact
        // after setUsers.
        recyclerView.scrollToPosition(0);
    }
    //endregion

    static class StatusViewHider implements Runnable {
        /**
         * Must be assigned before run, since run hands it straight to the static accessors.
         */
        GroupMemberListView listView;

        @Override
        public void run() {
            // Clears the view's handler queue first, then hides the status text if the layout had
            // one.
            GroupMemberListView.cancelCallbacksFor(listView);
            View v = GroupMemberListView.statusViewOf(listView);
            if (v != null)
                v.setVisibility(View.GONE);
        }
    }
}
