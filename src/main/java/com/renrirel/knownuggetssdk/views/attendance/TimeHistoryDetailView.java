/*
 * Shows the full detail of one attendance event taken from the hosting activity's intent extras.
 * init reads the serialized event, the hide-address flag and the special-field label from the
 * bundle. It then inflates the detail layout into this scroll view, binds the child views and
 * fills them through setDetails, which calls one helper per section: status, time and date,
 * project, beacon, notes, address, turbo charger and mask. The map button goes through onClick to
 * openMap, which reads coordinates from the event's location map and sends them to a maps app as a
 * view intent. The view must be created with an Activity context, because init casts its context
 * to read the intent.
 */
package com.renrirel.knownuggetssdk.views.attendance;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;

import java.util.HashMap;

public class TimeHistoryDetailView extends ScrollView implements View.OnClickListener {

    private TextView statusText, timeText, projectText;
    private TextView specialFieldText, dateText, turboChargerText,beaconText;
    private TextView notesText, addressText, maskText;
    private ImageView mapButton, statusIcon, beaconIcon;
    /**
     * Event from the "event" extra; stays null when the intent has no extras, and then nothing is
     * inflated or bound.
     */
    private AttendanceEvent attendanceEvent;
    private CardView notesCard, addressCard;
    /**
     * When true, the address card stays hidden even if the event has an address; a missing extra
     * reads as false.
     */
    private boolean hideAddress;
    /**
     * Prefix shown before the special field value; null when the "specialField" extra is absent.
     */
    private String specialFieldLabel;

    public TimeHistoryDetailView(@NonNull Context context) {
        super(context);
        init(context, null);
    }

    public TimeHistoryDetailView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TimeHistoryDetailView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void openMap() {
        try {
            // Only a location stored as a HashMap can be opened; any other location type makes the
            // tap do nothing.
            if (attendanceEvent != null && attendanceEvent.getLocation() instanceof HashMap) {
                HashMap<String, Object> hashMap = (HashMap<String, Object>) attendanceEvent.getLocation();
                // Both values are unboxed from the map, so a missing key or a non-double value
                // throws, and the catch below swallows it without any message to the user.
                double lat = (double) hashMap.get("latitude");
                double lng = (double) hashMap.get("longitude");

                // A missing "inaccurate" key counts as accurate.
                boolean isInaccurate = hashMap.containsKey("inaccurate") && (boolean) hashMap.get("inaccurate");
                String time = DateTimeUtils.formatDateAmPmUpper(attendanceEvent.getCreatedAt(), "hh:mm aa");

                // Only exactly 0,0 on both axes is treated as having no location; for example lat
                // 0.0, lng 12.5 still opens the map.
                if (lat != 0.0 || lng != 0.0) {

                    launchMapIntent(lat, lng, attendanceEvent.getEvent(), attendanceEvent.getProject(), time, isInaccurate, getContext());

                } else {
                    showToast(R.string.location_not_found);
                }
            }
        } catch (Exception e) { /* Nothing to do here*/ }
    }

