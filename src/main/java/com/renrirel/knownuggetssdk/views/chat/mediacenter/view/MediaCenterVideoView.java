/*
 * Shows a chat's shared videos as a four-column grid loaded from the Firebase Realtime Database in
 * growing pages of ten, and opens VideoPlayerActivity for a tapped cell. Construction reads the
 * chat identity from the host Activity's intent, starts the first fetch, then wires the adapter's
 * paging and click listeners. Each fetch reloads the last page * 10 keys under the chat's video
 * node, keeps undeleted messages with a video URL, sorts them and shares the one list between the
 * adapter and the messages field.
 */
package com.renrirel.knownuggetssdk.views.chat.mediacenter.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.activities.VideoPlayerActivity;
import com.renrirel.knownuggetssdk.modelClasses.ChatMessage;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.views.chat.mediacenter.adapter.MediaCenterVideoAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MediaCenterVideoView extends LinearLayout {

    RecyclerView recyclerView;
    MediaCenterVideoAdapter adapter;
    User user;
    String chatKey = "";
    String groupKey = "";
    boolean isGroup = false;
    /**
     * Ten-item pages requested so far; the query limit is page * 10.
     */
    int page = 1;
    TextView emptyView;
    /**
     * Mirror of the adapter's current list; launchVideoActivity looks up the tapped position here.
     */
    ArrayList messages = new ArrayList();

    public MediaCenterVideoView(Context context) {
        super(context);
        initialize(context);
    }

    public MediaCenterVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public MediaCenterVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void setupRecyclerView() {

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 4);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(gridLayoutManager);

        if (adapter == null) {
            adapter = new MediaCenterVideoAdapter(getContext());
        }

        recyclerView.setAdapter(adapter);

        adapter.setOnBottomReachListner(new MediaCenterVideoAdapter.OnBottomReachListener() {
            @Override
            public void onBottomReached(int position) {
                // a full page was bound, so load the next one
                if (position != 0 && position % 10 == 0 && position >= page * 10) {
                    // With page 1, ten shown videos give onBottomReached(10): divisible by ten and
                    // at least 10, so page becomes 2 and the next query asks for 20. Rebinding
                    // that row later reports 10 again, which fails 10 >= 20 and triggers nothing.
                    page++;
                    getChatMessageVideos(getContext(), chatKey);
                }
            }
        });

        adapter.setOnImageClickListener(new MediaCenterVideoAdapter.OnImageClickListener() {
            @Override
            public void onImageClicked(int position) {
                launchVideoActivity(position);
            }
        });
    }

    private void initialize(Context context) {
        LayoutInflater factory = LayoutInflater.from(context);
        final View layout = factory.inflate(ResourceIds2.mediaCenterVideoLayout, this, true);

        bindViews(layout);
        setBackgroundColor(ContextCompat.getColor(getContext(), ColorIds.mediaCenterBackground));

        // Casting to Activity means the view can only live inside an Activity; missing extras, a
        // missing group key or a user without a key each return before loading and before the
        // RecyclerView is set up.
        Bundle bundle = ((Activity) getContext()).getIntent().getExtras();
        if (bundle == null) return;

        if (bundle.getBoolean("isGroup", false)) {
            isGroup = true;
            groupKey = (String) bundle.getSerializable("groupKey");
            if (groupKey == null) return;
            chatKey = groupKey;
        } else {
            user = (User) bundle.getSerializable("user");
            if (user == null || user.getKey() == null) return;
            chatKey = user.getKey();
        }

        getChatMessageVideos(getContext(), chatKey);
        setupRecyclerView();
    }

    private void bindViews(View layout) {
        recyclerView = layout.findViewById(ResourceIds.videoRecyclerView);
        emptyView = layout.findViewById(ResourceIds.videoEmptyView);
    }


    public void getChatMessageVideos(Context context, String key) {
        // The local list shadows the field, so the field changes only when a load finds data.
        final ArrayList messages = new ArrayList();

        Query query = null;
        String org = DataUtils.getOrganization(context);
        if (!isGroup) {
            String uid = Helper.getUserUid(context);
            // One-to-one chats use a node named from both ids via DataUtils.sortTwoString; group
            // mode reads the groupKey field and ignores key.
            String path = DataUtils.sortTwoString(uid, key);
            query = Helper.clientOrgRef(context).child(org).child("chat").child("mediaCenter").child(path).child("video");
            // Children come back in key order and limitToLast keeps the final page * 10, so each
            // call refetches earlier pages too.
            query = query.orderByKey().limitToLast(page * 10);
        } else {
            query = Helper.clientOrgRef(context).child(org).child("chat").child("mediaCenter").child(groupKey).child("video");
            query = query.orderByKey().limitToLast(page * 10);
        }

        // keepSynced keeps this query mirrored in Firebase's local cache; the single-value
        // listener reads once and then detaches.
        query.keepSynced(true);
        query.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    for (DataSnapshot snap : dataSnapshot.getChildren()) {
                        try {
                            ChatMessage message = snap.getValue(ChatMessage.class);
                            // A null video URL throws a NullPointerException here; the catch logs
                            // it and the loop moves to the next child.
                            if (message != null && !message.getVideoURL().isEmpty() && !message.isDeleted()) {
                                message.setKey(snap.getKey());
                                messages.add(message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // newest first
                    Collections.sort(messages, new Comparator<ChatMessage>() {
                        // Descending by timestamp: 3, 8, 5 sorts as 8, 5, 3, and equal timestamps
                        // stay in fetched order because Collections.sort is stable.
                        public int compare(ChatMessage o1, ChatMessage o2) {
                            if (o1.getTimestamp() < o2.getTimestamp()) {
                                return 1;
                            } else if (o1.getTimestamp() > o2.getTimestamp()) {
                                return -1;
                            }
                            return 0;
                        }
                    });
                    if (adapter != null) {
                        adapter.setMediaCenterData(messages);
                    }
                    if (MediaCenterVideoView.this.messages != null) {
                        MediaCenterVideoView.this.messages = messages;
                    }
                } else {
                    // Reached only when the node holds nothing, while the local list is still
                    // empty, so the empty view appears; results that do arrive leave its
                    // visibility as it was.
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



    public void launchVideoActivity(int position) {
        // Only a non-empty URL launches the player, passed under media_url; an empty one makes the
        // tap do nothing.
        if(!((ChatMessage)messages.get(position)).getVideoURL().isEmpty()) {
            String url = ((ChatMessage)messages.get(position)).getVideoURL();
            Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
            Bundle b = new Bundle();
            b.putString("media_url", url);
            intent.putExtras(b);
            getContext().startActivity(intent);
        }
    }
}
