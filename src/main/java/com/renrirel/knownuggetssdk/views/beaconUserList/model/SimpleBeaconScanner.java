/*
 * Ranges nearby Eddystone-UID beacons with the AltBeacon BeaconManager and logs what it sees.
 * startScanning runs its steps in order: permissions, Bluetooth, parser and scan period setup, a
 * logging range notifier, then ranging on a wildcard region. A failed check returns early, so
 * after a permission request the caller must call startScanning again once the user answers.
 * stopScanning stops ranging on the same region object.
 */
package com.renrirel.knownuggetssdk.views.beaconUserList.model;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.RemoteException;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

@Instrumented
public class SimpleBeaconScanner {
    /**
     * A process-wide manager from getInstanceForApplication, so the parser and period changes made
     * here apply to every user of it in the app.
     */
    private BeaconManager beaconManager;
    private final Context context;
    private final Region region;

    public SimpleBeaconScanner(Context context) {
        this.context = context;
        this.beaconManager = BeaconManager.getInstanceForApplication(context);
        // Create a region that matches all beacons with no constraints
        // This is a "wildcard" region that will catch any beacon
        this.region = new Region("all-beacons-region", null, null, null);
    }

    /**
     * Android 12 and later need BLUETOOTH_SCAN and BLUETOOTH_CONNECT, while earlier versions need
     * fine location. The answer arrives in the Activity's onRequestPermissionsResult with request
     * code 1.
     */
    private void requestPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN
            }, 1);
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION
            }, 1);
        }
    }

    /**
     * Checks the same permission set that requestPermissions asks for on each platform version.
     */
    private boolean hasPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(context,
                    Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context,
                            Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
    }

    private void configureScanner() {
        // Set up the Eddystone-UID parser
        beaconManager.getBeaconParsers().clear();
        beaconManager.getBeaconParsers().add(new BeaconParser()
                .setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19"));

        // Set scanning periods
        beaconManager.setForegroundScanPeriod(1100L);
        beaconManager.setForegroundBetweenScanPeriod(0L);
    }

    private boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter means the device has no Bluetooth; both that case and a switched-off
        // adapter count as disabled.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public void startScanning() {
        if (!hasPermissions()) {
            // The cast requires the context to be an Activity whenever permissions are missing;
            // any other Context throws ClassCastException here.
            requestPermissions((Activity) context);
            return;
        }

        if (!isBluetoothEnabled()) {
            LogInstrumentation.e("SimpleBeaconScanner", "Bluetooth is disabled or not available");
            return;
        }

        configureScanner();

        // Add range notifier
        beaconManager.addRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                LogInstrumentation.d("SimpleBeaconScanner",
                        "RangeNotifier triggered for region: " + region.getUniqueId());

                // The logged RSSI is the running average that the manager keeps across readings,
                // not the last raw reading.
                if (!beacons.isEmpty()) {
                    for (Beacon beacon : beacons) {
                        LogInstrumentation.d("SimpleBeaconScanner",
                                "Beacon detected: " +
                                        ", ID2=" + beacon.getId2() + // Instance ID
                                        ", RSSI=" + beacon.getRunningAverageRssi());
                    }
                } else {
                    LogInstrumentation.d("SimpleBeaconScanner",
                            "No beacons detected in region: " + region.getUniqueId());
                }
            }
        });

        // Start ranging beacons
        try {
            beaconManager.startRangingBeacons(region);
            LogInstrumentation.d("SimpleBeaconScanner", "Beacon ranging started successfully for all beacons");
        } catch (Exception e) {
            LogInstrumentation.e("SimpleBeaconScanner", "Error starting ranging", e);
        }
    }

    public void stopScanning() {
        try {
            // Only the ranging on this region stops; the range notifier added in startScanning
            // stays registered.
            beaconManager.stopRangingBeaconsInRegion(region);
            LogInstrumentation.d("SimpleBeaconScanner", "Beacon ranging stopped successfully");
        } catch (RemoteException e) {
            LogInstrumentation.e("SimpleBeaconScanner", "Error stopping ranging", e);
        }
    }
}
