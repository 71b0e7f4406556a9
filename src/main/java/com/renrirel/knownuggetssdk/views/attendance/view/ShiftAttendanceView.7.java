package com.renrirel.knownuggetssdk.views.attendance.view;

import bolts.Continuation;
import bolts.Task;

import alarm.AlarmScheduler;
import attendance.AttendanceRepository;
import bus.MessageBus;
import helpers.ViewHelper;
import location.LocationStatus;
import picker.ItemPickerDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.internal.LinkedTreeMap;
import com.renrirel.knownuggetssdk.bus.events.ShiftSuccessEvent;
import com.renrirel.knownuggetssdk.customViews.ListenerEditText;
import com.renrirel.knownuggetssdk.dialogHelper.PermissionDialogHelper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent;
import com.renrirel.knownuggetssdk.modelClasses.Project;
import com.renrirel.knownuggetssdk.modelClasses.ServiceCode;
import com.renrirel.knownuggetssdk.modelClasses.ServiceOrders;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.shiftSchedule.ShiftListItem;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.views.attendance.ShiftCameraCallback;
import com.renrirel.knownuggetssdk.views.beaconUserList.model.BeaconApiHelper;
import com.renrirel.knownuggetssdk.views.beaconUserList.model.KBeacon;
import com.newrelic.agent.android.instrumentation.Instrumented;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Instrumented
public class ShiftAttendanceView extends LinearLayout implements View.OnClickListener, BeaconApiHelper.BeaconApiListener, AttendanceViewContract, ShiftCameraCallback {

    private ServiceOrders selectedServiceOrder;
    private ServiceCode selectedServiceCode;
    private AlertDialog alertDialog;
    private User selectedUser;
    private User currentUser;
    private TextView messageText;
    private TextView projectDetailText;
    private LinearLayout infoLayout;
    private LinearLayout extraLayout;
    private String checkInTimeString;
    private LinearLayout notesLayout;
    private EditText notesInput;
    private ListenerEditText specialFieldInput;
    private ImageView clearNotesIcon;
    private ImageView clearSpecialFieldIcon;
    private Button checkInButton;
    private BroadcastReceiver bluetoothReceiver;
    private Project selectedProject;
    private Button checkOutButton;
    private LinearLayout projectLayout;
    private AttendanceViewPermCallbacks permCallbacks;
    private Button cancelButton;
    private LinearLayout orderNumberLayout;
    private ViewHelper viewHelper;
    private TextView projectText;
    private LinearLayout serviceCodeLayout;
    private String eventKey;
    private TextView checkedInText;
    private LinearLayout turboLayout;
    private String cacheKey;
    private String shiftKey;
    private TextView statusText;
    private Handler timeoutHandler;
    private TextView projectNameText;
    private Runnable timeoutRunnable;
    private TextView shiftTimeText;
    private LinearLayout checkInLayout;
    private String checkOutMessage;
    private CheckInTimeOutHandler checkInTimeOutHandler;
    private ProjectsTimeOutHandler projectsTimeOutHandler;
    private LinearLayout selectProjectLayout;
    private LinearLayout extraFieldsLayout;
    private ShiftListItem shiftListItem;
    private boolean serviceOrderMode;
    private String selectedProjectName;
    private TextView orderDetailsTitle;
    private TextView orderNumberText;
    private TextView serviceCodeText;
    private TextView turboText;
    private RelativeLayout checkedInLayout;
    private RelativeLayout locationLayout;
    private RelativeLayout beaconLayout;
    private long checkInTime = 0L;
    private boolean messagesEnabled = false;
    private boolean permissionRequested = false;
    private boolean locationRequested = false;
    private List beaconList = new ArrayList<>();
    private boolean projectSelected = false;
    private boolean checkedIn = false;
    private boolean bluetoothRequired = false;
    private boolean beaconRequired = false;
    private KBeacon selectedBeacon = null;
    private boolean attendanceRecorded = false;
    private long lastScanTime = 0L;
    private boolean scanning = false;
    private String chargerCode = "";
    private boolean gpsRequired = false;
    private boolean geofenceEnabled = false;
    private boolean beaconEnabled = false;
    private boolean suppressLocationDialog = false;
    private boolean safeEntryEnabled = false;
    private String selectedProjectTitle = "";
    private boolean projectsLoaded = false;
    private boolean shiftsLoaded = false;

