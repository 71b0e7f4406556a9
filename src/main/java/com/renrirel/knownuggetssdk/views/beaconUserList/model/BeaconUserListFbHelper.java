/*
 * Writes beacon scan events to the Firebase database under beaconPhoneTracking when the flag is
 * true and under beaconCrewTracking otherwise. postBeaconUserRequest finds a previous-event
 * reference in the Beacon_pref preferences or, failing that, in the root's deviceId node, and
 * writeEvent then pushes an event carrying it. Each write saves its new push key as the next
 * reference, both in preferences and under deviceId/<Android ID>, so events chain: with nothing
 * stored, the first event uses the Android ID as pRef and saves key K1, the next uses K1 and saves
 * K2.
 */
package com.renrirel.knownuggetssdk.views.beaconUserList.model;

import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.provider.Settings;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.PrefsStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class BeaconUserListFbHelper {

    /**
     * @method getDeviceId : Get the Android id of the device
     */
    static String getDeviceId(Context context) {
        return getAndroidId(context);
    }


    /**
     * @method writeBeaconData : Writes the current beacon data to firebase db
     */
    static void writeBeaconData(ArrayList<KBeacon> beaconList, Context context, String s, boolean b) {

        writeEvent(beaconList, context, s, b);
    }

    /**
     * Get the android id
     */
    private static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }


    /**
     * Returning the previous key if available
     */
    private static String getPreviousPreference(Context context, boolean b) {
        // Each root keeps its own stored key; the result is null until one has been saved.
        return PrefsStore.getStringPref(context, "Beacon_pref", b ? "beaconPhoneTrackingKey" :
                "beaconCrewTrackingKey", null);

    }

    /**
     * @method setPreviousPreference: set the previous preference with the key
     */
    public static void setPreviousPreference(Context context, String key, boolean b) {

        PrefsStore.putStringPref(context, "Beacon_pref", b ? "beaconPhoneTrackingKey" :
                "beaconCrewTrackingKey", key);

    }

    /**
     * Build a list with Object for the beacons to post to firebase
     */
    private static ArrayList buildBeaconList(ArrayList<KBeacon> beaconList) {

        // One map per beacon under short keys; t is the device clock when the list is built, not
        // when the beacon was seen.
        ArrayList obeacons = new ArrayList();

        for (KBeacon b : beaconList) {

            HashMap beacon = new HashMap<>();
            beacon.put("id", b.getSerialNumber()); //ID
            beacon.put("t", (new Date()).getTime()); //Time
            beacon.put("p", b.getPlaceName()); //PlaceName
            beacon.put("r", b.getRSSI()); //RSSI
            beacon.put("b", b.getBattery()); //Battery
            beacon.put("n", b.getName()); //Name
            obeacons.add(beacon);
        }
        return obeacons;
    }


    /**
     * Building the payload to send to firebase db
     */
    private static HashMap buildPayload(ArrayList beaconList, final String s, Context context) {

        HashMap event = new HashMap<>();
        String organization = DataUtils.getOrganization(context);

        event.put("uID", Helper.getUserUid(context));
        // cA is a placeholder that the Firebase server replaces with its own time on write, while
        // dT is the device clock, so the two can differ.
        event.put("cA", ServerValue.TIMESTAMP);
        event.put("dT", (new Date()).getTime());
        event.put("org", organization);
        // pRef links this event to the previous one, or to the Android ID for a device with no
        // history.
        event.put("pRef", s);
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // The adapter is null if the device has no Bluetooth. The "BT" field is added only when
        // an adapter exists and is off, and is absent otherwise.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled())
            event.put("BT", "Turned OFF");


        event.put("beacons", beaconList); //Beacons list
        return event;
    }

    /**
     * @method writeEvent: this method is called to write a new Event
     */
    private static void writeEvent(ArrayList<KBeacon> beaconList, final Context context, final String s, boolean b) {
        ArrayList beaconsObject = buildBeaconList(beaconList);
        HashMap event = buildPayload(beaconsObject, s, context);

        DatabaseReference eventPush = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child(b ? "beaconPhoneTracking" : "beaconCrewTracking").child("events");
        // push().getKey() only generates a time-ordered unique key on the client; nothing is
        // written until setValue below.
        String key = eventPush.push().getKey();
        // The key is saved before the write, so it becomes the next event's pRef even if this
        // write has not reached the server yet.
        setPreviousPreference(context, key, b);

        // The event and the deviceId mapping below are two separate writes, not one atomic update.
        eventPush.child(key).setValue(event);

        //Also map the device ID to the record
        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child(b ? "beaconPhoneTracking" : "beaconCrewTracking").child("deviceId")
                        .child(getAndroidId(context))
                        .setValue(key);
    }


    public static void postBeaconUserRequest(final ArrayList<KBeacon> beaconList,
                                             final Context context, final boolean b) {

        String prefKey = getPreviousPreference(context, b);

        if (prefKey == null) {

            // Without an app instance there is no database to query, so this event is dropped.
            if (KnowNuggetsSDK.getInstance().getAppInstance(context) == null) {
                return;
            }

            final DatabaseReference ref = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child(b ? "beaconPhoneTracking" : "beaconCrewTracking").child("deviceId")
                            .child(getAndroidId(context));
            ref.keepSynced(true);
            ref.addValueEventListener(new ValueEventListener() {
                @Override
                public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    // Removing the listener on the first data event makes this a one-shot read; a
                    // cancelled read writes nothing.
                    ref.removeEventListener(this);


                    // No mapping exists on the server, so the Android ID becomes pRef for this
                    // first event.
                    if (dataSnapshot.getValue() == null) {
                        String prefKey = getDeviceId(context);
                        writeBeaconData(beaconList, context, prefKey, b);
                    } else {
                        try {
                            // A mapping value that is not a String throws ClassCastException here;
                            // it is caught and no event is written.
                            String prefKey = (String) dataSnapshot.getValue();
                            // Saving the server key lets later calls skip this read.
                            setPreviousPreference(context, prefKey, b);
                            writeBeaconData(beaconList, context, prefKey, b);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

        } else {
            // A stored key exists, so the event is written at once with no server read.
            writeEvent(beaconList, context, getPreviousPreference(context, b), b);
        }
    }
}
