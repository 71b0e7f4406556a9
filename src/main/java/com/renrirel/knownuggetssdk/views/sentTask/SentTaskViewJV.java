/*
 * Lists the task nuggets that the current user authored, by querying the organization's
 * nuggets/tasks ordered by author and filtered to the user's uid. loadLatestTimestamp reads the
 * newest task once to set lastCreatedAt or show the empty state. loadNuggets attaches the
 * inherited child listener with a limit that grows with the page. For incident nuggets, another
 * listener follows the progress field and pushes changes into the list. Listeners are recorded in
 * the inherited queryListeners and statusListeners maps when those exist.
 */
package com.renrirel.knownuggetssdk.views.sentTask;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import org.greenrobot.eventbus.EventBus;

import android.content.Context;
import android.util.AttributeSet;


import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Query;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.modelClasses.BubbleEvent;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.feed.FeedItemModel;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import java.util.HashMap;

public class SentTaskViewJV extends SentIssueView {
    public SentTaskViewJV(Context context) {
        super(context);
    }

    public SentTaskViewJV(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SentTaskViewJV(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void postBubbleEvent(String id) {
        super.postBubbleEvent(id);
        // After the parent's handling, a "tasklist" id in any letter case also posts a TASKS
        // bubble event.
        if (id.equalsIgnoreCase("tasklist")) {
            EventBus.getDefault().post(new BubbleEvent("TASKS", true));
        }
    }

    @Override
    protected void loadLatestTimestamp() {
        String organization = DataUtils.getOrganization(getContext());
        // The equalTo filter makes the ordering value the same for every match, so limitToLast(1)
        // picks the matching child last in Firebase's tie order, which is by key.
        final Query query = Helper.clientOrgRef(getContext())
                .child(organization)
                .child("nuggets")
                .child("tasks")
                .orderByChild("author")
                .equalTo(Helper.getUserUid()).limitToLast(1);
        query.keepSynced(true);
        query.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The listener removes itself on its first callback, so the timestamp is read only
                // once.
                query.removeEventListener(this);
                // When the user has no tasks, the load state is reset to 0, the load timeout is
                // cancelled, and showStatus is called with only its second flag set.
                if (snapshot.getValue() == null) {
                    initialLoadState = 0;
                    cancelLoadTimeout();
                    showStatus(false, true, false, false);
                    return;
                }
                for (DataSnapshot feedData : snapshot.getChildren()) {
                    if (feedData != null) {
                        try {
                            // Only map-valued children are decoded. A failed decode is swallowed
                            // and leaves lastCreatedAt unchanged.
                            if (feedData.getValue() != null && feedData.getValue().getClass() == HashMap.class) {
                                FeedItemModel feedItemModel = feedData.getValue(FeedItemModel.class);
                                if (feedItemModel != null) {
                                    lastCreatedAt = feedItemModel.getCreatedAt();
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                query.removeEventListener(this);
            }
        });
    }

    @Override
    protected void loadNuggets() {
        String organization = DataUtils.getOrganization(getContext());
        // The limit grows by 10 per page: page 1 asks for 10 and page 3 for 30, so each load
        // queries all earlier pages again.
        final Query query = Helper.clientOrgRef(getContext())
                .child(organization)
                .child("nuggets")
                .child("tasks")
                .orderByChild("author")
                .equalTo(Helper.getUserUid()).limitToLast(10 * pageNumber);
        query.keepSynced(true);
        // The load-more indicator appears only after the first page.
        if (pageNumber > 1) {
            showLoadMore();
        }
        query.addChildEventListener(childEventListener);
        // The query and its listener are recorded only when the map exists.
        if (queryListeners != null) {
            queryListeners.put(query, childEventListener);
        }
    }

    @Override
    protected void setListenrForIssueStatus(Nugget nugget) {
        super.setListenrForIssueStatus(nugget);

        // The parent's status listener is set up first, and incident nuggets also follow the
        // progress child under their classification type.
        if (nugget != null && isIncidentNugget(nugget)) {
            String organization = DataUtils.getOrganization(getContext());
            Query resolvedRef = Helper.clientOrgRef(getContext())
                    .child(organization)
                    .child("nuggets")
                    .child(nugget.getClassificationType())
                    .child(nugget.getKey())
                    .child("progress");

            resolvedRef.keepSynced(true);

            ValueEventListener resolvedListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (snapshot.getValue() != null) {
                        // The progress value is read as a String and copied into both status and
                        // progress before onChildChanged refreshes the item.
                        String value = (String) snapshot.getValue();
                        nugget.setStatus(value);
                        nugget.setProgress(value);
                        onChildChanged(nugget);
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {

                }
            };
            // if value of progress is updated then we track that change by this listener
            if (statusListeners != null) {
                // It is recorded before it is attached, and only when statusListeners exists.
                statusListeners.put(resolvedRef, resolvedListener);
            }
            resolvedRef.addValueEventListener(resolvedListener);

        }
    }
}
