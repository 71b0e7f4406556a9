/*
 * Robolectric tests of the completed-tasks list. signedInHost signs in user u1 with a custom
 * token, clears org1, and writes the author u2. completed writes both the task nugget and u1's
 * completion entry, and the view joins the two. Rows appear only after layout lays out the list,
 * and the tests read them by position. tap sends raw touches through the list to reach the host's
 * listener, and the paging test scrolls to the last row to pull in the next page.
 */
package com.renrirel.knownuggetssdk.views.task;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.CustomTokens;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * Completed list: CompletedIssuesView shows the signed-in user's completed tasks (newest
 * completion first, with the author's name) and a tap hands the item to the host.
 */
@RunWith(RobolectricTestRunner.class)
public class CompletedIssuesJobTest {

    /**
     * Keeps the last clicked nugget and author, so the test can check what the view handed over.
     */
    public static class Host extends Activity implements CompletedIssuesView.CompletedTaskViewListener {
        Nugget clicked;
        User clickedAuthor;

        @Override
        public void onCompleteTaskClicked(Nugget nugget, User author) {
            clicked = nugget;
            clickedAuthor = author;
        }
    }

    @Test
    public void listsCompletedTasksAndOpensTappedOne() {
        Host host = signedInHost();
        DatabaseReference org = Helper.clientOrgRef(host).child("org1");
        // n2's completion is 500,000 ms later than n1's, so it is expected first.
        completed(org, "n1", "Fix the fridge", 1_700_000_000_000L);
        completed(org, "n2", "Clean the yard", 1_700_000_500_000L);

        CompletedIssuesView view = new CompletedIssuesView(host);
        shadowOf(Looper.getMainLooper()).idle();
        // A height of 800 is enough to lay out both rows.
        RecyclerView list = layout(view, 800);

        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Clean the yard", title(list, 0));
        // The author's full name comes from users/u2, joined in from the nugget's author field.
        assertEquals("Ada Lovelace", ((TextView) list.getChildAt(0).findViewById(R.id.completedRowAuthor)).getText().toString());
        assertEquals("Fix the fridge", title(list, 1));

        // Row 1 is n1, the older completion.
        tap(list, list.getChildAt(1));
        assertEquals("n1", host.clicked.getKey());
        // The author passed to the listener is the User read from users/u2.
        assertEquals("Ada", host.clickedAuthor.getFirstName());
    }

    /** The list holds the ten latest completions; reaching its last row asks for ten more. */
    @Test
    public void scrollingToTheLastRowLoadsTheNextPage() {
        Host host = signedInHost();
        DatabaseReference org = Helper.clientOrgRef(host).child("org1");
        // Completion times are 1,000 ms apart and grow with i, so Task 12 is the newest and is
        // expected at row 0.
        for (int i = 1; i <= 12; i++) {
            completed(org, "n" + i, "Task " + i, 1_700_000_000_000L + i * 1000L);
        }

        CompletedIssuesView view = new CompletedIssuesView(host);
        shadowOf(Looper.getMainLooper()).idle();
        // Only 200 pixels are laid out, so not all ten rows are bound before scrolling.
        RecyclerView list = layout(view, 200);
        // The first page is capped at ten even though twelve completions exist.
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals("Task 12", title(list, 0));

        // Scrolling to row 9, the last of the first page, and laying out again binds that row. The
        // idle then delivers the second page, which brings the count to 12.
        list.scrollToPosition(9);
        layout(view, 200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, list.getAdapter().getItemCount());
    }

    /**
     * Both tests use org1, so its node is cleared before the author is written, and counts from
     * another test's writes cannot creep in. The primary organization is saved before clientOrgRef
     * is used, and sign-in makes u1 the user whose completedTasks node the view reads.
     */
    private static Host signedInHost() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        DataUtils.savePrimaryOrganization(host, "org1");
        FirebaseApp app = KnowNuggetsSDK.getInstance().getAppInstance(host);
        FirebaseAuth.getInstance(app).signInWithCustomToken(CustomTokens.mint("u1"));
        DatabaseReference org = Helper.clientOrgRef(host).child("org1");
        org.removeValue();
        Map<String, Object> author = new HashMap<>();
        author.put("firstName", "Ada");
        author.put("lastName", "Lovelace");
        org.child("users").child("u2").setValue(author);
        return host;
    }

    /**
     * The nugget's own createdAt is the same old value for every task. Only the entry's createdAt
     * under completedTasks/u1 varies, so that is what orders the list.
     */
    private static void completed(DatabaseReference org, String key, String name, long completedAt) {
        Map<String, Object> nugget = new HashMap<>();
        nugget.put("name", name);
        nugget.put("author", "u2");
        nugget.put("createdAt", 1_600_000_000_000L);
        nugget.put("organization", "org1");
        nugget.put("type", "tasklist");
        org.child("nuggets").child("tasklist").child(key).setValue(nugget);
        Map<String, Object> entry = new HashMap<>();
        entry.put("author", "u2");
        entry.put("createdAt", completedAt);
        org.child("completedTasks").child("u1").child(key).setValue(entry);
    }

    /**
     * The width is exact at 480 and the height is the given value, so the number of rows laid out
     * depends on the height.
     */
    private static RecyclerView layout(View view, int height) {
        RecyclerView list = view.findViewById(R.id.task_recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
        return list;
    }

    private static String title(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.completedRowTitle)).getText().toString();
    }

    /**
     * The touches are dispatched to the list at 10 px inside the row's top-left corner, so the
     * click goes through the list's own touch handling.
     */
    private static void tap(RecyclerView list, View row) {
        float x = row.getLeft() + 10;
        float y = row.getTop() + 10;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down, at the same point, which is well inside
        // Android's long-press timeout, so it counts as a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
