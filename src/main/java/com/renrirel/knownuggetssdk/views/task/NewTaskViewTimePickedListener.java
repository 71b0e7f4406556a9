/*
 * Handles a picked time for either the planned start or the deadline of view, using the package
 * accessors to write the hour and minute unrounded, redraw that field and show its clear button. A
 * planned start time is applied to today's date with the current seconds and is accepted only when
 * it is at or before now; a later time shows a toast instead. The deadline has no such check.
 */
package com.renrirel.knownuggetssdk.views.task;

import totalDurationView.TimePickerDialog2;

import android.view.View;
import android.widget.TimePicker;

import com.renrirel.knownuggetssdk.ResourceIds3;

import java.util.Calendar;

class NewTaskViewTimePickedListener implements TimePickerDialog2.TimePickedListener {
    NewTaskView view;
    boolean isPlannedStart;

    @Override
    public void onTimePicked(TimePicker timePicker, int hour, int minute) {
        if (isPlannedStart) {
            Calendar calendar = Calendar.getInstance();
            Calendar today = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            if (calendar.getTimeInMillis() <= today.getTimeInMillis()) {
                view.setPlannedStartHour(view, hour);
                view.setPlannedStartMinute(view, minute);
                view.updatePlannedStartDisplayFor(view);
                view.getPlannedStartClearButton(view).setVisibility(View.VISIBLE);
            } else {
                view.showToastFor(view, view.getContext().getString(ResourceIds3.futureTimeError));
            }
        } else {
            view.setDeadlineHour(view, hour);
            // The deadline minute is written into the deadline minute field.
            view.setDeadlineMinute(view, minute);
            view.updateDeadlineDisplayFor(view);
            view.getDeadlineClearButton(view).setVisibility(View.VISIBLE);
        }
    }
}