    /**
     * The pending timeout runnable is removed first so it cannot fire after the wait is over. The
     * dialog is dismissed even when no handler or runnable exists.
     */
    private void cancelTimeout() {
        Handler timeoutHandler = this.timeoutHandler;
        if (timeoutHandler != null) {
            Runnable timeoutRunnable = this.timeoutRunnable;
            if (timeoutRunnable != null) {
                timeoutHandler.removeCallbacks(timeoutRunnable);
            }
        }
        dismissAlertDialog();
    }

    /**
     * Static accessors like this one give the anonymous callbacks in this class access to private
     * members.
     */
    static RelativeLayout getLocationLayout(ShiftAttendanceView view) {
        return view.locationLayout;
    }

    static void showPickerDialog(ShiftAttendanceView view, ArrayList list, String type) {
        view.openPickerDialog(list, type);
    }

    static void runCheckOutPolicy(ShiftAttendanceView view) {
        view.applyCheckOutPolicy();
    }

    private void completeAttendance(String message, boolean checkIn, String safeEntryValue) {
        // The success event is posted before the local UI changes, so listeners receive it even if
        // a later step throws.
        ShiftSuccessEvent event = new ShiftSuccessEvent();
        event.setShiftListItem(shiftListItem);
        MessageBus.getDefault().post(event);
        clearNotes();
        clearSpecialField();
        // The scanner is started with the safe-entry value before the dialogs, which are delayed
        // below to follow it.
        if (safeEntryEnabled) {
            startSafeEntryScanner(safeEntryValue);
        }
        // checkedIn still holds the state from before this event, so true here means the event
        // just completed was a check-out. The screen then returns to project selection.
        if (checkedIn) {
            // Was checked in, so this completes a check-out
            showAttendanceSuccessDialog(getContext().getString(ResourceIds3.checked_out_title), message, checkInTimeString, getContext().getString(ResourceIds3.checked_out_message));
            selectedUser = null;
            selectedProjectName = null;
            shiftTimeText.setText(ResourceIds3.default_shift_time);
            projectNameText.setText(ResourceIds3.select_project);
            checkedInLayout.setVisibility(8);
            this.checkInButton.setVisibility(8);
            checkOutButton.setVisibility(8);
            beaconLayout.setVisibility(8);
            projectNameText.setText(ResourceIds3.select_project);
            projectSelected = false;
            selectProjectLayout.setVisibility(0);
            statusText.setVisibility(8);
            hideMapView();
        } else {
            // Visibility codes: 0 is VISIBLE, 4 is INVISIBLE (keeps its space) and 8 is GONE
            // (frees its space). INVISIBLE keeps the check-in area's layout height while the
            // checked-in layout is shown.
            checkInLayout.setVisibility(4);
            if (serviceOrderMode) {
                orderNumberLayout.setVisibility(4);
                serviceCodeLayout.setVisibility(4);
                turboLayout.setVisibility(4);
                orderNumberText.setVisibility(0);
                serviceCodeText.setVisibility(0);
                this.orderDetailsTitle.setVisibility(0);
                // In service-order mode both selectedServiceOrder and selectedServiceCode must be
                // set before a check-in completes, or these calls throw NullPointerException.
                orderNumberText.setText(selectedServiceOrder.getKey());
                serviceCodeText.setText(selectedServiceCode.getServiceCode());
                turboText.setText(chargerCode);
            }
            checkedInText.setVisibility(0);
            checkedInText.setText(message);
            checkedInLayout.setVisibility(0);
            this.checkInButton.setEnabled(true);
            this.checkInButton.setVisibility(8);
            checkOutButton.setVisibility(0);
        }
        // Scanned beacons are cleared after both check-in and check-out, so the next attempt
        // starts a fresh scan.
        clearBeacons();
        if (safeEntryEnabled) {
            // The success dialog is shown two seconds later so the safe-entry scanner started
            // above gets to run first. When checking in, the status dialog appears only if the
            // view is still marked checked in; otherwise the check-status dialog is shown with the
            // label "checked in".
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (checkIn) {
                        ShiftAttendanceView view = ShiftAttendanceView.this;
                        if (!ShiftAttendanceView.isCheckedIn(view)) {
                            ShiftAttendanceView.showCheckStatusDialog(view, view.getContext(), "checked in");
                            return;
                        }
                        ShiftAttendanceView.showStatusDialog(view, view.getContext(), true);
                        return;
                    }
                    ShiftAttendanceView view = ShiftAttendanceView.this;
                    ShiftAttendanceView.showStatusDialog(view, view.getContext(), true);
                }
            }, 2000L);
        } else if (checkIn) {
            // A check-in without attendanceRecorded shows the tutorial dialog rather than the
            // normal check-in dialog.
            if (!attendanceRecorded) {
                showTutorialDialog(getContext(), "checked in");
            } else {
                showCheckInDialog(getContext(), true);
            }
        } else {
            showCheckInDialog(getContext(), true);
        }
        // Runs on every path, after the follow-up dialogs have been posted or shown.
        dismissCheckInDialog();
    }

    private void showMessageDialog(String message) {
        try {
            if (!getActivity().isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                View view = LayoutInflater.from(getContext()).inflate(ResourceIds2.dialog_message, null);
                ((TextView) view.findViewById(ResourceIds.tv_message)).setText(message);
                View okView = (TextView) view.findViewById(ResourceIds.tv_ok);
                builder.setView(view);
                AlertDialog dialog = builder.create();
                // If the dialog or its window is null, nothing is shown and no error is raised.
                if (dialog != null && dialog.getWindow() != null) {
                    // A transparent background lets the inflated layout draw its own shape.
                    // requestFeature(1) is FEATURE_NO_TITLE, which must be requested before
                    // show(), because the window rejects feature requests once content is set.
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                    dialog.getWindow().requestFeature(1);
                    okView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clicked) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        } catch (Exception e) {}
    }

    static KBeacon getSelectedBeacon(ShiftAttendanceView view) {
        return view.selectedBeacon;
    }

    static User getCurrentUser(ShiftAttendanceView view) {
        return view.currentUser;
    }

    static void applyProjectData(ShiftAttendanceView view, HashMap map, String locationId) {
        view.parseProject(map, locationId);
    }

    /**
     * Resets the whole view after a shift ends. The loading dialog is closed before the summary
     * dialog opens. Every field tied to the project and user is cleared so the next check-in
     * starts from project selection.
     */
    private void finishShift() {
        dismissLoadingDialog();
        showAttendanceSuccessDialog(getContext().getString(ResourceIds3.shift_ended_title), checkOutMessage, checkInTimeString, "");
        clearNotes();
        clearSpecialField();
        locationLayout.setVisibility(8);
        projectText.setText("");
        checkInLayout.setVisibility(0);
        checkedInText.setVisibility(4);
        checkOutButton.setEnabled(true);
        // onCleared and resetTimer run before the layouts are hidden, so any timer is stopped
        // before the screen switches back.
        onCleared();
        resetTimer();
        selectedUser = null;
        checkedInLayout.setVisibility(8);
        beaconLayout.setVisibility(8);
        shiftTimeText.setText(ResourceIds3.default_shift_time);
        checkInButton.setVisibility(8);
        checkOutButton.setVisibility(8);
        selectProjectLayout.setVisibility(0);
        statusText.setVisibility(8);
        notesLayout.setVisibility(8);
        extraFieldsLayout.setVisibility(8);
        hideMapView();
        projectNameText.setText(ResourceIds3.select_project);
        selectedProjectName = null;
        projectSelected = false;
        clearBeacons();
    }

    private void showPermissionDialog(String message, boolean locationPermission, boolean cancelable) {
        // Location-permission prompts are skipped while suppressLocationDialog is set. Other
        // permission prompts always show unless the activity is finishing.
        if ((!suppressLocationDialog || !locationPermission) && !getActivity().isFinishing()) {
            new PermissionDialogHelper.Builder(getContext()).setCancelable(cancelable).setLocationPermission(locationPermission).build().showPermissionAlertDialog(getContext(), message);
        }
    }

    private void showBluetoothDialog(boolean enableRequest) {
        try {
            if (!getActivity().isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                View view = LayoutInflater.from(getContext()).inflate(ResourceIds2.dialog_bluetooth, null);
                TextView messageView = (TextView) view.findViewById(ResourceIds.tv_message);
                if (enableRequest) {
                    messageView.setText(getContext().getString(ResourceIds3.enable_bluetooth_message));
                } else {
                    messageView.setText(getContext().getString(ResourceIds3.bluetooth_off_message));
                }
                TextView cancelView = (TextView) view.findViewById(ResourceIds.tv_cancel);
                View turnOnView = (TextView) view.findViewById(ResourceIds.tv_turn_on);
                builder.setView(view);
                AlertDialog dialog = builder.create();
                if (dialog != null && dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                    dialog.getWindow().requestFeature(1);
                    turnOnView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clicked) {
                            dialog.dismiss();
                            ShiftAttendanceView attendanceView = ShiftAttendanceView.this;
                            // With no Bluetooth adapter, the turn-on button only dismisses the
                            // dialog.
                            if (ShiftAttendanceView.getBluetoothAdapter(attendanceView) != null) {
                                int sdkInt = Build.VERSION.SDK_INT;
                                // From API 31, Bluetooth needs a runtime permission. Without it
                                // the permission prompt is shown instead of turning Bluetooth on.
                                if (sdkInt >= 31 && !PermissionDialogHelper.checkBluetoothPermission(attendanceView.getContext())) {
                                    new PermissionDialogHelper.Builder(ShiftAttendanceView.this.getContext()).setBluetoothPermission(true).build()
                                            .showPermissionAlertDialog(ShiftAttendanceView.this.getContext(),
                                            ShiftAttendanceView.this.getContext().getString(ResourceIds3.bluetooth_permission_message));
                                    return;
                                }
                                // Newer Android versions no longer allow apps to turn Bluetooth on directly
                                if (sdkInt >= 33) {
                                    ShiftAttendanceView.this.getContext()
                                            .startActivity(new Intent().setAction("android.settings.BLUETOOTH_SETTINGS"));
                                    return;
                                }
                                // Below API 33, the app turns the adapter on directly.
                                ShiftAttendanceView.getBluetoothAdapter(ShiftAttendanceView.this).enable();
                            }
                        }
                    });
                    dialog.show();
                }
            }
        } catch (Exception e) {}
    }

    static EditText getNotesInput(ShiftAttendanceView view) {
        return view.notesInput;
    }

    static boolean isGeofenceEnabled(ShiftAttendanceView view) {
        return view.geofenceEnabled;
    }

    static void handleVerificationResult(ShiftAttendanceView view, HashMap map, byte[] bs, boolean checkIn) {
        view.onVerificationResult(map, bs, checkIn);
    }

    /**
     * Clears only the project display and status texts, plus the timer. The check-in and check-out
     * buttons keep their current state.
     */
    private void resetProjectSelection() {
        projectText.setText("");
        projectDetailText.setText("");
        projectNameText.setText(ResourceIds3.select_project);
        resetStatusTexts();
        selectedProjectName = null;
        resetTimer();
    }

    private void openPickerDialog(ArrayList list, String type) {
        try {
            // A null list or a finishing activity shows nothing.
            if (list != null && !getActivity().isFinishing()) {
                ItemPickerDialog pickerDialog = new ItemPickerDialog();
                pickerDialog.setClearSelectionEnabled(true);
                pickerDialog.setItems(list);
                pickerDialog.setOnItemSelectedListener(new ItemPickerDialog.OnItemSelectedListener() {
                    @Override
                    public void onClearSelectionClicked() {
                        // Clearing the selection resets the status for this same picker type.
                        ShiftAttendanceView.updateStatus(ShiftAttendanceView.this, type);
                    }

                    @Override
                    public void onItemSelected(Object o) {
                        // Selections cascade. Picking a different order number clears the service
                        // code, and picking a different service code clears the turbo value.
                        // Re-picking the same value keeps what was selected downstream. Nothing is
                        // cleared when there was no earlier selection.
                        if (type.equalsIgnoreCase("orderNumber")) {
                            ServiceOrders orders = ShiftAttendanceView.getServiceOrders3(ShiftAttendanceView.this);
                            if (orders != null && !orders.getKey().equals(((ServiceOrders) o).getKey())) {
                                ShiftAttendanceView.updateStatus(ShiftAttendanceView.this, "svc");
                            }
                            ShiftAttendanceView view = ShiftAttendanceView.this;
                            ServiceOrders selectedOrders = (ServiceOrders) o;
                            ShiftAttendanceView.setServiceOrder(view, selectedOrders);
                            ShiftAttendanceView.getCheckInTimeText(view).setText(selectedOrders.getKey());
                            return;
                        }
                        if (type.equalsIgnoreCase("svc")) {
                            ServiceCode code = ShiftAttendanceView.getServiceCode3(ShiftAttendanceView.this);
                            if (code != null && !code.getServiceCode().equals(((ServiceCode) o).getServiceCode())) {
                                ShiftAttendanceView.updateStatus(ShiftAttendanceView.this, "turbo");
                            }
                            ShiftAttendanceView view = ShiftAttendanceView.this;
                            ServiceCode selectedCode = (ServiceCode) o;
                            ShiftAttendanceView.setServiceCode(view, selectedCode);
                            ShiftAttendanceView.getServiceCodeText(view).setText(selectedCode.getServiceCode());
                            ShiftAttendanceView attendanceView = ShiftAttendanceView.this;
                            // While checking out with a known user, choosing a service code looks
                            // up the attendance cache right away. The key is the service code
                            // followed directly by the order key, with no separator, so "S1" and
                            // "O7" give "S1O7".
                            if (ShiftAttendanceView.isCheckingOut(attendanceView) && ShiftAttendanceView.getCurrentUser(attendanceView) != null) {
                                ShiftAttendanceView.queryAttendanceCacheFor(attendanceView,
                                        ShiftAttendanceView.getServiceCode3(ShiftAttendanceView.this).getServiceCode()
                                        + ShiftAttendanceView.getServiceOrders3(ShiftAttendanceView.this).getKey(),
                                        ShiftAttendanceView.getCurrentUser(ShiftAttendanceView.this));
                                return;
                            }
                        } else if (type.equalsIgnoreCase("turbo")) {
                            ShiftAttendanceView view = ShiftAttendanceView.this;
                            ShiftAttendanceView.setChargerCode(view, (String) o);
                            ShiftAttendanceView.getTurboText(view).setText(o.toString());
                        }
                    }
                });
                // getContext() must be an AppCompatActivity. Any other context throws
                // ClassCastException, which the catch below absorbs, so no picker is shown.
                pickerDialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), "ProjectsListDialog");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupInputListeners() {
        notesInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {}

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // The clear icon is shown only while the notes field has text.
                if (sequence.toString().isEmpty()) {
                    ShiftAttendanceView.getClearNotesIcon(ShiftAttendanceView.this).setVisibility(8);
                    return;
                }
                ShiftAttendanceView.getClearNotesIcon(ShiftAttendanceView.this).setVisibility(0);
            }
        });
        specialFieldInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {}

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // The same rule applies to the special field's clear icon.
                if (sequence.toString().isEmpty()) {
                    ShiftAttendanceView.getClearSpecialFieldIcon(ShiftAttendanceView.this).setVisibility(8);
                    return;
                }
                ShiftAttendanceView.getClearSpecialFieldIcon(ShiftAttendanceView.this).setVisibility(0);
            }
        });
        specialFieldInput.setKeyImeChangeListener(new ListenerEditText.KeyImeChangeListener() {
            @Override
            public void onKeyIme(int keyCode, KeyEvent event) {
                // Back key pressed while the keyboard is open
                if (event.getAction() == 0 && keyCode == 4) {
                    ShiftAttendanceView view = ShiftAttendanceView.this;
                    if (!ShiftAttendanceView.isCheckOutPending(view) && ShiftAttendanceView.isCheckingOut(view)
                            && ShiftAttendanceView.getCurrentUser(view) != null) {
                        ShiftAttendanceView.queryAttendanceCacheFor(view,
                                ShiftAttendanceView.getProjectLabel(ShiftAttendanceView.this)
                                + ShiftAttendanceView.getOrderKey(ShiftAttendanceView.this),
                                ShiftAttendanceView.getCurrentUser(ShiftAttendanceView.this));
                    }
                }
            }
        });
        specialFieldInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // IME "done" action
                if (actionId == 6) {
                    // The selected user is cleared before the cache lookup, so a user chosen
                    // earlier does not carry over.
                    ShiftAttendanceView.clearSelectedUser(ShiftAttendanceView.this);
                    ShiftAttendanceView attendanceView = ShiftAttendanceView.this;
                    if (!ShiftAttendanceView.isCheckOutPending(attendanceView) && ShiftAttendanceView.isCheckingOut(attendanceView)
                            && ShiftAttendanceView.getCurrentUser(attendanceView) != null) {
                        ShiftAttendanceView.queryAttendanceCacheFor(attendanceView,
                                ShiftAttendanceView.getProjectLabel(ShiftAttendanceView.this)
                                + ShiftAttendanceView.getOrderKey(ShiftAttendanceView.this),
                                ShiftAttendanceView.getCurrentUser(ShiftAttendanceView.this));
                    }
                    // Returning true consumes the done action, so the IME does not also apply its
                    // default handling. Other actions return false and pass through.
                    return true;
                }
                return false;
            }
        });
    }

    static ListenerEditText getSpecialFieldInput(ShiftAttendanceView view) {
        return view.specialFieldInput;
    }

    static RelativeLayout getBeaconLayout(ShiftAttendanceView view) {
        return view.beaconLayout;
    }

    static void onShiftSuccess(ShiftAttendanceView view, boolean checkedIn, String message) {
        view.handleShiftSuccess(checkedIn, message);
    }

    /**
     * When checked in, the default project name becomes the selection. Otherwise the selection is
     * cleared and the prompt text is shown.
     */
    private void updateDefaultProject() {
        if (checkedIn) {
            selectedProjectName = getContext().getString(ResourceIds3.default_project);
            projectNameText.setText(getContext().getString(ResourceIds3.default_project));
            return;
        }
        projectNameText.setText(ResourceIds3.select_project);
        selectedProjectName = null;
    }

    private void parseProject(HashMap map, String locationId) {
        // Project fields are updated only when the map carries a "gps" entry. A map without one
        // leaves selectedProject untouched.
        if (map.get("gps") != null) {
            // Gson yields LinkedTreeMap; convert it to a HashMap
            if (map.get("gps") instanceof LinkedTreeMap) {
                // Gson parses nested JSON objects as LinkedTreeMap, but setGps below casts to
                // HashMap. The entries are copied so that cast succeeds.
                LinkedTreeMap gpsTreeMap = (LinkedTreeMap) map.get("gps");
                HashMap gpsMap = new HashMap<>();
                for (Map.Entry entry : (Set<Map.Entry>) gpsTreeMap.entrySet()) {
                    gpsMap.put((String) entry.getKey(), entry.getValue());
                }
                map.put("gps", gpsMap);
            }
            // An existing selectedProject is updated in place, so fields missing from this map
            // keep their earlier values.
            if (selectedProject == null) {
                selectedProject = new Project();
            }
            selectedProject.setActive(true);
            if (map.get("name") != null) {
                selectedProjectTitle = (String) map.get("name");
            }
            // locationId from the argument and "locationId" from the map go to two different
            // setters: setLocationId and setLocId.
            selectedProject.setLocationId(locationId);
            if (map.get("locationId") != null && map.get("locationId") instanceof String) {
                selectedProject.setLocId((String) map.get("locationId"));
            }
            if (map.get("hasGeoFence") != null && map.get("hasGeoFence") instanceof Boolean) {
                selectedProject.setHasGeoFence((Boolean) map.get("hasGeoFence"));
            }
            if (map.get("name") != null && map.get("name") instanceof String) {
                selectedProject.setName((String) map.get("name"));
            }
            if (map.get("hasGeoFence") != null && map.get("hasGeoFence") instanceof Boolean) {
                selectedProject.setHasGeoFence((Boolean) map.get("hasGeoFence"));
            }
            if (map.get("distance") != null && map.get("distance") instanceof Double) {
                selectedProject.setDistanceInMeters((Double) map.get("distance"));
            }
            if (map.get("distanceBtwCurrentAndGeoLoc") != null
                    && map.get("distanceBtwCurrentAndGeoLoc") instanceof Double) {
                selectedProject.setDistanceBtwCurrentAndGeoLoc((Double) map.get("distanceBtwCurrentAndGeoLoc"));
            }
            selectedProject.setGps((HashMap) map.get("gps"));
        }
    }

    private void checkAutoAttendance() {
        if (!LocationStatus.isLocationEnabled(getContext())) {
            // Location is off. If the last stored event is an auto-attendance check-in that was
            // not followed by a "checkOut", that event is checked out automatically and a status
            // message names its project. A null result or a manual event leaves things as they
            // are.
            AttendanceRepository.getLastAttendanceEvent(getContext()).continueWith(new Continuation() {
                @Override
                public Object then(Task task) {
                    if (task.getResult() != null && !((AttendanceEvent) task.getResult()).getEvent().equals("checkOut")
                            && ((AttendanceEvent) task.getResult()).isAutoAttendance()) {
                        AttendanceRepository.autoCheckOut(ShiftAttendanceView.this.getContext(), ((AttendanceEvent) task.getResult()).getKey(),
                                ((AttendanceEvent) task.getResult()).getProject());
                        ShiftAttendanceView view = ShiftAttendanceView.this;
                        ShiftAttendanceView.displayStatusMessage(view, view.getContext(), ((AttendanceEvent) task.getResult()).getProject());
                    }
                    return null;
                }
            });
            return;
        }
        // Check again in 10 seconds
        Date date = new Date(System.currentTimeMillis() + 10000L);
        // Location is on, so nothing is auto-checked-out now. An alarm is set to fire in 10
        // seconds, e.g. now + 10000 ms, with the network-provider-enabled action.
        AlarmScheduler.schedule(getContext(), 1, date, "com.renrirel.knownuggetssdk.intent.NETWORK_PROVIDER_ENABLED", 0);
    }

    static ImageView getClearNotesIcon(ShiftAttendanceView view) {
        return view.clearNotesIcon;
    }

    static List getBeaconList(ShiftAttendanceView view) {
        return view.beaconList;
    }

    static void beginCheckIn(ShiftAttendanceView view, byte[] bs) {
        view.startCheckIn(bs);
    }

    private void reinitialize() {
        // Rebuilds the view through the same path used at first setup.
        initializeView();
    }

    private void onVerificationResult(HashMap map, byte[] bs, boolean checkIn) {
        if (map != null) {
            // Only a Boolean true counts as success. A missing or non-Boolean "status" counts as
            // failure.
            boolean status = map.containsKey("status") && map.get("status") instanceof Boolean
                    ? ((Boolean) map.get("status")).booleanValue() : false;
            if (map.containsKey("message") && map.get("message") instanceof String) {
                String message = (String) map.get("message");
            }
            if (map.containsKey("userId") && map.get("userId") instanceof String) {
                String userId = (String) map.get("userId");
            }
            // "code" is read only when it is a Long, otherwise it defaults to 0. It is passed to
            // the error dialog.
            long code = map.containsKey("code") && map.get("code") instanceof Long ? ((Long) map.get("code")).longValue()
                    : 0L;
            if (status) {
                if (checkIn) {
                    callCheckIn(bs);
                    return;
                }
                callCheckOut(bs);
                return;
            }
            // A null map produces no call and no dialog.
            showCheckInErrorDialog(bs, checkIn, code);
        }
    }

    private void showMessage(String message) {
        // When checked in, messages appear only after a project is selected. messagesEnabled must
        // be set in every case.
        if ((!checkedIn || projectSelected) && messagesEnabled) {
            messageText.setVisibility(0);
            messageText.setText(message);
        }
    }

    static ImageView getClearSpecialFieldIcon(ShiftAttendanceView view) {
        return view.clearSpecialFieldIcon;
    }

    static boolean isBeaconEnabled(ShiftAttendanceView view) {
        return view.beaconEnabled;
    }
}
