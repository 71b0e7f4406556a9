/*
 * Looks up the nearby timer settings in the current user's Firebase record and reports them to an
 * attached presenter. getNearbyTimer builds the path client org, organization, users, user uid,
 * reads it once and calls onNearbyTimerSuccess or onNearbyTimerFailed. The presenter may be
 * detached while the read is pending, so each callback checks it for null first.
 */
package com.renrirel.knownuggetssdk.views.beaconUserList.model;

import com.google.firebase.database.ValueEventListener;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.modelClasses.NearBy;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.views.beaconUserList.interfaces.BeaconNearbyModelContract;
import com.renrirel.knownuggetssdk.views.beaconUserList.interfaces.BeaconUserListPresenterContract;

public class BeaconNearbyModel implements BeaconNearbyModelContract {
    /**
     * Null until attachPresenter runs and again after detachPresenter; the callbacks test it
     * rather than assume it.
     */
    BeaconUserListPresenterContract presenter;

    /**
     * Attaches the presenter that receives the nearby timer results.
     *
     * @param presenter the presenter to notify
     */
    @Override
    public void attachPresenter(BeaconUserListPresenterContract presenter) {
        this.presenter = presenter;
    }

    private BeaconUserListPresenterContract getPresenter() {
        return this.presenter;
    }

    /**
     * Detaches the presenter.
     */
    @Override
    public void detachPresenter() {
        this.presenter = null;
    }

    /**
     * @param context
     * Reads the nearby timers from the current user's record
     */
    @Override
    public void getNearbyTimer(Context context) {

        // Without a presenter, no query is issued at all.
        if (getPresenter() == null)
            return;

        String organization = DataUtils.getOrganization(context);

        final DatabaseReference userRef = Helper.clientOrgRef(context)
                .child(organization)
                .child("users")
                .child(Helper.getUserUid(context));


        // Keeps this path cached and synced locally, so later reads can be served from the local
        // cache.
        userRef.keepSynced(true);

        userRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                if (getPresenter() != null) {
                    getPresenter().onNearbyTimerFailed();
                }

            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Removing the listener on the first data event makes this a one-shot read;
                // onCancelled does not remove it.
                userRef.removeEventListener(this);

                // A missing record produces no callback, so the presenter gets neither success nor
                // failure in that case.
                if (dataSnapshot.getValue() != null) {

                    // A mapping error or a null user lands in the catch block and is reported as a
                    // failure.
                    try {


                        User user = dataSnapshot.getValue(User.class);

                        NearBy nearBy = user.getNearBy();
                        if (getPresenter() != null) {
                            if (nearBy == null) {
                                // No nearby configuration for the user
                                getPresenter().onNearbyTimerFailed();
                            } else {
                                getPresenter().onNearbyTimerSuccess(user.getNearBy());
                            }
                        } else
                            return;
                    } catch (Exception e) {
                        if (getPresenter() != null) {
                            getPresenter().onNearbyTimerFailed();
                        }
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
