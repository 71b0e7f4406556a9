/*
 * Shows nearby beacon users in a list while a presenter scans for beacons, and schedules an exact
 * alarm broadcast to BeaconAlarmReceiver. Construction inflates the layout, binds views, sets up
 * the adapter, creates the presenter and starts scanning, then asks the presenter for its timers.
 * The presenter calls back through the view contract to toggle progress, fill the list, show
 * alerts, request permissions and start the alarm. The presenter field is the shared state: both
 * teardown paths stop scanning, remove listeners and null it, and both cancel the alarm.
 */
package com.renrirel.knownuggetssdk.views.beaconUserList.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import com.renrirel.knownuggetssdk.utils.LogHelper;
import com.renrirel.knownuggetssdk.utils.NotificationHelper;
import com.renrirel.knownuggetssdk.views.beaconUserList.BeaconAlarmReceiver;
import com.renrirel.knownuggetssdk.views.beaconUserList.interfaces.BeaconUserListPresenterContract;
import com.renrirel.knownuggetssdk.views.beaconUserList.interfaces.BeaconUserListViewContract;
import com.renrirel.knownuggetssdk.views.beaconUserList.model.BeaconLive;
import com.renrirel.knownuggetssdk.views.beaconUserList.model.BeaconUserListFbHelper;
import com.renrirel.knownuggetssdk.views.beaconUserList.presenter.BeaconUserListPresenter;

import beacon.BeaconScanHelper;

import java.util.ArrayList;
import java.util.HashSet;

import events.EventNotifier;

