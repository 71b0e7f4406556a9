/*
 * Presents nearby beacons by watching Bluetooth and location state and starting scans through the
 * shared BeaconApiHelper. Ranged lists come back through the listener callbacks, and after a
 * five-second debounce each changed list goes to the view and to BeaconUserListFbHelper. Both
 * broadcast receivers re-enter startScanning when Bluetooth turns on or location becomes usable,
 * and show the location alert otherwise. Scan-timer settings come from the nearby model and are
 * converted to milliseconds for the view's alarm. Every view call is guarded by a null check, so
 * after destroy the callbacks do nothing.
 */
package com.renrirel.knownuggetssdk.views.beaconUserList.presenter;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Handler;

import com.renrirel.knownuggetssdk.modelClasses.NearBy;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;
import com.renrirel.knownuggetssdk.utils.NamedFileLogger;
import com.renrirel.knownuggetssdk.views.beaconUserList.interfaces.BeaconNearbyModelContract;
import com.renrirel.knownuggetssdk.views.beaconUserList.interfaces.BeaconUserListPresenterContract;
import com.renrirel.knownuggetssdk.views.beaconUserList.interfaces.BeaconUserListViewContract;
import com.renrirel.knownuggetssdk.views.beaconUserList.model.BeaconApiHelper;
import com.renrirel.knownuggetssdk.views.beaconUserList.model.BeaconLive;
import com.renrirel.knownuggetssdk.views.beaconUserList.model.BeaconNearbyModel;
import com.renrirel.knownuggetssdk.views.beaconUserList.model.BeaconUserListFbHelper;
import com.renrirel.knownuggetssdk.views.beaconUserList.model.KBeacon;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

public class BeaconUserListPresenter implements BeaconApiHelper.BeaconApiListener, BeaconUserListPresenterContract, Serializable {

    /**
     * The list last shown or sent, which the debounce compares against; it is package-private so
     * PostZeroBeaconListRunnable can overwrite it.
     */
    ArrayList lastBeacons = new ArrayList();

    private BluetoothAdapter bluetoothAdapter;

    private Handler twoSecHandler;
    private Handler oneMinHandler;

    private Handler mainHandler;

    /**
     * Holds the latest list from scannedBeaconList and is replaced on every callback, so the
     * pending debounce run sees the newest one.
     */
    private ArrayList scannedBeacons;
    /**
     * True from the moment a debounce run is scheduled until it executes; while it is true,
     * further scan results only update scannedBeacons.
     */
    private boolean postScheduled;

    /**
     * True while both receivers are registered through startScanning.
     */
    private boolean receiversRegistered;

    private BroadcastReceiver locationReceiver;
    private final BroadcastReceiver bluetoothStateReceiver;

    private final String logTag = "Nearby";


    private BeaconUserListViewContract view;
    private BeaconApiHelper beaconApiHelper;
    private BeaconNearbyModelContract nearbyModel;

