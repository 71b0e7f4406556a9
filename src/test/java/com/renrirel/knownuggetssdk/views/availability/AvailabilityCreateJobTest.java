/*
 * Drives the availability screens end to end under Robolectric. The create activity and
 * AvailabilityHelper write to the database, the tests read those writes back, and
 * AvailabilityListView and AvailabilityPreferenceView render what is stored. Every expected time
 * is an offset from the `tomorrow` field, and each day node key comes from formatting that field.
 * After each click or request the tests idle the main looper, so queued database callbacks and UI
 * updates run before any assertion. savedDay and the RPC path read the nodes directly rather than
 * through the views.
 */
package com.renrirel.knownuggetssdk.views.availability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.database.DataSnapshot;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.activities.availability.AvailabilityCreateActivity;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * An availability saved on AvailabilityCreateActivity goes out as RPC/addUserAvailability, lands under
 * shifts/Availability/&lt;user&gt;/&lt;date&gt;, and AvailabilityListView reads it back.
 */
@RunWith(RobolectricTestRunner.class)
public class AvailabilityCreateJobTest {

    /**
     * Start of the local day that holds the instant 25 hours from now. It is passed as the
     * selected date, and expected times add to it, e.g. 9 * 3600000 = 32,400,000 ms for 09:00.
     */
    private final long tomorrow = DateTimeUtils.getStartOfDay(System.currentTimeMillis() + 86400000L + 3600000L);
    /**
     * Key of the day node the entry is stored under, in the same "yyyy-MM-dd" form the request
     * string uses.
     */
    private final String day = DateTimeUtils.formatWithPattern(tomorrow, "yyyy-MM-dd");

    /**
     * Runs before each test, so every path below can use "org1" as the organization node.
     */
    @Before
    public void signIn() {
        DataUtils.savePrimaryOrganization(RuntimeEnvironment.getApplication(), "org1");
    }

    private AvailabilityCreateActivity open() {
        // The activity takes the day to create the availability for from the "selectedDate" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AvailabilityCreateActivity.class)
                .putExtra("selectedDate", tomorrow);
        // setup() takes the activity through create, start and resume, so its views exist and can
        // be clicked.
        return Robolectric.buildActivity(AvailabilityCreateActivity.class, intent).setup().get();
    }

    private DataSnapshot savedDay(Activity a) {
        // Reads the whole day node for the signed-in user. An empty day gives a snapshot whose
        // value is null, which endBeforeStartIsRefused checks.
        return Helper.clientOrgRef(a).child("org1").child("shifts").child("Availability").child(Helper.getUserUid(a)).child(day).get().getResult();
    }

