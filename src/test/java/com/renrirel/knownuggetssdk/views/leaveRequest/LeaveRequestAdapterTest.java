/*
 * Tests LeaveRequestAdapter on its own, with no RecyclerView around it. Rows are created and bound
 * by calling onCreateViewHolder and onBindViewHolder directly. Filtering is driven by polling the
 * main looper until the filter's callback fires. The boolean constructor argument switches between
 * received requests, which show the requester's name, and the user's own requests, which show a
 * fixed leave label.
 */
package com.renrirel.knownuggetssdk.views.leaveRequest;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.views.leaveRequest.data.Requests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/** A leave request row: its half-day label, its status, the name search of received requests. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the manifest's MainApplication waits for the SDK core
public class LeaveRequestAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a request with the fields a row displays; the times are epoch milliseconds.
     */
    private static Requests request(String name, long start, long end, String halfDay, String status) {
        Requests r = new Requests();
        r.setName(name);
        r.setStartTime(start);
        r.setEndTime(end);
        r.setHalfDayLeaveType(halfDay);
        r.setStatus(status);
        return r;
    }

    private RecyclerView.ViewHolder bind(LeaveRequestAdapter adapter, int position) {
        // A bare FrameLayout is enough as the parent for inflation; the view type passed is 0.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        adapter.onBindViewHolder(holder, position);
        return holder;
    }

    /**
     * Reads a row's TextView text by id; the cast fails if the id belongs to another view type.
     */
    private static String text(RecyclerView.ViewHolder holder, int id) {
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    // The filter works on its own thread and publishes on the main looper.
    private static void filter(LeaveRequestAdapter adapter, String text) throws InterruptedException {
        // A single-element array lets the lambda set a flag, since a plain local captured by a
        // lambda cannot be reassigned.
        final boolean[] done = new boolean[1];
        adapter.getFilter().filter(text, count -> done[0] = true);
        // Polls up to 200 times at 10 ms, about two seconds, idling the main looper each time so
        // the published result is delivered; if the filter never finishes, the loop just ends and
        // the next assert fails.
        for (int i = 0; i < 200 && !done[0]; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void oneDayLeaveShowsItsHalfAndMultiDayLeaveItsRange() {
        Calendar day = Calendar.getInstance();
        // clear() drops the current time's fields, so the date is exactly 5 March 2026 at 09:00 in
        // the default time zone.
        day.clear();
        day.set(2026, Calendar.MARCH, 5, 9, 0);
        long start = day.getTimeInMillis();
        day.add(Calendar.DAY_OF_MONTH, 1);
        // One day later, so the second request spans two dates.
        long nextDay = day.getTimeInMillis();

        final Requests[] clicked = new Requests[1];
        LeaveRequestAdapter adapter = new LeaveRequestAdapter(r -> clicked[0] = r, true, context);
        // The first request starts and ends at the same moment, a one-day pm leave; the second
        // runs into the next day as a full leave.
        adapter.setReceivedLeaveApplicationList(new ArrayList<>(Arrays.asList(
                request("Asha", start, start, "pm", "Approved"),
                request("Ben", start, nextDay, "full", "pending"))));

        RecyclerView.ViewHolder first = bind(adapter, 0);
        assertEquals("Asha", text(first, R.id.leave_request_name));
        // A one-day leave shows its date as dd/MM/yyyy, a bar, then the half-day label: 05/03/2026
        // | followed by the pm string.
        assertEquals("05/03/2026 | " + context.getString(R.string.half_day_pm), text(first, R.id.leave_request_duration));
        // The capitalised Approved still maps to the approved string resource.
        assertEquals(context.getString(R.string.approved), text(first, R.id.leave_request_status));

        RecyclerView.ViewHolder second = bind(adapter, 1);
        // A multi-day leave shows start to end with no half-day label, even though full was given.
        assertEquals("05/03/2026 to 06/03/2026", text(second, R.id.leave_request_duration));
        assertEquals(context.getString(R.string.pending), text(second, R.id.leave_request_status));

        // Clicking the row container passes the request bound at that position to the listener
        // given to the constructor.
        second.itemView.findViewById(R.id.leave_request_container).performClick();
        assertEquals("Ben", clicked[0].getName());
    }

    @Test
    public void ownRequestsShowTheLeaveLabelInsteadOfAName() {
        LeaveRequestAdapter adapter = new LeaveRequestAdapter(null, false, context);
        adapter.setReceivedLeaveApplicationList(new ArrayList<>(Arrays.asList(request("Asha", 1, 1, "am", "rejected"))));
        RecyclerView.ViewHolder holder = bind(adapter, 0);
        // With false, the name column shows the leave label, not Asha.
        assertEquals(context.getString(R.string.leave_request), text(holder, R.id.leave_request_name));
        assertEquals(context.getString(R.string.rejected), text(holder, R.id.leave_request_status));
    }

    @Test
    public void searchKeepsTheRequestsWhoseNameContainsTheText() throws InterruptedException {
        ArrayList<Requests> all = new ArrayList<>(Arrays.asList(
                request("Asha Rao", 1, 1, "full", "pending"),
                request("Ben", 1, 1, "full", "pending"),
                request("Sasha", 1, 1, "full", "pending")));
        LeaveRequestAdapter adapter = new LeaveRequestAdapter(null, true, context);
        adapter.setReceivedLeaveApplicationList(all);

        // ASH matches Asha Rao and Sasha regardless of case, but not Ben, so two rows remain.
        filter(adapter, "ASH");
        assertEquals(2, adapter.getItemCount());

        // An empty text restores the full list in its original order, so position 1 is Ben again.
        filter(adapter, "");
        assertEquals(3, adapter.getItemCount());
        assertEquals("Ben", text(bind(adapter, 1), R.id.leave_request_name));
    }
}
