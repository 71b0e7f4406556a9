/*
 * A single shared helper sets up the AltBeacon BeaconManager, ranges one wildcard region and
 * passes the results to one attached BeaconApiListener. The init paths first check Bluetooth
 * permissions on API 31 and up, or fine location below that, and only then build and configure the
 * manager. startBeaconScanning registers a new range notifier, starts ranging and posts a timeout
 * that reports a camped-off beacon and an empty list. stopBeaconScanning undoes this and drops the
 * manager, so the next start configures it again. The scanning flag and the manager live in the
 * companion object, so every path reads the same state.
 */
package com.renrirel.knownuggetssdk.views.beaconUserList.model

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Handler
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import java.util.ArrayList
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.Region

class BeaconApiHelper private constructor() {

    /**
     * Listener callbacks; the shown code calls failedToScan, scannedBeaconList and
     * campedOffBeacon, and does nothing when no listener is attached.
     */
    interface BeaconApiListener {
        fun requestPermission()
        fun failedToScan()
        fun scannedBeaconList(rangedBeaconsList: ArrayList<KBeacon>)
        fun campedONBeacon(beacon: KBeacon)
        fun campedOffBeacon(beacon: KBeacon)
    }

    /**
     * Counts postEmptyBeaconList calls since the last reset; only the threshold check in that
     * method resets it.
     */
    private var emptyScanCount = 0
    private var listener: BeaconApiListener? = null
    private var isLiveTracking = false
    /**
     * The no-argument Handler binds to the looper of the thread that builds INSTANCE, so the
     * timeout runs on that thread.
     */
    private var handler = Handler()
    private val tag = "BeaconApiHelper.kt"
    private var rangeNotifier: BeaconApiRangeNotifier? = null

    fun detachBeaconApiListener() {

    }

    /**
     * Passing null removes every pending runnable and message on this handler, including any
     * timeout that is still waiting.
     */
    private fun clearPendingCallbacks() {
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * The delay is in milliseconds, so a 30-second timeout becomes a delay of 30000.
     */
    private fun scheduleTimeout(context: Context, liveBeaconTimeoutInSec: Long) {
        handler.postDelayed({ notifyBeaconTimeout(this) }, liveBeaconTimeoutInSec * 1000)
    }

    fun startBeaconScanning(
        context: Context,
        isNearby: Boolean,
        liveBeaconTimeOutInSec: Long,
        isLiveTracking: Boolean = false
    ) {
        LogInstrumentation.d(tag, "Starting Beacon Scanning $isScanning")
        this.isLiveTracking = isLiveTracking
        initBeaconManager(context)
        // This guard stops repeated calls from adding a second notifier or a second timeout;
        // isLiveTracking is still updated on every call.
        if (!isScanning) {
        
            val notifier = BeaconApiRangeNotifier(this, context)
            rangeNotifier = notifier
            // beaconManager stays null when initBeaconManager skipped creation for lack of
            // permission; the safe calls then do nothing, but the timeout is still posted and
            // isScanning is still set.
            beaconManager?.addRangeNotifier(notifier)

            try {
                // A region with all-null identifiers matches any beacon the parser accepts;
                // stopBeaconScanning uses the same unique id so that it refers to this same
                // region.
                val region = Region("unique-region-id", null, null, null)
                beaconManager?.startRangingBeacons(region)
            } catch (e: Exception) {
                LogInstrumentation.e(tag, "Error starting ranging", e)
                listener?.failedToScan()
            }

            scheduleTimeout(context, liveBeaconTimeOutInSec)
            isScanning = true
        }
    }

    fun stopBeaconScanning(context: Context) {
        LogInstrumentation.d(tag, "Stopping Beacon Scanning")
        beaconManager?.let {
    
            try {
                val region = Region("unique-region-id", null, null, null)
                beaconManager?.stopRangingBeacons(region)
            } catch (e: Exception) {
                LogInstrumentation.e(tag, "Error stopping ranging", e)
            }
        }
        // Removing the notifier added at start means a later start does not leave two notifiers
        // delivering the same results.
        rangeNotifier?.let { beaconManager?.removeRangeNotifier(it) }
        rangeNotifier = null
        // Clearing the manager and the flag lets the next initBeaconManager and
        // startBeaconScanning run in full again.
        beaconManager = null
        isScanning = false
    }

    /**
     * On API 31 and up, both BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be granted; below that,
     * only ACCESS_FINE_LOCATION is checked.
     */
    fun checkLocationPermission(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_SCAN
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        }
    }

