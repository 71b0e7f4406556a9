/*
 * Shows a chat's shared documents as a vertical divided list, loaded from the Firebase Realtime
 * Database in growing pages of ten. Construction inflates the layout, builds the adapter, reads
 * the chat identity from the host Activity's intent extras and starts the first fetch. Each fetch
 * asks for the last page * 10 keys under the chat's docs node, keeps undeleted messages with a PDF
 * URL, sorts them and hands the full list to the adapter. When the adapter binds its last row at a
 * full page count, page grows and the query runs again.
 */
package com.renrirel.knownuggetssdk.views.chat.mediacenter.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.modelClasses.ChatMessage;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.views.chat.mediacenter.adapter.MediaCenterDocAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MediaCenterDocView extends LinearLayout {

    RecyclerView recyclerView;
    MediaCenterDocAdapter adapter;
    User user;
    /**
     * Names the chat node: the group key, or the other user's key in a one-to-one chat; stays
     * empty when the user extra is absent.
     */
    String chatKey = "";
    boolean isGroup = false;
    /**
     * Ten-item pages requested so far; the query limit is page * 10, so page 3 asks for the last
     * 30 keys.
     */
    int page = 1;
    TextView emptyView;

    public MediaCenterDocView(Context context) {
        super(context);
        initialize(context);
    }

    public MediaCenterDocView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public MediaCenterDocView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void setupRecyclerView() {

        if (adapter == null) {
            adapter = new MediaCenterDocAdapter();
        }
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        DividerItemDecoration did = new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(did);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);

        adapter.setOnBottomReachListener(new MediaCenterDocAdapter.OnBottomReachListener() {
            @Override
            public void onBottomReached(int position) {
                // a full page was bound, so load the next one
                if (position != 0 && position % 10 == 0 && position >= page * 10) {
                    // With page 1 and 10 rows shown, the last bind reports 10: 10 % 10 == 0 and 10
                    // >= 10, so page becomes 2. A result of 7 rows reports 7 and stops paging;
                    // rebinding the same row later fails 10 >= 20.
                    page++;
                    getChatMessageImages(getContext(), chatKey);
                }
            }
        });

    }

    private void initialize(Context context) {
        LayoutInflater factory = LayoutInflater.from(context);
        final View layout = factory.inflate(ResourceIds2.mediaCenterDocLayout, this, true);

        bindViews(layout);
        setBackgroundColor(ContextCompat.getColor(getContext(), ColorIds.mediaCenterBackground));

        setupRecyclerView();

        // The view must live inside an Activity, since the chat identity comes from its launch
        // intent.
        Bundle bundle = ((Activity) getContext()).getIntent().getExtras();

        if (bundle.getBoolean("isGroup", false)) {
            isGroup = true;
            chatKey = (String) bundle.getSerializable("groupKey");
        } else {
            user = (User) bundle.getSerializable("user");
            if (user != null) {
                chatKey = user.getKey();
            }
        }

        // Runs after setupRecyclerView so the adapter exists when results arrive.
        getChatMessageImages(getContext(), chatKey);
    }

    private void bindViews(View layout) {
        recyclerView = layout.findViewById(ResourceIds.docRecyclerView);
        emptyView = layout.findViewById(ResourceIds.docEmptyView);
    }


    public void getChatMessageImages(Context context, String key) {
        // A null key, as when the groupKey extra is absent, skips loading entirely.
        if (key == null)
            return;
        // A fresh list per call: each fetch reloads all page * 10 keys, not only the new page.
        final ArrayList messages = new ArrayList();

        Query query = null;
        String org = DataUtils.getOrganization(context);
        // One-to-one chats use a node named from both user ids via DataUtils.sortTwoString; group
        // chats use the group key directly.
        if (!isGroup) {
            String uid = Helper.getUserUid(context);
            String path = DataUtils.sortTwoString(uid, key);
            query = Helper.clientOrgRef(context).child(org).child("chat").child("mediaCenter").child(path).child("docs");
            query = query.orderByKey().limitToLast(page * 10);
        } else {
            query = Helper.clientOrgRef(context).child(org).child("chat").child("mediaCenter").child(key).child("docs");
            query = query.orderByKey().limitToLast(page * 10);
        }

        // keepSynced keeps this query's data in Firebase's local cache; the single-value listener
        // then reads it once and detaches.
        query.keepSynced(true);
        query.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    for (DataSnapshot snap : dataSnapshot.getChildren()) {
                        try {
                            ChatMessage message = snap.getValue(ChatMessage.class);
                            // A child whose PDF URL is null throws here; the catch logs it and
                            // skips that child, so one bad record does not stop the loop.
                            if (message != null && !message.getPdfURL().isEmpty() && !message.isDeleted()) {
                                message.setKey(snap.getKey());
                                messages.add(message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // newest first
                        Collections.sort(messages, new Comparator<ChatMessage>() {
                            // A later timestamp sorts ahead: 5, 9, 7 ends as 9, 7, 5, and ties
                            // keep their fetched order because Collections.sort is stable.
                            public int compare(ChatMessage o1, ChatMessage o2) {
                                if (o1.getTimestamp() < o2.getTimestamp()) {
                                    return 1;
                                } else if (o1.getTimestamp() > o2.getTimestamp()) {
                                    return -1;
                                }
                                return 0;
                            }
                        });
                    }
                    if (adapter != null) {
                        adapter.setMediaDocData(messages);
                    }
                } else {
                    // Reached only when the node has no value, and the local list is still empty
                    // here, so the empty view is shown; a non-empty result leaves its visibility
                    // unchanged.
                    if (messages.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
}
