package com.renrirel.knownuggetssdk.views.attendance.view;

import bolts.Continuation;
import bolts.Task;

import android.view.View;
import android.widget.Toast;

import adapters.TimeHistoryAdapter;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Continuation that replaces the whole event list with a task result, reversed to newest first. It
 * applies the same footer and lastEvent rules as the live listener.
 */
class TimeHistoryView$4 implements Continuation {
    TimeHistoryView view;

    TimeHistoryView$4(TimeHistoryView view) {
        this.view = view;
    }

    @Override
    public Object then(Task task) {
        TimeHistoryView.hideProgressOf(view);
        if (task.isFaulted() || task.isCancelled()) {
            Toast.makeText(view.getContext(), R.string.YOUR_CONNECTION_IS_TOO_SLOW, Toast.LENGTH_SHORT).show();
        } else {
            // The old list is cleared before being swapped, so any adapter still holding it sees
            // an empty list rather than stale rows.
            TimeHistoryView.getEvents(view).clear();
            TimeHistoryView.setEvents(view, (ArrayList<AttendanceEvent>) task.getResult());
            Collections.reverse(TimeHistoryView.getEvents(view));
            if (TimeHistoryView.getEvents(view).size() < 9)
                TimeHistoryView.getListView(view).removeFooterView(TimeHistoryView.getFooterButton(view));
            if (TimeHistoryView.getEvents(view).size() >= 10)
                TimeHistoryView.getListView(view).setVisibility(View.VISIBLE);
            if (TimeHistoryView.getEvents(view).size() > 0)
                TimeHistoryView.setLastEvent(view, TimeHistoryView.getEvents(view).get(TimeHistoryView.getEvents(view).size() - 1));
            TimeHistoryAdapter timeHistoryAdapter =
                    new TimeHistoryAdapter(TimeHistoryView.getEvents(view), TimeHistoryView.isHideAttendanceAddress(view), view, TimeHistoryView.getSpecialField(view));
            TimeHistoryView.getListView(view).setAdapter(timeHistoryAdapter);
        }
        return null;
    }
}