    fun detachBeaconStac() {
        beaconManager = null
    }

    fun initBeaconStac(context: Context, registerBroadCastReceiver: Boolean, isLiveTracking: Boolean, isNearby: Boolean, liveBeaconTimeOutInSec: Long) {
        if (!checkLocationPermission(context)) {
            AlertDialogHelper.showMessageDialog(context, "Please check location and Nearby location permission")
            return
        }
        this.isLiveTracking = isLiveTracking
        LogInstrumentation.d(tag, "init with start scan")
        initBeaconManager(context)
        startBeaconStacScanning(context, isNearby, liveBeaconTimeOutInSec, isLiveTracking)
    }

    fun initBeaconStac(context: Context, orgId: Long = -1) {
        LogInstrumentation.d(tag, "Initializing Beacon Manager without start scan")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!checkLocationPermission(context)) {

                // The context must be an Activity, or this cast throws; the result goes to that
                // Activity's permission callback with request code 1, and the manager is not built
                // until init is called again.
                ActivityCompat.requestPermissions(
                    context as Activity,
                    arrayOf(
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN
                    ),
                    1
                )
                return
            }
        }
        try {
            // orgId is only logged here.
            LogInstrumentation.d(tag, "Org id: $orgId")
            initBeaconManager(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun startBeaconStacScanning(context: Context, isNearby: Boolean = false, liveBeaconTimeOutInSec: Long, isLiveTracking: Boolean = false) {
        startBeaconScanning(context, isNearby, liveBeaconTimeOutInSec, isLiveTracking)
    }

    fun stopBeaconScanningWithoutDetach(context: Context) {
        stopBeaconScanning(context)
    }

    fun stopBeaconWhenSignedOut(context: Context) {
        stopBeaconScanning(context)
    }

    /**
     * Uses the library singleton directly with its own region id and notifier, so the cached
     * beaconManager and isScanning are untouched, and stopBeaconScanning does not stop this
     * region.
     */
    fun startScanning(context: Context) {
        val beaconManager = BeaconManager.getInstanceForApplication(context)
        LogInstrumentation.d("beaconscanning", "start")
        beaconManager.addRangeNotifier(EmptyBeaconRangeNotifier())
        beaconManager.startRangingBeacons(Region("myRangingUniqueId", null, null, null))

    }

    fun unSubReceiver(context: Context) {
        stopBeaconScanning(context)
    }

    fun attachBeaconApiListener(listener: BeaconApiListener) {
        this.listener = listener
    }

    fun postBeaconList(beacons: ArrayList<KBeacon>) {
        listener?.scannedBeaconList(beacons)
    }

    fun postEmptyBeaconList(context: Context) {
        emptyScanCount++
        if (emptyScanCount > 10) {
            emptyScanCount = 0
            listener?.scannedBeaconList(arrayListOf())
            listener?.campedOffBeacon(KBeacon())
        }
    }

    fun initBeaconManager(context: Context) {
        if (beaconManager == null) {
            LogInstrumentation.d(tag, "Initializing Beacon Manager without starting scan")
            // Below API 31, the manager is built without any permission check.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || checkLocationPermission(context)) {
                val manager = BeaconManager.getInstanceForApplication(context)
                // Clearing first leaves this layout as the only parser.
                manager.beaconParsers.clear()
                manager.beaconParsers.add(BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19"))
                beaconManager = manager
                // Sets a 600 ms foreground scan with no pause between scans.
                beaconManager?.foregroundScanPeriod = 600
                beaconManager?.setForegroundBetweenScanPeriod(0)
                beaconManager?.setIntentScanningStrategyEnabled(true)
            }
        }
    }

    companion object {
        private var isScanning: Boolean = false
        /**
         * detachBeaconStac only drops this reference; it does not stop ranging or remove the
         * notifier.
         */
        private var beaconManager: BeaconManager? = null

        const val MAX_LIST_SIZE = 8
        private val INSTANCE = BeaconApiHelper()
        fun getInstance(): BeaconApiHelper {
            return INSTANCE
        }

        private fun notifyBeaconTimeout(helper: BeaconApiHelper) {
            // Pending callbacks are cleared before the listener is told, so no other queued
            // timeout fires after this one.
            helper.clearPendingCallbacks()
            helper.listener?.campedOffBeacon(KBeacon())
            helper.listener?.scannedBeaconList(arrayListOf())
        }
    }

}
