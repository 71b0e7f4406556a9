/*
 * Continuation that fills the check-in summary from the first attendance event of a successful
 * task. It stores that event's project, shows the project id as hint text and formats the event's
 * creation time into two text views. It also makes the check-in and container layouts visible.
 */
package com.renrirel.knownuggetssdk.views.attendance.view;

import bolts.Continuation;
import bolts.Task;

import android.text.format.DateFormat;
import android.view.View;

import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent;

import java.util.ArrayList;
import java.util.Date;

class ShiftAttendanceView$69 implements Continuation {
    final ShiftAttendanceView this$0;

    ShiftAttendanceView$69(ShiftAttendanceView view) {
        this.this$0 = view;
    }

    @Override
    public Object then(Task task2) {
        if (!task2.isCancelled() && !task2.isFaulted()) {
            ArrayList<AttendanceEvent> events = (ArrayList)task2.getResult();
            // A null or empty list leaves the layouts and texts unchanged, and only element 0 is
            // read.
            if (events != null && !events.isEmpty()) {
                ShiftAttendanceView.setDepartmentName(this.this$0, ((AttendanceEvent)events.get(0)).getProject());
                // The hint shows getProjectId, which is read after setDepartmentName has stored
                // the event's project.
                ShiftAttendanceView.getHintText(this.this$0).setText(ShiftAttendanceView.getProjectId(this.this$0));
                // getCreatedAt is turned into a String and parsed as epoch milliseconds, so a
                // non-numeric value throws NumberFormatException; hh gives a 12-hour hour and aaa
                // the marker, so a lower-case pm becomes PM after the replace calls.
                String currentDateTimeString = DateFormat.format("MMM dd hh:mm aaa", new Date(Long.parseLong(String.valueOf(((AttendanceEvent)events.get(0)).getCreatedAt())))).toString().replace("am", "AM").replace("pm", "PM");
                ShiftAttendanceView.getCheckInLayout(this.this$0).setVisibility(View.VISIBLE);

                ShiftAttendanceView.getContainerLayout(this.this$0).setVisibility(View.VISIBLE);

                // The same formatted time goes to both the message and the status text views.
                ShiftAttendanceView.getMessageText(this.this$0).setText(currentDateTimeString);
                ShiftAttendanceView.getStatusTextView(this.this$0).setText(currentDateTimeString);
            }
        }

        return null;
    }
}