    /**
     * "checkIn" and "Check In" are labelled as a check-in here, matching applyStatus;
     * any other type shows as "Checked out".
     */
    private void launchMapIntent(double lat, double lng, String type, String project, String time, boolean isInaccurate, Context context) {
        String checked = "Checked out";

        if (type.equals("checkIn") || type.equals("Check In"))
            checked = "Checked in";

        Uri mapsIntentUri;

        // The query text becomes the pin label; for example lat 12.9, lng 77.6, a check-in,
        // project "Site A" and time T give geo:12.9,77.6?q=12.9,77.6 (Checked in at Site A at T).
        if (isInaccurate)
            mapsIntentUri = Uri.parse("geo:" + lat + "," + lng +
                    "?q=" + lat + "," + lng + " (" + checked + " (approximate) at " + project + " at " + time + ")");
        else
            mapsIntentUri = Uri.parse("geo:" + lat + "," + lng +
                    "?q=" + lat + "," + lng + " (" + checked + " at " + project + " at " + time + ")");

        Intent intent = new Intent(Intent.ACTION_VIEW, mapsIntentUri);
        // Because the package is fixed, resolveActivity returns null unless that maps app is
        // installed, and then a toast is shown instead of a chooser.
        intent.setPackage("com.google.android.apps.maps");

        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            showToast(R.string.unable_to_find_location);
        }
    }

    private void showToast(int msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    private void init(@NonNull Context context, @Nullable AttributeSet attrs) {
        // This cast needs an Activity context; any other context type throws ClassCastException
        // during construction.
        Intent intent = ((Activity) getContext()).getIntent();
        Bundle bundle = intent.getExtras();

        // Without extras the view stays empty: no layout is inflated and every view field stays
        // null.
        if (bundle == null)
            return;

        attendanceEvent = (AttendanceEvent) bundle.getSerializable("event");
        hideAddress = bundle.getBoolean("hideAttendanceAddress");
        specialFieldLabel = bundle.getString("specialField");

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        if (layoutInflater != null) {
            // With attachToRoot set to true, the returned view is this scroll view, and the
            // inflated layout becomes its child.
            final View v = layoutInflater.inflate(R.layout.layout_attendance_details, this, true);
            if (v != null) {
                setBackgroundColor(Color.parseColor("#FFFFFF"));
                bindViews(v);
                // bindViews must run first, because every setter called by setDetails writes to
                // the views it binds.
                setDetails(attendanceEvent);
            }
        }
    }

    private void applyStatus(Context context, AttendanceEvent event) {
        // Only the exact strings "checkIn" and "Check In" count as a check-in; any other value,
        // for example "checkin", gets the check-out text, colour and icon.
        if (event.getEvent().equals("checkIn") || event.getEvent().equals("Check In")) {
            statusText.setText(context.getString(R.string.check_in_caps));
            statusText.setTextColor(ContextCompat.getColor(context, R.color.check_in_color));
            statusIcon.setImageResource(R.drawable.ic_check_in);
        } else {
            statusText.setText(context.getString(R.string.check_out_caps));
            statusText.setTextColor(ContextCompat.getColor(context, R.color.check_out_color));
            statusIcon.setImageResource(R.drawable.ic_check_out);
        }

        if (event.getSpecialField() != null && !event.getSpecialField().isEmpty()) {
            specialFieldText.setVisibility(VISIBLE);

            // With a label, the value is prefixed as "label : value" only when the turbo charger
            // text is empty; for example label "Job" and value "42" give "Job : 42". When a turbo
            // charger is present, the bare value is shown.
            if (specialFieldLabel != null && !specialFieldLabel.isEmpty()) {
                if (event.getTurboCharger().isEmpty()) {
                    specialFieldText.setText(String.format("%s : %s", specialFieldLabel, event.getSpecialField()));
                } else {
                    specialFieldText.setText(event.getSpecialField());
                }
            } else {
                specialFieldText.setText(event.getSpecialField());
            }

        } else {
            specialFieldText.setVisibility(GONE);
        }
    }

    private void bindViews(View v) {

        statusText = v.findViewById(R.id.time_history_item_event);
        timeText = v.findViewById(R.id.attendance_detail_time);
        projectText = v.findViewById(R.id.attendance_project);
        specialFieldText = v.findViewById(R.id.attendance_special_field);
        dateText = v.findViewById(R.id.attendance_detail_date);
        beaconText = v.findViewById(R.id.attendance_beacon);
        mapButton = v.findViewById(R.id.map_button);
        statusIcon = v.findViewById(R.id.attendance_icon);
        beaconIcon = v.findViewById(R.id.attendance_beacon_image);

        notesCard = v.findViewById(R.id.attendance_detail_notes_card);
        notesText = v.findViewById(R.id.attendance_detail_notes);

        addressCard = v.findViewById(R.id.attendance_address_card);
        addressText = v.findViewById(R.id.attendance_detail_location);

        turboChargerText = v.findViewById(R.id.attendance_detail_turbo_charger);
        maskText = v.findViewById(R.id.time_history_item_is_mask);

        // Only the map button gets a click listener, and onClick dispatches on its id.
        mapButton.setOnClickListener(this);
    }

    private void setBeaconDetails(AttendanceEvent event) {
        if (event !=null) {
            if (event.getBeaconNearMe() != null) {
                // If beaconNearMe is present but is not a HashMap, neither branch runs, and the
                // beacon views keep their layout-defined visibility.
                if(event.getBeaconNearMe() instanceof HashMap) {
                    String beaconName = (String) ((HashMap) event.getBeaconNearMe()).get("beaconName");
                    if (beaconName != null && !beaconName.isEmpty()) {
                        beaconText.setVisibility(VISIBLE);
                        beaconIcon.setVisibility(VISIBLE);
                        beaconText.setText(beaconName);
                    }else{
                        beaconText.setVisibility(GONE);
                        beaconIcon.setVisibility(GONE);
                    }
                }
            } else {
                beaconText.setVisibility(GONE);
                beaconIcon.setVisibility(GONE);
            }
        }
    }

    /**
     * Each helper writes its own set of views; a null event leaves every view at its layout
     * default.
     */
    private void setDetails(AttendanceEvent event) {
        if (event != null) {
            setPrimaryDetails(event);
            setBeaconDetails(event);
            setNotes(event);
            setLocationDetails(event);
            setTurboCharger(event);
            setMask(event);
        }
    }

    private void setLocationDetails(AttendanceEvent event) {
        // The address card is shown only when the location is a map with a non-empty "address"
        // string and hideAddress is false; every other case hides it.
        if (event.getLocation() instanceof HashMap) {
            String location = (String) ((HashMap) event.getLocation()).get("address");

            if (location != null && !location.isEmpty() && !hideAddress) {
                addressCard.setVisibility(VISIBLE);

                addressText.setText(location);
            } else {
                addressCard.setVisibility(GONE);
            }
        } else {
            addressCard.setVisibility(GONE);
        }
    }

    private void setMask(AttendanceEvent event) {
        // When the ML details lack a String "label", the mask text is left untouched rather than
        // hidden.
        if (event.getMlDetails() != null && !event.getMlDetails().isEmpty() && event.getMlDetails().containsKey("label") && event.getMlDetails().get("label") instanceof String) {
            String label = (String) event.getMlDetails().get("label");
            if (label.equalsIgnoreCase("mask")) {
                // Unlike applyStatus, this compares case-insensitively with "checkin" only, so an
                // event of "Check In" gets the past-tense wording.
                if(event.getEvent().equalsIgnoreCase("checkin")) {
                    maskText.setText(getContext().getString(R.string.wearing_a_mask));
                } else{
                    maskText.setText(getContext().getString(R.string.was_wearing_a_mask));
                }
            } else {
                if(event.getEvent().equalsIgnoreCase("checkin")) {
                    maskText.setText(getContext().getString(R.string.not_wearing_mask));
                } else{
                    maskText.setText(getContext().getString(R.string.was_not_wearing_mask));
                }
            }
        }
    }

    private void setNotes(AttendanceEvent event) {
        if (event.getNotes() != null && !event.getNotes().isEmpty()) {
            notesCard.setVisibility(VISIBLE);
            notesText.setText(event.getNotes());
        } else {
            notesCard.setVisibility(GONE);
        }
    }

    private void setOptionalField(AttendanceEvent event) {
    }

    /**
     * Runs first in setDetails; applyStatus reads specialFieldLabel, which init has already set
     * from the bundle.
     */
    private void setPrimaryDetails(@NonNull AttendanceEvent event) {
        applyStatus(getContext(), event);
        setTimeAndDate(event);
        setTypeDetails(event);
        setOptionalField(event);
    }

    private void setTimeAndDate(AttendanceEvent event) {
        try {
            // Both strings are formatted before either view is set, so if formatting throws,
            // neither the time nor the date is updated.
            String time = DateTimeUtils.formatDateAmPmUpper(event.getCreatedAt(), "hh:mm a");
            String date = DateTimeUtils.formatDateAmPmUpper(event.getCreatedAt(), "dd MMM yyyy");

            timeText.setText(time);
            dateText.setText(date);
        } catch (Exception e) {
            /*Nothing to do here*/
        }
    }

    private void setTurboCharger(AttendanceEvent event) {

        final String turbo = event.getTurboCharger();

        if (!turbo.isEmpty()) {
            turboChargerText.setVisibility(VISIBLE);
            turboChargerText.setText(turbo);
        } else {
            turboChargerText.setVisibility(GONE);
        }
    }

    private void setTypeDetails(AttendanceEvent event) {
        // An absent or empty project leaves the project text at its layout default rather than
        // clearing it.
        if (event.getProject() != null && !event.getProject().isEmpty()) {
            projectText.setText(event.getProject());
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.map_button) {
            openMap();
        }
    }
}
