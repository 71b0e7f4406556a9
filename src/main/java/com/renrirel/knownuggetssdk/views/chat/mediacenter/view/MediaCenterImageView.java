/*
 * Shows a chat's shared images and GIFs as a four-column grid, fetched from the Firebase Realtime
 * Database in growing pages of ten and opened in CarouselActivity on tap. Construction reads the
 * chat identity from the host Activity's intent, starts the first fetch, then wires the adapter
 * and its two listeners. Each fetch rebuilds the whole list, sorts it by descending timestamp, and
 * stores it both in the adapter and in the messages field, which the carousel launch indexes by
 * the tapped position.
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
import com.renrirel.knownuggetssdk.activities.CarouselActivity;
import com.renrirel.knownuggetssdk.modelClasses.ChatMessage;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.views.chat.mediacenter.adapter.MediaCenterImageAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MediaCenterImageView extends LinearLayout {

    RecyclerView recyclerView;
    MediaCenterImageAdapter adapter;
    User user;
    String chatKey = "";
    /**
     * Group key from the intent; group-mode queries build their path from this field, not from the
     * key argument.
     */
    String groupKey = "";
    boolean isGroup = false;
    int page = 1;
    TextView emptyView;
    /**
     * Last loaded list, the same instance handed to the adapter, so an adapter position indexes it
     * directly.
     */
    ArrayList messages = new ArrayList();

    public MediaCenterImageView(Context context) {
        super(context);
        initialize(context);
    }

    public MediaCenterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public MediaCenterImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void setupRecyclerView() {

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 4);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(gridLayoutManager);

        if (adapter == null) {
            adapter = new MediaCenterImageAdapter(getContext());
        }

        recyclerView.setAdapter(adapter);

        adapter.setOnBottomReachListner(new MediaCenterImageAdapter.OnBottomReachListener() {
            @Override
            public void onBottomReached(int position) {
                // a full page was bound, so load the next one
                if (position != 0 && position % 10 == 0 && position >= page * 10) {
                    // Page 2 with 20 cells: the last bind reports 20, 20 % 10 == 0 and 20 >= 20,
                    // so page becomes 3 and the limit rises to 30. If the filter drops any fetched
                    // child, the count is no longer a multiple of ten and no further page loads.
                    page++;
                    getChatMessageImages(getContext(), chatKey);
                }
            }
        });

        adapter.setOnImageClickListener(new MediaCenterImageAdapter.OnImageClickListener() {
            @Override
            public void onImageClicked(int position) {
                launchCarouselActivity(position);
            }
        });
    }

    private void initialize(Context context) {
        LayoutInflater factory = LayoutInflater.from(context);
        final View layout = factory.inflate(ResourceIds2.mediaCenterImageLayout, this, true);

        bindViews(layout);
        setBackgroundColor(ContextCompat.getColor(getContext(), ColorIds.mediaCenterBackground));

        // The host must be an Activity; a launch without extras leaves the view empty.
        Bundle bundle = ((Activity) getContext()).getIntent().getExtras();
        if (bundle == null) return;

        if (bundle.getBoolean("isGroup", false)) {
            isGroup = true;
            groupKey = (String) bundle.getSerializable("groupKey");
            // Each early return skips both the fetch and setupRecyclerView, so the RecyclerView
            // gets no adapter or layout manager.
            if (groupKey == null) return;
            chatKey = groupKey;
        } else {
            user = (User) bundle.getSerializable("user");
            if (user == null || user.getKey() == null) return;
            chatKey = user.getKey();
        }

        // The fetch starts before the adapter is created; onDataChange checks adapter for null
        // before using it.
        getChatMessageImages(getContext(), chatKey);
        setupRecyclerView();
    }

    private void bindViews(View layout) {
        recyclerView = layout.findViewById(ResourceIds.imageRecyclerView);
        emptyView = layout.findViewById(ResourceIds.imageEmptyView);
    }


    public void getChatMessageImages(Context context, String key) {
        // Shadows the messages field; the field is replaced with this list only after a load that
        // finds data.
        final ArrayList messages = new ArrayList();

        Query query = null;
        String org = DataUtils.getOrganization(context);
        if (!isGroup) {
            String uid = Helper.getUserUid(context);
            String path = DataUtils.sortTwoString(uid, key);
            query = Helper.clientOrgRef(context).child(org).child("chat").child("mediaCenter").child(path).child("media");
            // orderByKey with limitToLast(page * 10) returns the last page * 10 keys, so page 2
            // refetches the first ten along with ten more.
            query = query.orderByKey().limitToLast(page * 10);
        } else {
            query = Helper.clientOrgRef(context).child(org).child("chat").child("mediaCenter").child(groupKey).child("media");
            query = query.orderByKey().limitToLast(page * 10);
        }

        query.keepSynced(true);
        query.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    for (DataSnapshot snap : dataSnapshot.getChildren()) {
                        try {
                            ChatMessage message = snap.getValue(ChatMessage.class);
                            // Keeps messages that are not deleted and have either an image or a
                            // GIF URL. A null URL counts as not set.
                            if (message != null && ((message.getImageURL() != null && !message.getImageURL().isEmpty()) || (message.getGifURL() != null && !message.getGifURL().isEmpty())) && !message.isDeleted()) {
                                message.setKey(snap.getKey());
                                messages.add(message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // newest first
                    Collections.sort(messages, new Comparator<ChatMessage>() {
                        // A later timestamp sorts ahead: 5, 9, 7 becomes 9, 7, 5, and ties keep
                        // fetched order because Collections.sort is stable.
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
                    // Swaps in the new list so carousel indexes match what the adapter now shows.
                    if (MediaCenterImageView.this.messages != null) {
                        MediaCenterImageView.this.messages = messages;
                    }
                } else {
                    // Reached only when the node holds nothing, while the local list is still
                    // empty, so the empty view is shown; loads that find data leave its visibility
                    // as it was.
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

    public void launchCarouselActivity(int position) {
        Intent i = new Intent(getContext(), CarouselActivity.class);
        ArrayList<String> list = new ArrayList<>();
        // Builds one URL per loaded message in display order, preferring the GIF URL and falling
        // back to the image URL, so each list index equals an adapter position.
        for (ChatMessage message : (ArrayList<ChatMessage>) messages) {
            if (message.getGifURL() != null && !message.getGifURL().isEmpty())
                list.add(message.getGifURL());
            else
                list.add(message.getImageURL());
        }
        i.putStringArrayListExtra("urls", list);
        // POS carries the tapped index into the urls list.
        i.putExtra("POS", position);
        getContext().startActivity(i);
    }
}