    public BeaconUserListPresenter(BeaconUserListViewContract view) {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // No-argument Handler constructors bind each handler to the looper of the thread that
        // builds the presenter, so runnables posted to them run on that thread.
        twoSecHandler = new Handler();
        oneMinHandler = new Handler();
        mainHandler = new Handler();
        scannedBeacons = new ArrayList();
        postScheduled = false;

        bluetoothStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the STATE_ON transition is handled; turning off, or an intent with no
                // EXTRA_STATE (read as -1), falls through the switch with no effect.
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    switch (state) {
                        case BluetoothAdapter.STATE_ON:
                            // With Bluetooth on but neither GPS nor network location enabled, the
                            // user is asked for location instead of a scan being started.
                            if (!isLocationEnabled(context)) {
                                if (getView() != null) {
                                    getView().showNoLocationAlert();
                                }
                            } else {
                                if (getView() != null) {
                                    startScanning(getView().getViewContext());
                                }
                            }
                            break;

                    }
                }
            }
        };

        locationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Fires on any provider change, and the check below decides whether location is
                // now usable; re-entering startScanning does not register the receivers a second
                // time.
                if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
                    if (!isLocationEnabled(context)) {
                        if (getView() != null) {
                            getView().showNoLocationAlert();
                        }
                    } else {
                        if (getView() != null) {
                            startScanning(getView().getViewContext());
                        }
                    }

                }
            }
        };

        this.view = view;
        beaconApiHelper = BeaconApiHelper.Companion.getInstance();
        nearbyModel = new BeaconNearbyModel();
        // The model reports back through onNearbyTimerSuccess or onNearbyTimerFailed.
        nearbyModel.attachPresenter(this);

    }

    /**
     * Maps each KBeacon to a BeaconLive carrying its name, RSSI, battery and place name; the cast
     * expects every element to be a KBeacon, and collecting into a HashSet gives the view no
     * particular order.
     */
    private HashSet<BeaconLive> toBeaconLiveSet(ArrayList scannedBeacons) {
        final HashSet<BeaconLive> liveBeacons = new HashSet();
        for (KBeacon s : (ArrayList<KBeacon>) scannedBeacons) {
            BeaconLive beaconLive = new BeaconLive();
            beaconLive.setBeacon_name(s.getName());
            beaconLive.setRssi(s.getRSSI());
            beaconLive.setBattery_percent(s.getBattery());
            beaconLive.setBeacon_department(s.getPlaceName());
            liveBeacons.add(beaconLive);
        }

        return liveBeacons;
    }

    void writeLog(String text) {
        // Each entry starts on a new line and is formatted as time, then " : Nearby : ", then the
        // text, written to KnowNearby.txt.
        NamedFileLogger.writeLogFile("\n" + DateTimeUtils.formatTime(new Date()) + " : " + logTag + " : " + text, "KnowNearby.txt");
    }

    private boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        if (lm != null) {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        // Either provider is enough; a missing LocationManager counts as disabled.
        return gps_enabled || network_enabled;
    }

    /**
     * Two nulls are equal, and one null or differing sizes are unequal; otherwise ArrayList.equals
     * compares elements pairwise with KBeacon.equals in order, so the same beacons in a different
     * order count as a change.
     */
    private boolean areBeaconListsEqual(ArrayList<KBeacon> list1, ArrayList<KBeacon> list2) {
        if (list1 == null && list2 == null) {
            return true;
        } else if ((list1 == null && list2 != null) || (list1 != null && list2 == null) || (list1.size() != list2.size()))
            return false;

        ArrayList<KBeacon> copyList1 = new ArrayList<>(list1);
        ArrayList<KBeacon> copyList2 = new ArrayList<>(list2);

        return copyList1.equals(copyList2);
    }

    @Override
    public void campedONBeacon(KBeacon kbeacon) {

    }

    @Override
    public void campedOffBeacon(KBeacon kbeacon) {

    }

    @Override
    public void destroy() {
        // Clearing the view first turns every guarded callback, including those in the receivers,
        // into a no-op from here on.
        view = null;
        if (beaconApiHelper != null) {
            beaconApiHelper.detachBeaconApiListener();
        }
        if (getNearbyModel() != null) {
            getNearbyModel().detachPresenter();
        }
    }

    @Override
    public void failedToScan() {
        if (getView() != null) {
            getView().hideProgress();
        }
    }

    @Override
    public void getNearbyTimers() {
        if(getNearbyModel() != null && getView() != null){
            getNearbyModel().getNearbyTimer(getView().getViewContext());
        }
    }

    private BeaconNearbyModelContract getNearbyModel() {
        return nearbyModel;
    }

    @Override
    public void onNearbyTimerFailed() {
        if(getView() != null) {
            // Fallback used when the config cannot be fetched: a 60 s alarm and 55 s of scanning,
            // given in milliseconds.
            getView().startAlarmWithConfigTimer(60_000L, 55_000L);
        }
    }

    @Override
    public void onNearbyTimerSuccess(NearBy nearByConfig) {
        if(getView() != null) {
            // The config values are in seconds, so an alarm value of 30 becomes 30000 ms.
            long alarm = nearByConfig.getAlarmTimerSec() * 1000;
            long scanning = nearByConfig.getScanningTimerSec() * 1000;

            getView().startAlarmWithConfigTimer(alarm, scanning);
        }
    }

    @Override
    public void removeListeners(Context context) {
        // Unregistering both receivers and clearing the flag lets a later startScanning register
        // them again.
        context.unregisterReceiver(bluetoothStateReceiver);
        context.unregisterReceiver(locationReceiver);
        receiversRegistered = false;
    }

    @Override
    public void requestPermission() {
        if (getView() != null) {
            getView().requestPermission();
        }
    }

    void removeOneMinCallbacks() {
        if (oneMinHandler != null) {
            writeLog("One Min Handler removed");
            oneMinHandler.removeCallbacksAndMessages(null);
        }
    }

    void removeTwoSecCallbacks() {
        if (twoSecHandler != null) {
            writeLog("Two sec Handler removed");
            twoSecHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void scannedBeaconList(final ArrayList<KBeacon> beaconsArray) {
        writeLog("Ranged Beacons Size:" + beaconsArray.size());
        if (getView() != null) {
            scannedBeacons = beaconsArray;
            // Debounce: the first result schedules one run five seconds later, and results
            // arriving meanwhile only replace scannedBeacons, so that run handles the newest list.
            if (!postScheduled) {
                postScheduled = true;
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        writeLog("Scanned Beacon Main Handler Triggered");
                        // The flag is cleared before the work so that a result arriving after this
                        // point schedules a fresh run.
                        postScheduled = false;
                        LogInstrumentation.d("RunnableBeacon", "" + this);
                        // Nothing is shown or posted when the list matches what was last handled.
                        if (!areBeaconListsEqual(lastBeacons, scannedBeacons)) {
                            // An empty list shows the no-beacons message and still posts the empty
                            // list through BeaconUserListFbHelper.
                            if (scannedBeacons.size() == 0) {
                                lastBeacons = scannedBeacons;
                                if (getView() != null) {
                                    getView().showNoBeaconsFoundMessage();
                                    BeaconUserListFbHelper.postBeaconUserRequest(scannedBeacons, getView().getViewContext(), false);
                                }


                            } else {
                                if (getView() != null) {
                                    getView().populateList(toBeaconLiveSet(scannedBeacons));
                                    lastBeacons = scannedBeacons;
                                    BeaconUserListFbHelper.postBeaconUserRequest(lastBeacons, getView().getViewContext(), false);
                                }
                            }
                        }

                    }
                }, 5000L);
            }
        }
    }

    @Override
    public void startScanning(Context context) {
        // Registers only once; later calls, including calls made from these receivers themselves
        // when state changes, skip registration.
        if (!receiversRegistered) {
            receiversRegistered = true;
            context.registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            context.registerReceiver(locationReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
        }

        // Alerts are chosen in order of precedence: both off gives the combined alert, then
        // Bluetooth alone, then location alone; a null adapter counts as Bluetooth off.
        if ((bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) && !isLocationEnabled(context)) {
            if (getView() != null) {
                getView().showNoBluetoothAndLocationAlert();
            }
        } else if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            if (getView() != null) {
                getView().showNoBluetoothAlert();
            }
        } else if (!isLocationEnabled(context)) {
            if (getView() != null) {
                getView().showNoLocationAlert();
            }
        } else {
            if (getView() != null) {
                getView().showProgress();
            }
            // The listener is attached before init so that results from this scan reach
            // scannedBeaconList.
            beaconApiHelper.attachBeaconApiListener(this);

            try {
                beaconApiHelper.initBeaconStac(context, false, false, true, 10L);

            } catch (Exception e) {
                // A failed init hides the progress indicator shown above, and the exception is
                // otherwise only printed.
                if (getView() != null) {
                    getView().hideProgress();
                }
                e.printStackTrace();
            }
        }

    }

    @Override
    public void stopScanning(Context context) {
        // Stops the scan but leaves the listener attached and the receivers registered; destroy
        // and removeListeners release those.
        if (beaconApiHelper != null) {
            beaconApiHelper.stopBeaconScanning(context);
        }
    }

    private BeaconUserListViewContract getView() {
        return view;
    }
}
