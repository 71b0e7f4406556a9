/*
 * A compound view that lists the attendance events for one day chosen from a date spinner. The
 * two-argument constructor inflates the layout and wires up the views. Picking a date checks
 * connectivity and then calls loadAttendance. That method writes a request node through
 * fetchAttendance and waits for a reply stored under the same push key. It parses the reply into
 * AttendanceReportEvent objects in the shared events list, which the adapter and the row-click
 * handler both read. latestDate makes replies for superseded dates get dropped, and a seven-second
 * handler runnable hides the progress bar if no success reply arrives.
 */
package com.renrirel.knownuggetssdk.views.attendancereport;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;


import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;

import adapters.AttendanceAdapter;

import spinners.DateSpinnerAdapter;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.modelClasses.AttendanceReportEvent;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;
import com.renrirel.knownuggetssdk.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AttendanceReportView extends LinearLayout {

    private TextView emptyText;
    /**
     * Bound to the looper of the thread that builds the view, so hideRunnable runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Replaced on each timerDelayRemoveDialog call and cancelled once a success reply is shown.
     */
    private Runnable hideRunnable;
    private AttendanceAdapter reportAdapter;
    private ProgressBar progressBar;
    private ListView listView;
    private AppCompatSpinner spinner;
    /**
     * The same list instance is handed to the adapter and indexed by the row-click handler, so
     * clearing it and refilling it changes both.
     */
    private ArrayList<AttendanceReportEvent> events = new ArrayList<>();
    /**
     * listener and reference are used only by getAttendanceReportList, to detach the previous
     * response listener before attaching a new one.
     */
    private ValueEventListener listener;
    private DatabaseReference reference;
    /**
     * Holds the most recently requested date. Replies are compared to it by reference, not by
     * value.
     */
    private Date latestDate;

    public AttendanceReportView(Context context) {
        super(context);

    }

    public AttendanceReportView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaching to this view makes the layout's children part of it, so bindViews can find
        // them by id. bindViews must run before setupAdapter and setupSpinner, which use listView
        // and spinner.
        LayoutInflater.from(getContext()).inflate(R.layout.attendance_report, this, true);
        bindViews();
        setupAdapter();
        setupSpinner();
        showLoading();
        setupItemClick();
    }

    public AttendanceReportView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Keeps the local calendar day of date and sets the time to 23:59:59 with zero milliseconds.
     * For example, any time on a given day yields that day at 23:59:59.000 in epoch milliseconds.
     */
    private long endOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(year, month, day, 23, 59, 59);

        return calendar.getTimeInMillis();
    }

    private void bindViews() {
        spinner = findViewById(R.id.spinner);
        listView = findViewById(R.id.list);
        progressBar = findViewById(R.id.progressBar);
        emptyText = findViewById(R.id.empty_text);
    }

    /**
     * The query label reads "Checkin" only when event is exactly "checkIn", and "Checkout" for any
     * other value. For example, lat 12.5, lng 77.1 and "checkIn" give geo:12.5,77.1?q=12.5,77.1
     * followed by " (Checkin by <name> <time>)", with "(approximate)" inserted when inAccurate is
     * true.
     */
    private void openMap(double lat, double lng, String event, String name, String time, boolean inAccurate, Context context) {
        Uri gmmIntentUri = null;
        String e = "Checkout";
        if (event.equals("checkIn")) {
            e = "Checkin";
        }
        if (inAccurate)
            gmmIntentUri = Uri.parse("geo:" + lat + "," + lng + "?q=" + lat + "," + lng + " (" + e + " (approximate) by " + name + " " + time
                    + ")");
        else
            gmmIntentUri = Uri.parse("geo:" + lat + "," + lng + "?q=" + lat + "," + lng + " (" + e + " by " + name + " " + time
                    + ")");

        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // Restricts the intent to the Google Maps app. resolveActivity returns null when no
        // matching app is installed, and a toast is shown instead of starting an activity.
        mapIntent.setPackage("com.google.android.apps.maps");
        if (mapIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(mapIntent);
        } else {
            Toast.makeText(context, R.string.google_map_not_found_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same steps as endOfDay but sets 00:00:00.000 local time, so the two together bound one
     * calendar day.
     */
    private long startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(year, month, day, 0, 0, 0);

        return calendar.getTimeInMillis();
    }

    private void setupSpinner() {
        DateSpinnerAdapter adapter = new DateSpinnerAdapter();
        // Fifteen dates from DateTimeUtils; spinner positions index into this list.
        adapter.setDates(DateTimeUtils.getLastDays(15, true));
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                // When offline, no request is made; the dialog leads back out of the screen
                // instead.
                if (!NetworkUtils.isNetworkConnected(getContext())) {
                    showExitDialog();
                    return;
                }
                // Builds the date list again and indexes it by position, so this relies on
                // getLastDays returning the same order as the list given to the adapter.
                loadAttendance(DateTimeUtils.getLastDays(15, true).get(position).getDate());
                // Hides the list and the empty text while the reply is awaited.
                showLoading();
            }


            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setupItemClick() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View selectedView, int position, long id) {
                String.valueOf(events.get(position).getTime());
                long timestamp = events.get(position).getTime(); // in milliseconds
                // Twelve-hour time with an AM/PM marker; for example, an event at 14:05 shows as
                // "02:05 PM".
                String formattedDate = DateFormat.format("hh:mm aaa", new java.util.Date(timestamp)).toString();
                // Parsing defaults a missing latitude or longitude to 0, so a 0,0 pair is treated
                // as having no location and the click does nothing.
                if (events.get(position).getLat() == 0 && events.get(position).getLongitude() == 0)
                    return;
                openMap(events.get(position).getLat(), events.get(position).getLongitude(),
                        events.get(position).event,
                        events.get(position).getName(), formattedDate,
                        events.get(position).isInAccurate(),
                        parent.getContext());

            }
        });

    }

    /**
     * Does nothing until setupAdapter has created reportAdapter.
     */
    private void loadAttendance(Date date) {
        if (reportAdapter != null) {
            // Starts the seven-second fallback that hides the progress bar if no success reply
            // cancels it.
            timerDelayRemoveDialog(progressBar);
            latestDate = date;
            fetchAttendance(date).continueWith(new Continuation<Map, Object>() {
                @Override
                public Object then(Task<Map> task) {
                    // A later spinner selection replaces latestDate, so a reply for an earlier
                    // date is ignored rather than overwriting newer results.
                    if (date != latestDate) {
                        return null;
                    }
                    if (!task.isFaulted()) {
                        Map map = task.getResult();

                        // Any status other than "success" leaves the view as it is, and the timer
                        // alone hides the progress bar.
                        if (((String) map.get("status")).equals("success")) {
                            handler.removeCallbacks(hideRunnable);

                            ArrayList<Map> values = (ArrayList<Map>) map.get("data");
                            // A success reply without data shows the empty text; the list is still
                            // cleared and shown, so no stale rows remain.
                            if (values == null) {
                                emptyText.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                            }
                            events.clear();
                            if (values != null) {
                                for (int i = 0; i < values.size(); i++) {
                                    String event = (String) values.get(i).get("event");
                                    String eventName = (String) values.get(i).get("name");
                                    // Firebase returns integral numbers as Long, which this cast
                                    // expects.
                                    long time = (long) values.get(i).get("time");
                                    // Coordinates are read only when Firebase returns them as
                                    // Double; any other type, including a Long for a whole-number
                                    // value, becomes 0.
                                    double lat = values.get(i).get("lat") instanceof Double ? (double) values.get(i).get("lat") : 0;
                                    double _long = values.get(i).get("long") instanceof Double ? (double) values.get(i).get("long") : 0;
                                    // A missing inAccurate flag counts as false.
                                    boolean inAccurate = values.get(i).get("inAccurate") != null && (boolean) values.get(i).get("inAccurate");

                                    events.add(new AttendanceReportEvent(event, eventName, time, lat, _long, inAccurate));
                                }
                            }
                            progressBar.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                            reportAdapter.setEvents(events);
                            reportAdapter.notifyDataSetChanged();
                        }
                    }
                    return null;
                }
            });
        }
    }

    // Writes a request node and completes the task with the value stored under the matching response key.
    private Task<Map> fetchAttendance(Date date) {
        TaskCompletionSource<Map> taskSource = new TaskCompletionSource<>();
        final String org = DataUtils.getOrganization(getContext());
        Map map = new HashMap();
        map.put("organization", org);
        // startDate and endDate bound the selected local day, from 00:00:00.000 through
        // 23:59:59.000.
        map.put("startDate", startOfDay(date));
        map.put("endDate", endOfDay(date));
        map.put("userId", Helper.getUserUid(getContext()));

        DatabaseReference reference = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(getContext())).getReference();
        // push() creates a unique key on the client. The same key names the response node, which
        // is how the reply is matched to this request.
        DatabaseReference childRequest = reference.child("RPC").child("GetAdminAttendanceRequest").child("request").push();
        String key = childRequest.getKey();

        DatabaseReference responseRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(getContext())).getReference().child("RPC").child("GetAdminAttendanceRequest").child("response").child(key);
        childRequest.setValue(map);

        // This listener removes itself once a reply arrives under its own
        // response key.
        responseRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // A value listener also fires while the response node is still empty; those null
                // snapshots are skipped so the task completes only with a real reply.
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    Map map = (Map) dataSnapshot.getValue();
                    responseRef.removeEventListener(this);
                    taskSource.setResult(map);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });


        return taskSource.getTask();
    }

    /**
     * Must run after bindViews, since it attaches to listView; loadAttendance checks this adapter
     * for null.
     */
    private void setupAdapter() {
        reportAdapter = new AttendanceAdapter();
        listView.setAdapter(reportAdapter);
    }

    /**
     * The dialog cannot be dismissed without pressing OK. OK casts the view's context to Activity,
     * so this view must be hosted directly in an Activity.
     */
    private void showExitDialog() {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.ku_token_expired_title)
                .setMessage(R.string.ku_token_expired_message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Activity activity = (Activity) getContext();
                        activity.onBackPressed();
                    }
                })
                .show();
    }

    private void showLoading() {
        listView.setVisibility(View.INVISIBLE);
        emptyText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Uses a separate request path with "org" and "date" keys. At most one response listener is
     * kept in the fields, and it stays attached after delivering a result until the next call
     * replaces it.
     */
    public Task<Map> getAttendanceReportList(final Context context, double date) {
        final TaskCompletionSource<Map> taskSource = new TaskCompletionSource<>();
        final String org = DataUtils.getOrganization(context);
        DatabaseReference reference = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference();
        DatabaseReference childRequest = reference.child("getAdminAttendanceRequest").child("request").push();
        String key = childRequest.getKey();

        Map map = new HashMap();
        map.put("org", org);
        map.put("date", date);
        childRequest.setValue(map);


        if (this.reference != null && listener != null)
            this.reference.removeEventListener(listener);
        this.reference = reference.child("getAdminAttendanceRequest").child("response").child(key);
        listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    Map map = (Map) dataSnapshot.getValue();
                    taskSource.setResult(map);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        this.reference.addValueEventListener(listener);
        return taskSource.getTask();
    }

    /**
     * Each call overwrites hideRunnable. A runnable posted earlier still fires, because later
     * removeCallbacks calls target only the newest instance.
     */
    public void timerDelayRemoveDialog(final ProgressBar progressBar) {
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                // Removes any remaining posts of this same runnable once it has hidden the bar.
                handler.removeCallbacks(hideRunnable);
            }
        };
        handler.postDelayed(hideRunnable, 7000);
    }
}
