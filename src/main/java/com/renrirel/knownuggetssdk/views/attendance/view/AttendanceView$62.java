/*
 * Bolts continuation that fills the status panel from a list of attendance events once the query
 * has succeeded. The first event supplies both the project name and the check-in time, and the
 * details and special-field layouts are made visible.
 */
package com.renrirel.knownuggetssdk.views.attendance.view;

import bolts.Continuation;
import bolts.Task;

import android.text.format.DateFormat;
import android.view.View;

import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent;

import java.util.ArrayList;
import java.util.Date;

class AttendanceView$62 implements Continuation {
    AttendanceView attendanceView;

    @Override
    public Object then(Task task) {
        // A cancelled or faulted task, or a null list, leaves the view unchanged.
        if (!task.isCancelled() && !task.isFaulted()) {
            ArrayList<AttendanceEvent> allEvents = (ArrayList<AttendanceEvent>) task.getResult();
            if (allEvents != null) {
                AttendanceView.setLocationName(this.attendanceView, allEvents.get(0).getProject());
                AttendanceView.getElapsedText(this.attendanceView).setText(AttendanceView.getLastProject(this.attendanceView));

                // Set check-in time
                long timestamp = Long.parseLong(String.valueOf(allEvents.get(0).getCreatedAt()));
                // The pattern gives the abbreviated month, the day, the 12-hour time and the am/pm
                // marker. The replace calls upper-case a lowercase marker.
                String checkInTime = DateFormat.format("MMM dd hh:mm aaa", new Date(timestamp)).toString().replace("am", "AM").replace("pm", "PM");
                AttendanceView.getDetailsLayout(this.attendanceView).setVisibility(View.VISIBLE);
                AttendanceView.getSpecialFieldLayout(this.attendanceView).setVisibility(View.VISIBLE);
                AttendanceView.getCheckInTimeText(this.attendanceView).setText(checkInTime);
                AttendanceView.getCheckInView(this.attendanceView).setText(checkInTime);
            }
        }
        return null;
    }
}
