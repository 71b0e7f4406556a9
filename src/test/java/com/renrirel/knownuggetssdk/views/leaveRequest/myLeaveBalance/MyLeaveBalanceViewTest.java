/*
 * Checks that MyLeaveBalanceView shows the signed-in user's leave balances for one year, one row
 * per leave type. Each test signs a user in through SignedIn and writes a balance record under
 * clientOrganizations/<org>/leaveRecords/balance/<year>/<uid>. It then builds the view on the host
 * and runs the main looper, so the database callbacks have filled the list before the assertions
 * run. The second test also steps the year back and checks the empty state.
 */
package com.renrirel.knownuggetssdk.views.leaveRequest.myLeaveBalance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.views.feed.RecyclerViewFeedTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/** The user's leave balances of this year are listed by leave name. */
@RunWith(RobolectricTestRunner.class)
public class MyLeaveBalanceViewTest {

    @Test
    public void listsThisYearsBalances() {
        RecyclerViewFeedTest.Host host = Robolectric.buildActivity(RecyclerViewFeedTest.Host.class).setup().get();
        // The returned uid keys the balance record, so the write below lands where the view reads
        // for this user.
        String uid = SignedIn.user(host, "orgJ3", "emp-j3");
        Map<String, Object> sick = new HashMap<>();
        sick.put("name", "Sick");
        sick.put("total", 6L);
        sick.put("remaining", 5L);
        Map<String, Object> casual = new HashMap<>();
        // Casual has no name field, yet the assertions expect its row to read Casual, so the row
        // label must come from the map key when name is absent.
        casual.put("total", 12L);
        casual.put("remaining", 4L);
        Map<String, Object> balance = new HashMap<>();
        balance.put("sick", sick);
        balance.put("Casual", casual);
        // The year segment is the current calendar year, which is the year the view opens on.
        SignedIn.root(host).child("clientOrganizations/orgJ3/leaveRecords/balance")
                .child(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))).child(uid).setValue(balance);

        MyLeaveBalanceView view = new MyLeaveBalanceView(host);
        host.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = view.findViewById(R.id.leave_balance_recycler_view);
        // RecyclerView creates child rows only during layout, so this measure and layout at a
        // fixed 1080 by 1920 size are needed; without them getChildAt below would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);

        assertEquals(2, list.getAdapter().getItemCount());
        // These assertions fix Casual at row 0 and Sick at row 1. The remaining count 4 is shown
        // as plain text.
        assertEquals("Casual", ((TextView) list.getChildAt(0).findViewById(R.id.tvLeaveName)).getText().toString());
        assertEquals("4", ((TextView) list.getChildAt(0).findViewById(R.id.tvLeaveRemaining)).getText().toString());
        assertEquals("Sick", ((TextView) list.getChildAt(1).findViewById(R.id.tvLeaveName)).getText().toString());
    }

    /** Stepping back to a year without a balance record empties the list and says so. */
    @Test
    public void aYearWithoutBalancesShowsTheEmptyMessage() {
        RecyclerViewFeedTest.Host host = Robolectric.buildActivity(RecyclerViewFeedTest.Host.class).setup().get();
        String uid = SignedIn.user(host, "orgJ3b", "emp-j3b");
        // Kept as a number so the expected header for the previous year can be computed below.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        Map<String, Object> sick = new HashMap<>();
        sick.put("name", "Sick");
        sick.put("remaining", 2L);
        // Only one leave type is written, by setting the sick child directly, so the first list
        // holds exactly one row.
        SignedIn.root(host).child("clientOrganizations/orgJ3b/leaveRecords/balance").child(String.valueOf(year))
                .child(uid).child("sick").setValue(sick);
        MyLeaveBalanceView view = new MyLeaveBalanceView(host);
        host.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = view.findViewById(R.id.leave_balance_recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());

        // Moves to the previous year, for which nothing was written.
        view.findViewById(R.id.backward_year_image_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // For a current year Y, the header reads Jan Y-1 to Dec Y-1, so one step back spans the
        // whole prior year.
        assertEquals("Jan " + (year - 1) + " to Dec " + (year - 1),
                ((TextView) view.findViewById(R.id.year_range_text_view)).getText().toString());
        assertEquals(0, list.getAdapter().getItemCount());
        TextView empty = view.findViewById(R.id.empty_text_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // An empty year both clears the adapter and shows the no_leave_balance string in the empty
        // text view.
        assertEquals(host.getString(R.string.no_leave_balance), empty.getText().toString());
    }
}
