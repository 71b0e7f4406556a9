/*
 * Builds the horizontal week calendar directly, without an activity, and attaches a listener that
 * records the swipe callback's day list and the selected day. It checks that attaching the
 * listener reports the current week right away. It then lays the view out at a fixed width so the
 * day cells can take clicks, taps the third cell, and checks that the selection reaches both the
 * listener and the view's own calendarList, with exactly one selected day.
 */
package com.renrirel.knownuggetssdk.calendarView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.renrirel.knownuggetssdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;

import calendar.CalendarDay;

/** The day planner's week strip: the week it reports and the day a tap selects. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the manifest's MainApplication waits for the SDK core
public class NewHorizontalCalendarViewTest {

    /**
     * Keeps only the three-argument swipe callback's days and the selected day; the two-list
     * overload is ignored.
     */
    static class Recorder implements NewHorizontalCalendarView.HorizontalCalendarListener {
        ArrayList<CalendarDay> week;
        CalendarDay selected;

        @Override
        public void onCalendarSwiped(ArrayList<String> dates, ArrayList<String> currentWeekDates) {
        }

        @Override
        public void onCalendarSwiped(ArrayList<String> dates, ArrayList<String> currentWeekDates, ArrayList<CalendarDay> days) {
            week = days;
        }

        @Override
        public void onDaySelected(CalendarDay day) {
            selected = day;
        }
    }

    @Test
    public void reportsTheCurrentWeekMondayFirstAndTheTappedDay() {
        NewHorizontalCalendarView view = new NewHorizontalCalendarView(RuntimeEnvironment.getApplication());
        Recorder recorder = new Recorder();
        view.setHorizontalCalendarListener(recorder);

        // setHorizontalCalendarListener must fire the swipe callback itself, otherwise week is
        // still null here and the test fails.
        assertEquals(7, recorder.week.size());
        Calendar monday = Calendar.getInstance();
        monday.setTimeInMillis(recorder.week.get(0).startMillis);
        assertEquals(Calendar.MONDAY, monday.get(Calendar.DAY_OF_WEEK));
        int todays = 0;
        // The seven days must be contiguous: each starts one millisecond after the previous one
        // ends, so there are no gaps or overlaps, and exactly one of them is today.
        for (int i = 0; i < 7; i++) {
            CalendarDay day = recorder.week.get(i);
            if (day.isToday) todays++;
            assertTrue(day.startMillis <= day.endMillis);
            if (i > 0) assertEquals(recorder.week.get(i - 1).endMillis + 1, day.startMillis);
        }
        assertEquals(1, todays);

        // Measuring and laying out at 700 px wide gives the cells bounds, which they need before
        // performClick.
        view.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 700, view.getMeasuredHeight());
        // The third cell maps to index 2 of the Monday-first week, so the selected day is the
        // Wednesday.
        view.findViewById(R.id.dayCell3).performClick();

        assertEquals(recorder.week.get(2).startMillis, recorder.selected.startMillis);
        int selected = 0;
        for (CalendarDay day : view.calendarList) {
            if (day.selected) selected++;
        }
        assertEquals(1, selected);
        assertTrue(recorder.week.get(2).selected);
    }
}