public class BeaconUserListView extends LinearLayout implements BeaconUserListViewContract {
    private BeaconUserAdapter adapter;
    private RecyclerView recyclerView;
    private TextView emptyText;
    private ProgressBar progressBar;
    private BeaconUserListPresenterContract presenter;
    private BeaconScanHelper beaconScanHelper = new BeaconScanHelper();
    /**
     * Base permissions used by requestPermission. On Android 12 and later the two Bluetooth
     * permissions are prepended at request time.
     */
    private String locationPermissions[] = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};

    public BeaconUserListView(Context context) {
        super(context);
        initView(context, null);
    }

    public BeaconUserListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public BeaconUserListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void hideEmptyText() {
        emptyText.setVisibility(GONE);
    }

    private void showBluetoothAlert(Context context) {
        AlertDialogHelper.showSingleActionAlert(context, DrawableIds.bluetoothAlertIcon,
                ResourceIds3.bluetoothAlertTitle, ResourceIds3.bluetoothAlertMessage);
    }

    /**
     * Cancels the alarm set by startAlarm. The same request code 1234 and the same receiver
     * component make the PendingIntent match, and extras take no part in that match, so the
     * missing timer extras don't matter. Cancelling when no alarm is set does nothing. Without an
     * AlarmManager, a notification is shown instead.
     */
    public static void stopAlarm(Context context) {
        Intent intent = new Intent(context, BeaconAlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1234, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        } else {
            NotificationHelper.getInstance().showSimpleNotification(context, "Acme", "Alarm service not available");
        }
    }

    private void initView(Context context, AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(ResourceIds2.beaconUserListView, this, true);
        bindViews();
        // Relies on bindViews having run startPresenterScanning, which assigns presenter. Calling
        // this before bindViews would throw a NullPointerException.
        presenter.getNearbyTimers();
    }

    private void requestPermissions(String[] permissionsArray, Activity activity) {
        // On Android 12 and later the Bluetooth scan and connect permissions are requested
        // together with the location permissions in one request with request code 1.
        String[] toRequest = permissionsArray;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Example: the two location permissions give a four-entry array, with Bluetooth scan
            // and connect at indices 0 and 1 and the location permissions copied to 2 and 3.
            toRequest = new String[permissionsArray.length + 2];
            toRequest[0] = Manifest.permission.BLUETOOTH_SCAN;
            toRequest[1] = Manifest.permission.BLUETOOTH_CONNECT;
            System.arraycopy(permissionsArray, 0, toRequest, 2, permissionsArray.length);
        }

        // Asks only when some entry is not yet granted. The result comes back to the activity's
        // permission callback under request code 1.
        if (!hasPermissions(getContext(), toRequest)) {
            ActivityCompat.requestPermissions(activity, toRequest, 1);
        }
    }

    private void startPresenterScanning() {
        // A new presenter replaces any earlier one. It receives this view as its contract so it
        // can call back into it.
        presenter = new BeaconUserListPresenter(this);
        presenter.startScanning(getContext());
    }

    private void showBluetoothAndLocationAlert(Context context) {
        AlertDialogHelper.showDoubleActionAlert(context, DrawableIds.bluetoothAlertIcon, DrawableIds.locationAlertIcon,
                ResourceIds3.bluetoothLocationAlertTitle, ResourceIds3.bluetoothLocationAlertMessage);
    }

    private void bindViews() {
        recyclerView = this.findViewById(ResourceIds.beaconUserRecyclerView);
        progressBar = this.findViewById(ResourceIds.beaconUserProgressBar);
        emptyText = this.findViewById(ResourceIds.beaconEmptyText);
        setupRecyclerView();
        startPresenterScanning();
    }

    private void showLocationAlert(Context context) {
        AlertDialogHelper.showSingleActionAlert(context, DrawableIds.locationAlertIcon,
                ResourceIds3.locationAlertTitle, ResourceIds3.locationAlertMessage);
    }

    /**
     * Returns false at the first permission not granted and true otherwise. It also returns true
     * when context or permissions is null or when the array is empty.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                // From Android 12 on, the Bluetooth scan/connect permissions are required as well
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    private void setupRecyclerView() {
        // Tells the RecyclerView that adapter changes don't alter its own size, so it can skip
        // re-measuring.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // Orientation 1 is vertical, matching the default vertical LinearLayoutManager.
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), 1));
        adapter = new BeaconUserAdapter();
        recyclerView.setAdapter(adapter);
    }

    public static void startAlarm(Context context, long alarmTimer, long scanningTimer) {

        Intent intent = new Intent(context, BeaconAlarmReceiver.class);
        // Both timers travel to BeaconAlarmReceiver as long extras under these keys.
        intent.putExtra("alarmTimer", alarmTimer);
        intent.putExtra("scanningTimer", scanningTimer);

        PendingIntent pendingIntent;
        pendingIntent = PendingIntent.getBroadcast(context, 1234, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // Fires once at wall-clock now plus alarmTimer, even while the device idles. For
            // example, an alarmTimer of 60000 triggers about a minute later. Setting an alarm for
            // an equal PendingIntent replaces the earlier one.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + alarmTimer, pendingIntent);
        } else {
            NotificationHelper.getInstance().showSimpleNotification(context, "Acme", "Alarm service not available");
        }
    }

    @Override
    public Context getViewContext() {
        return getContext();
    }

    @Override
    public void hideProgress() {
        // Also reveals the empty text, so a caller that shows the list must hide it afterward, as
        // populateList does.
        emptyText.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Full teardown for the host's destroy. Beyond what detaching does, it posts an empty beacon
     * user list with flag false and fires the NearbyActivityDestroyed event. If the view was
     * already detached, presenter is null and the post is skipped, but the event and the alarm
     * cancel still run.
     */
    public void onDestroy() {
        if (presenter != null) {
            presenter.stopScanning(getContext());
            presenter.removeListeners(getContext());
            presenter.destroy();
            presenter = null;
            BeaconUserListFbHelper.postBeaconUserRequest(new ArrayList<>(), getContext(), false);
        }
        // Event failures are only printed, so the alarm below is still cancelled.
        try {
            EventNotifier.getInstance(getContext()).notifyEvent("NearbyActivityDestroyed", getContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopAlarm(getContext());

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Same presenter teardown as onDestroy. Nulling the field makes a later onDestroy skip it
        // instead of stopping twice.
        if (presenter != null) {
            presenter.stopScanning(getContext());
            presenter.removeListeners(getContext());
            presenter.destroy();
            presenter = null;
        }
        stopAlarm(getContext());
    }

    @Override
    public void populateList(HashSet<BeaconLive> beaconLiveArrayList) {
        // hideProgress makes the empty text visible, so hideEmptyText must follow it to leave only
        // the list showing.
        hideProgress();
        hideEmptyText();
        recyclerView.setVisibility(VISIBLE);
        LogHelper.logDebug("ScannedBeacons", "" + beaconLiveArrayList);
        // setBeaconLiveHashSet does not notify, so the existing adapter needs
        // notifyDataSetChanged. The else branch attaches a fresh adapter, and setting it triggers
        // a full bind by itself.
        if (adapter != null) {
            adapter.setBeaconLiveHashSet(beaconLiveArrayList);
            adapter.notifyDataSetChanged();
        } else {
            adapter = new BeaconUserAdapter();
            adapter.setBeaconLiveHashSet(beaconLiveArrayList);
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void requestPermission() {
        // Precondition: the view's context must be an Activity itself, or this cast throws
        // ClassCastException.
        Activity activity = (Activity) getContext();
        requestPermissions(locationPermissions, activity);
    }

    @Override
    public void showNoBeaconsFoundMessage() {
        LogHelper.logDebug("BeaconUserListView", "showNoBeaconsFoundMessage()");
        progressBar.setVisibility(GONE);
        recyclerView.setVisibility(GONE);
        emptyText.setVisibility(VISIBLE);
        emptyText.setText(ResourceIds3.noBeaconsFound);
    }

    @Override
    public void showNoBluetoothAlert() {
        showBluetoothAlert(getContext());
    }

    @Override
    public void showNoBluetoothAndLocationAlert() {
        showBluetoothAndLocationAlert(getContext());
    }

    @Override
    public void showNoLocationAlert() {
        showLocationAlert(getContext());
    }

    @Override
    public void showProgress() {
        emptyText.setVisibility(GONE);
        progressBar.setVisibility(VISIBLE);
    }

    @Override
    public void startAlarmWithConfigTimer(long alarmTimer, long scanningTimer) {
        startAlarm(getContext(), alarmTimer, scanningTimer);
    }

}
