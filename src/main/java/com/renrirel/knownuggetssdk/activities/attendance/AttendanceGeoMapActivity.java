/*
 * Builds its whole screen in code from intent extras and then waits for one choice. Retry, anyway
 * and cancel each build an AttendanceGeoActivityEvent carrying isCheckIn plus one flag. All three
 * go through answer, which posts at most one event on the default EventBus and then finishes; the
 * back key takes the cancel route.
 */
package com.renrirel.knownuggetssdk.activities.attendance;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.bus.events.AttendanceGeoActivityEvent;
import com.renrirel.knownuggetssdk.modelClasses.Project;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Shown when the user is outside every allowed attendance location: lists the nearest locations
 * ("projects", sorted by distance) and offers to retry, to check in / out anyway (when
 * "showCheckInOutAnyway" is set, and for a check-in only when "hideClockInAnyway" is not) or to
 * cancel. The choice goes back to the attendance screen as an AttendanceGeoActivityEvent.
 */
public class AttendanceGeoMapActivity extends AppCompatActivity {

    /**
     * Chooses both the anyway button's label and which anyway flag its event sets.
     */
    private boolean isCheckIn;
    /**
     * Set by the first answer. Later taps still close the screen but post nothing, so a double tap
     * cannot send two events.
     */
    private boolean answered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isCheckIn = getIntent().getBooleanExtra("isCheckIn", false);
        boolean showAnyway = getIntent().getBooleanExtra("showCheckInOutAnyway", false);
        boolean hideClockInAnyway = getIntent().getBooleanExtra("hideClockInAnyway", false);
        ArrayList<Project> projects = new ArrayList<>();
        Object extra = getIntent().getSerializableExtra("projects");
        // Anything but an ArrayList leaves the list empty, and non-Project entries are skipped, so
        // rows keep the order in which they were received.
        if (extra instanceof ArrayList) {
            for (Object item : (ArrayList) extra) {
                if (item instanceof Project) {
                    projects.add((Project) item);
                }
            }
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels: at density 2.0 the padding is 32 px, and at 1.5 it is 24 px.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);

        TextView message = new TextView(this);
        message.setText(R.string.geo_outside_message);
        root.addView(message);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        for (Project project : projects) {
            // Each row is the project name followed by its distance, rounded to a whole number
            // inside the geo_distance_m string; for example, 152.6 becomes 153.
            adapter.add(String.format(Locale.getDefault(), "%s (%s)", project.getName(),
                    getString(R.string.geo_distance_m, Math.round(project.getDistanceBtwCurrentAndGeoLoc()))));
        }
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        // A height of zero with weight 1 lets the list take the space left over by the message and
        // the buttons, so the buttons stay on screen however long the list is.
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        Button retry = new Button(this);
        retry.setText(R.string.in_btn_retry);
        retry.setOnClickListener(v -> {
            AttendanceGeoActivityEvent event = new AttendanceGeoActivityEvent(isCheckIn);
            event.setRetry(true);
            answer(event);
        });
        root.addView(retry);

        Button anyway = new Button(this);
        anyway.setText(isCheckIn ? R.string.geo_check_in_anyway : R.string.geo_check_out_anyway);
        // The button shows only when showCheckInOutAnyway is set, and is hidden for a check-in
        // when hideClockInAnyway is also set; a check-out with both flags true still shows it.
        anyway.setVisibility(showAnyway && !(isCheckIn && hideClockInAnyway) ? View.VISIBLE : View.GONE);
        anyway.setOnClickListener(v -> {
            AttendanceGeoActivityEvent event = new AttendanceGeoActivityEvent(isCheckIn);
            if (isCheckIn) {
                event.setCheckInAnyway(true);
            } else {
                event.setCheckOutAnyway(true);
            }
            answer(event);
        });
        root.addView(anyway);

        Button cancel = new Button(this);
        cancel.setText(R.string.cancel);
        cancel.setOnClickListener(v -> cancel());
        root.addView(cancel);

        setContentView(root);
    }

    private void cancel() {
        AttendanceGeoActivityEvent event = new AttendanceGeoActivityEvent(isCheckIn);
        event.setCancelled(true);
        answer(event);
    }

    /**
     * finish runs on every call, so the screen closes even when an event was already posted.
     */
    private void answer(AttendanceGeoActivityEvent event) {
        if (!answered) {
            answered = true;
            EventBus.getDefault().post(event);
        }
        finish();
    }

    /**
     * super is not called: cancel posts the cancelled event unless an answer was already sent, and
     * answer finishes the activity.
     */
    @Override
    public void onBackPressed() {
        cancel();
    }
}
