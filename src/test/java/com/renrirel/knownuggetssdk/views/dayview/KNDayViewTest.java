/*
 * Tests KNDayView and DayViewHelper against reminders written under dayView/<user>/<compact
 * date>/formReminders in a new organization for each test. setUp shifts the default time zone so
 * local time is between 12:00 and 13:00, which keeps offsets of an hour or two on the same local
 * day; tearDown restores the zone. show and layout attach the view, then measure and lay it out at
 * 720 by 1280, idling the main looper before and after, because the RecyclerViews create rows only
 * on layout. rowNames then reads the titles of the rows that were laid out.
 */
package com.renrirel.knownuggetssdk.views.dayview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * KNDayView, built as the host's layout builds it, shows the week strip and the selected day's
 * form reminders from the database, in reminder order; the rows count down to an upcoming reminder,
 * and a tap on another day lists that day's reminders.
 */
@RunWith(RobolectricTestRunner.class)
public class KNDayViewTest {

    private static final long MINUTE = 60_000L;
    private static final long HOUR = 60 * MINUTE;

    /**
     * Static, so the count carries across the test instances JUnit creates, giving each test a new
     * organization node.
     */
    private static int runs;
    private TimeZone zone;
    private String org;
    private AppCompatActivity host;
    private String uid;
    private long now;

    /**
     * A zone where it is now between noon and one, so the times below all fall on today, and the
     * device clock (what the framework reads) set to the wall clock, as on a phone.
     */
    @Before
    public void setUp() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        zone = TimeZone.getDefault();
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Example: at 15:xx UTC the offset is -3 and the zone becomes "GMT-3", where it is 12:xx.
        // At 03:xx UTC it becomes "GMT+9". Offsets range from +12 down to -11.
        int offset = 12 - utcHour;
        // The plus sign is added by hand for non-negative offsets; a negative number already
        // carries its minus.
        TimeZone.setDefault(TimeZone.getTimeZone(offset >= 0 ? "GMT+" + offset : "GMT" + offset));
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        org = "orgD3-" + (++runs);
        uid = SignedIn.user(host, org, "emp-d3");
        // Read after the zone and sign-in are set; every reminder time is an offset from it.
        now = System.currentTimeMillis();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void showsTheWeekAndTheSelectedDaysRemindersInOrder() {
        // With local time at 12:xx, one and two hours back both stay on today.
        reminders(now).child("late").setValue(reminder("Closing check", now - HOUR, "Store"));
        reminders(now).child("early").setValue(reminder("Opening check", now - 2 * HOUR, "Kitchen"));
        // Written under tomorrow's node, so it must not appear in today's list.
        reminders(now + 24 * HOUR).child("next").setValue(reminder("Tomorrow's check", now + 24 * HOUR, "Store"));

        KNDayView view = show();

        RecyclerView week = (RecyclerView) ((android.view.ViewGroup) view.findViewById(R.id.advancedCalendarView)).getChildAt(0);
        assertEquals(9, week.getAdapter().getItemCount());
        assertEquals(true, ((TextView) view.findViewById(R.id.selectedDate)).getText().toString()
                .endsWith(DateTimeUtils.formatDayMonthEnglish(now)));
        // Rows follow remAt, not write order: "Opening check" was written second but is an hour
        // earlier.
        assertEquals("[Opening check, Closing check]", rowNames(view).toString());
    }

    @Test
    public void countsDownToAnUpcomingReminder() {
        // Due 2 h 10 min 30 s ahead, at 14:xx, still today. The extra 30 s leave time for the test
        // to run before the row is bound, so the minutes still read 10.
        reminders(now).child("soon").setValue(reminder("Temperature log", now + 2 * HOUR + 10 * MINUTE + 30_000L, ""));

        KNDayView view = show();

        View row = list(view).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Reminder in", ((TextView) row.findViewById(R.id.title_text)).getText().toString());
        assertEquals("2 hrs, 10 min", ((TextView) row.findViewById(R.id.tv_time_balance)).getText().toString());
    }

    @Test
    public void tappingAnotherDayListsThatDaysReminders() {
        Calendar today = Calendar.getInstance();
        // Maps DAY_OF_WEEK to a Monday-first cell: Monday (2) gives 0 and Sunday (1) gives 6.
        int todayCell = (today.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // The previous day's cell, or Tuesday's when today is Monday, so the other day lies in the
        // same week.
        int otherCell = todayCell == 0 ? 1 : todayCell - 1;
        // Example: on a Wednesday todayCell is 2 and otherCell is 1, so other is now minus 24
        // hours.
        long other = now + (otherCell - todayCell) * 24 * HOUR;
        reminders(now).child("a").setValue(reminder("Today's check", now - HOUR, ""));
        reminders(other).child("b").setValue(reminder("Other day's check", other, ""));

        KNDayView view = show();
        assertEquals("[Today's check]", rowNames(view).toString());

        RecyclerView week = (RecyclerView) ((android.view.ViewGroup) view.findViewById(R.id.advancedCalendarView)).getChildAt(0);
        // Cell ids are named dayCell1 to dayCell7, so the id is looked up by name from otherCell +
        // 1.
        View cell = week.findViewHolderForAdapterPosition(4).itemView
                .findViewById(host.getResources().getIdentifier("dayCell" + (otherCell + 1), "id", host.getPackageName()));
        cell.performClick();
        // Lays out again so the list rebinds with the other day's rows.
        layout(view);

        assertEquals("[Other day's check]", rowNames(view).toString());
    }

    /** Asking for a day's list again replaces the earlier listener, so a reminder arrives once. */
    @Test
    public void askingForADayAgainDeliversEachReminderOnce() {
        int[] calls = new int[2];
        for (int i = 0; i < 2; i++) {
            final int n = i;
            // Both calls ask for the same compact date and type.
            new DayViewHelper().getDayListByType(host, DateTimeUtils.formatCompactDate(now), "formReminders", new DayViewHelper.DayListCallback() {
                public void onDayListSuccess(DayViewFeed feed) { calls[n]++; }
                public void onDayListDeleted(DayViewFeed feed) { }
                public void onDayListChanged(DayViewFeed feed) { }
                public void onDayListFailure() { }
                public void onDayListRemoved(DayViewFeed feed) { }
            });
        }
        // Written after both requests, so only the remaining listener sees it.
        reminders(now).child("a").setValue(reminder("Today's check", now - HOUR, ""));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, calls[0]);
        assertEquals(1, calls[1]);
    }

    private KNDayView show() {
        KNDayView view = new KNDayView(host, null);
        host.setContentView(view);
        layout(view);
        return view;
    }

    private void layout(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        // Exact 720 by 1280 specs give the RecyclerViews a size, so they create their rows.
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1280);
        // The second idle runs work posted during layout.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView list(KNDayView view) {
        return view.findViewById(R.id.category_nuggets_list);
    }

    private static List<String> rowNames(KNDayView view) {
        List<String> names = new ArrayList<>();
        RecyclerView list = list(view);
        // Counts only the children that were laid out, not every item in the adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.date_text)).getText().toString());
        }
        return names;
    }

    private DatabaseReference reminders(long day) {
        return SignedIn.root(host).child("clientOrganizations").child(org).child("dayView").child(uid)
                .child(DateTimeUtils.formatCompactDate(day)).child("formReminders");
    }

    private static Map<String, Object> reminder(String name, long remAt, String loc) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", "form-" + name.length());
        map.put("name", name);
        map.put("remAt", remAt);
        // Each reminder expires three hours after it is due.
        map.put("expAt", remAt + 3 * HOUR);
        map.put("loc", loc);
        map.put("role", "");
        return map;
    }
}
