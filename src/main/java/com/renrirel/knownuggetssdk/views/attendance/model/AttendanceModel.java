/*
 * Firebase-backed model for the attendance screen that sends its results to a presenter.
 * cacheCheckInData writes a server timestamp under the user's organization and key in
 * attendanceCacheData, keyed by event name. getSpecialField attaches a persistent listener to the
 * user's special-field placeholder and forwards each value, or null, to the presenter. The
 * reference and listener from the latest getSpecialField call are kept so that destroy can clear
 * the presenter and remove the listener.
 */
package com.renrirel.knownuggetssdk.views.attendance.model;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import android.content.Context;

import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.views.attendance.presenter.AttendancePresenterContract;

import java.util.HashMap;

public class AttendanceModel implements AttendanceModelContract {

    private AttendancePresenterContract presenter;
    private DatabaseReference databaseRef;
    /**
     * Set by getSpecialField; only the latest registration is kept for removal.
     */
    private ValueEventListener listener;

    public AttendanceModel(AttendancePresenterContract presenter) {
        this.presenter = presenter;
    }

    private AttendancePresenterContract getPresenter() {
        return presenter;
    }

    private void detachListener() {
        // Does nothing when getSpecialField was never called.
        if (listener != null && databaseRef != null) {
            databaseRef.removeEventListener(listener);
        }
    }

    @Override
    public void cacheCheckInData(Context context, User user, String eventName) {
        HashMap<String, Object> timestampCreated = new HashMap<>();
        // The database replaces ServerValue.TIMESTAMP with its own clock at write time, so the
        // stored value does not depend on the device clock.
        timestampCreated.put("timestamp", ServerValue.TIMESTAMP);

        // The path uses user.getOrganization(), while getSpecialField uses the organization stored
        // through DataUtils.
        Helper.clientOrgRef(context)
                .child(user.getOrganization())
                .child("attendanceCacheData")
                .child(user.getKey())
                .child(eventName).setValue(timestampCreated);
    }

    @Override
    public void destroy() {
        // The presenter is cleared first, so any callback that arrives later sees null and is
        // ignored.
        presenter = null;
        detachListener();
    }

    @Override
    public void getSpecialField(Context context, User user) {
        final String userAccount = DataUtils.getOrganization(context);
        databaseRef = Helper.clientOrgRef(context)
                .child(userAccount)
                .child("users")
                .child(user.getKey())
                .child("appAcl")
                .child("attendanceSpecialField")
                .child("placeholder");

        // keepSynced keeps this path cached locally, so its value is still available offline.
        databaseRef.keepSynced(true);

        listener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (getPresenter() != null) {
                    if (dataSnapshot.getValue() != null) {
                        String specialField = null;

                        try {
                            // A value that is not a String fails the cast and is reported as null.
                            specialField = (String) dataSnapshot.getValue();
                        } catch (Exception e) { /* Nothing to do here */}

                        getPresenter().onSpecialFieldChange(specialField);
                    } else {
                        getPresenter().onSpecialFieldChange(null);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                if (getPresenter() != null) {
                    getPresenter().onSpecialFieldChange(null);
                }
            }
        };

        databaseRef.addValueEventListener(listener);
    }
}
