/*
 * An IntentService whose onHandleIntent does nothing; the constructor hands its name to
 * IntentService.
 */
package com.renrirel.knownuggetssdk.views.beaconUserList;

import android.app.IntentService;
import android.content.Intent;

public class BeaconNearbyService extends IntentService {

    public BeaconNearbyService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
