/*
 * Loads a user's cached attendance entries once from attendanceCacheData under their organization
 * and gives them to the presenter as a list. getCacheData registers a single-value listener, so
 * each call reads the node one time. Each child is mapped to an AttendanceEvent, tagged with its
 * child key and collected. An empty node produces an empty list, and a cancelled read calls
 * onCacheDataRetrievingFailed. destroy only clears the presenter, after which results are
 * discarded.
 */
package com.renrirel.knownuggetssdk.views.attendance.model;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import android.content.Context;

import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.views.attendance.presenter.TimeHistoryPresenter;

import java.util.ArrayList;

public class TimeHistoryModel implements TimeHistoryModelContract {

    private TimeHistoryPresenter presenter;
    private DatabaseReference databaseRef;
    private ValueEventListener listener;

    public TimeHistoryModel(TimeHistoryPresenter presenter) {
        this.presenter = presenter;
    }

    private TimeHistoryPresenter getPresenter() {
        return presenter;
    }

    @Override
    public void destroy() {
        presenter = null;
    }

    @Override
    public void getCacheData(Context context, User user) {
        // A new list is made for each call; children that fail to map are skipped, so the list can
        // be shorter than the node.
        final ArrayList<AttendanceEvent> events = new ArrayList<>();
        databaseRef = Helper.clientOrgRef(context)
                .child(user.getOrganization())
                .child("attendanceCacheData")
                .child(user.getKey());

        // keepSynced keeps the cache node stored locally, so the read can be answered offline.
        databaseRef.keepSynced(true);

        listener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        try {
                            AttendanceEvent event = snapshot.getValue(AttendanceEvent.class);
                            if(event!=null){
                                // The key comes from the child name, which is the event name that
                                // AttendanceModel.cacheCheckInData writes under the same path.
                                event.setKey(snapshot.getKey());
                                events.add(event);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (getPresenter() != null)
                        getPresenter().onCacheDataReceived(events);
                } else {
                    if (getPresenter() != null)
                        getPresenter().onCacheDataReceived(events);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                if (getPresenter() != null)
                    getPresenter().onCacheDataRetrievingFailed();
            }
        };

        // A single-value listener removes itself after one callback, so destroy does not need to
        // detach it.
        databaseRef.addListenerForSingleValueEvent(listener);
    }
}