    @Test
    public void savedAvailabilityIsStoredAndListed() {
        AvailabilityCreateActivity activity = open();
        ((EditText) activity.findViewById(R.id.et_notes)).setText("after class");
        // No time is picked, so the defaults apply; the assertions below show them as 09:00 to
        // 17:00.
        activity.findViewById(R.id.tv_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The day holds one entry here. Its key is also the key of the RPC request, which ties the
        // two nodes together.
        DataSnapshot entry = savedDay(activity).getChildren().iterator().next();
        DataSnapshot request = Helper.clientOrgRef(activity).getParent().child("RPC").child("addUserAvailability")
                .child("request").child(entry.getKey()).get().getResult();
        // The request carries the start as a "yyyy-MM-dd HH:mm" string, while the stored entry
        // holds milliseconds.
        assertEquals(day + " 09:00", request.child("startTime").getValue());
        assertEquals(tomorrow + 9 * 3600000L, entry.child("startTime").getValue());
        // 17 * 3600000 = 61,200,000 ms after the start of the day, i.e. 17:00.
        assertEquals(tomorrow + 17 * 3600000L, entry.child("endTime").getValue());
        assertEquals("after class", entry.child("notes").getValue());
        // A finishing activity marks a successful save; endBeforeStartIsRefused checks the
        // opposite.
        assertTrue(activity.isFinishing());

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AvailabilityListView list = new AvailabilityListView(host);
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout rows = list.findViewById(R.id.ll_availability);
        assertEquals(1, rows.getChildCount());
        // The row joins the day label, the 12-hour start and end, and the status, separated by two
        // spaces.
        assertEquals(DateTimeUtils.formatWithPattern(tomorrow, "EEE, dd MMM") + "  09:00 AM - 05:00 PM  Available",
                ((TextView) rows.getChildAt(0)).getText().toString());
    }

    /** Fetching the same dates again replaces the earlier listeners, so a new entry arrives once. */
    @Test
    public void fetchingTheSameDatesAgainDeliversAnEntryOnce() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<String> dates = new ArrayList<>();
        dates.add("2001-01-01");
        // One counter per request, so the assertions can tell which listener received the entry.
        int[] calls = new int[2];
        for (int i = 0; i < 2; i++) {
            final int n = i;
            // The range runs from the start of tomorrow to one millisecond short of 24 hours
            // later. The listener is keyed by the date list, which holds a different day.
            AvailabilityHelper.Companion.requestGetAvailability(host, tomorrow, tomorrow + 86399999L, dates, new AvailabilityListView.AvailabilityRPClistener() {
                public void onAvailabilityRPCresponse(HashMap<String, HashMap<String, Object>> availability) { calls[n]++; }
                public void onAvailabilityRemoved(String date) { }
            });
        }
        HashMap<String, Object> entry = new HashMap<>();
        entry.put("startTime", tomorrow + 9 * 3600000L);
        // The entry is written under the fetched date's node only after both requests, so only a
        // live listener can see it.
        Helper.clientOrgRef(host).child("org1").child("shifts").child("Availability").child(Helper.getUserUid(host)).child("2001-01-01").child("e1").setValue(entry);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, calls[0]);
        assertEquals(1, calls[1]);
    }

    /** An end picked before the start is refused by the RPC: the error shows, nothing is stored, the screen stays. */
    @Test
    public void endBeforeStartIsRefused() {
        AvailabilityCreateActivity activity = open();
        activity.findViewById(R.id.tv_end_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 08:00 lies before the default 09:00 start.
        picker.updateTime(8, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.findViewById(R.id.tv_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The toast shows the RPC's refusal text unchanged.
        assertEquals("endTime must be after startTime", ShadowToast.getTextOfLatestToast());
        assertNull(savedDay(activity).getValue());
        assertFalse(activity.isFinishing());
    }
    /** The detail of a daily series tells the day the series ends, with its month and year. */
    @Test
    public void seriesDetailShowsTheFullEndDate() {
        // Twenty days after tomorrow, so the expected text holds the end's own day, month and year
        // rather than tomorrow's.
        long end = tomorrow + 20 * 86400000L;
        HashMap<String, Object> item = new HashMap<>();
        item.put("startTime", tomorrow + 10 * 3600000L);
        item.put("endTime", tomorrow + 11 * 3600000L);
        item.put("repeatType", "daily");
        item.put("repeatEnd", end);
        // The preference view reads the item from the host's intent under "availabilityItem", so
        // the host is built with that extra.
        Activity detail = Robolectric.buildActivity(Activity.class, new Intent().putExtra("availabilityItem", item)).setup().get();
        AvailabilityPreferenceView view = new AvailabilityPreferenceView(detail);

        String shown = ((TextView) view.findViewById(R.id.tv_repeat_end_time)).getText().toString();
        // "yyy" still prints the full year. The shown text is passed as the message, so a failure
        // prints it.
        assertTrue(shown, shown.contains(DateTimeUtils.formatWithPattern(end, "dd MMMM yyy")));
    }

    /**
     * Deleting one day of a daily series from AvailabilityPreferenceView removes only that day's
     * occurrence (deleteDate), and the week list drops that line.
     */
    @Test
    public void deletingOneDayOfASeriesKeepsTheOtherDays() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Start of the day two days after tomorrow. The extra 3 hours keep the instant inside that
        // day even when a day in between is shorter or longer than 24 hours.
        long day2 = DateTimeUtils.getStartOfDay(tomorrow + 2 * 86400000L + 3 * 3600000L);
        // Adds a daily series from 10:00 to 11:00, starting tomorrow and repeating until noon on
        // day2. It therefore covers three days: tomorrow, middle and day2.
        AvailabilityHelper.Companion.requestAddAvailability(host, tomorrow, day + " 10:00", day + " 11:00", true,
                tomorrow, "daily", day2 + 12 * 3600000L, new ArrayList<>(), "", new AvailabilityCreatePreferenceView.AvailabilityRPClistener() {
                    @Override
                    public void onRPCdbFail() {
                    }

                    @Override
                    public void onRPCresponse(boolean isSuccess, HashMap<String, Object> responseMap) {
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();
        DataSnapshot user = Helper.clientOrgRef(host).child("org1").child("shifts").child("Availability")
                .child(Helper.getUserUid(host)).get().getResult();
        // The day between tomorrow and day2, found the same way with a 3-hour margin.
        String middle = DateTimeUtils.formatWithPattern(tomorrow + 86400000L + 3 * 3600000L, "yyyy-MM-dd");
        DataSnapshot occurrence = null;
        // Keeps the last child whose repeatType is "daily"; the test expects exactly one such
        // child on the middle day.
        for (DataSnapshot e : user.child(middle).getChildren()) {
            if ("daily".equals(e.child("repeatType").getValue())) occurrence = e;
        }
        // The same event key appears under each day of the series, which the final checks rely on.
        String eventId = occurrence.getKey();
        AvailabilityListView list = new AvailabilityListView(host);
        shadowOf(Looper.getMainLooper()).idle();
        // Row count before the delete, compared after it.
        int rows = ((LinearLayout) list.findViewById(R.id.ll_availability)).getChildCount();

        // The occurrence's stored map is handed to the detail screen as the item to delete.
        Intent intent = new Intent().putExtra("availabilityItem", (HashMap<?, ?>) occurrence.getValue());
        Activity detail = Robolectric.buildActivity(Activity.class, intent).setup().get();
        AvailabilityPreferenceView view = new AvailabilityPreferenceView(detail);
        view.findViewById(R.id.iv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DataSnapshot after = Helper.clientOrgRef(host).child("org1").child("shifts").child("Availability")
                .child(Helper.getUserUid(host)).get().getResult();
        // Only the middle day loses the event; the first and last days keep it.
        assertFalse(after.child(middle).hasChild(eventId));
        assertTrue(after.child(day).hasChild(eventId));
        assertTrue(after.child(DateTimeUtils.formatWithPattern(day2, "yyyy-MM-dd")).hasChild(eventId));
        // The list is still listening, so it drops exactly one row.
        assertEquals(rows - 1, ((LinearLayout) list.findViewById(R.id.ll_availability)).getChildCount());
        assertTrue(detail.isFinishing());
    }
}
