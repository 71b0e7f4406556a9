/*
 * Model side of the nearby-timer lookup: attach a presenter, request timers with a context, then
 * detach.
 */
package com.renrirel.knownuggetssdk.views.beaconUserList.interfaces;

import android.content.Context;

public interface BeaconNearbyModelContract {

    void attachPresenter(BeaconUserListPresenterContract presenter);

    void getNearbyTimer(Context context);

    void detachPresenter();
}
