/*
 * Checks LeaderBoardLiveView with a signed-in user. The view posts a request for the current month
 * and year. The first test answers it with five ranked results and reads back the podium fields
 * and the rank list. The second test never answers and lets more than ten seconds of looper time
 * pass, so the view falls back to its empty state. Both tests find the view's request through
 * myRequest, filtered to this file's organization.
 */
package com.renrirel.knownuggetssdk.views.leaderBoard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.SignedIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The live board: this month's board shows its top three above the list of the other ranks. */
@RunWith(RobolectricTestRunner.class)
public class LeaderBoardLiveViewTest {

    @Test
    public void showsTheTopThreeAndTheOtherRanks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The returned uid is reused as the first result's id, so the view can tell that rank one
        // is the signed-in user.
        String uid = SignedIn.user(activity, "orgL1live", "emp-l1");
        LeaderBoardLiveView view = new LeaderBoardLiveView(activity);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();

        DataSnapshot request = myRequest(activity);
        Calendar now = Calendar.getInstance();
        // Calendar months count from zero, so one is added and the value is zero-padded, e.g.
        // March gives 2 + 1 = 3, written as 03; the year goes as a plain string.
        assertEquals(String.format("%02d", now.get(Calendar.MONTH) + 1), request.child("month").getValue());
        assertEquals(String.valueOf(now.get(Calendar.YEAR)), request.child("year").getValue());
        List<Object> results = new ArrayList<>();
        // Five results ranked 1 to 5: the first three fill the podium and the other two go to the
        // rank list.
        results.add(result(uid, "Me", 50L, 1L));
        results.add(result("u2", "Bo", 40L, 2L));
        results.add(result("u3", "Cy", 30L, 3L));
        results.add(result("u4", "Di", 20L, 4L));
        results.add(result("u5", "Ed", 10L, 5L));
        Map<String, Object> response = new HashMap<>();
        response.put("success", true);
        response.put("results", results);
        board(activity).child("response").child(request.getKey()).setValue(response);
        shadowOf(Looper.getMainLooper()).idle();

        // First place shows You instead of Me because its id equals the signed-in uid.
        assertEquals("You", text(view, R.id.firstName));
        assertEquals("Bo", text(view, R.id.secondName));
        // Third place's points come from points.overall, here 30 for Cy.
        assertEquals("30", text(view, R.id.thirdPoints));
        RecyclerView ranks = view.findViewById(R.id.rankList);
        // A RecyclerView binds no holders until it is measured and laid out; without these two
        // calls findViewHolderForAdapterPosition below returns null.
        ranks.measure(0, 0);
        ranks.layout(0, 0, 1000, 2000);
        // Only ranks 4 and 5, Di and Ed, become list rows, so adapter position 0 is Di.
        assertEquals(2, ranks.getAdapter().getItemCount());
        assertEquals("Di", ((TextView) ranks.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.leaderboard_name)).getText().toString());
    }

    /** Without an answer in ten seconds the board shows its empty state. */
    @Test
    public void showsTheEmptyStateWhenNoAnswerComes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SignedIn.user(activity, "orgL1live", "emp-l1b");
        LeaderBoardLiveView view = new LeaderBoardLiveView(activity);
        activity.setContentView(view);
        // Idling eleven seconds of looper time runs delayed work due within that span; a plain
        // idle would run only what is due now and leave the progress showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));

        assertEquals(View.VISIBLE, view.findViewById(R.id.emptyContainer).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.progressContainer).getVisibility());
        assertEquals("No leaderboard for this month yet", text(view, R.id.emptyText));
    }

    /**
     * The request and response trees both hang off this node of the signed-in user's database
     * root.
     */
    private static DatabaseReference board(Activity activity) {
        return SignedIn.root(activity).child("leaderboardRequest");
    }

    /** The newest request with a month: this view's (the stand-in's tree lives for the whole run). */
    private static DataSnapshot myRequest(Activity activity) {
        // Later matches overwrite earlier ones, so the one kept is the last in the snapshot's
        // child order; null is returned when nothing matches, and the caller then fails on getKey.
        DataSnapshot mine = null;
        for (DataSnapshot r : board(activity).child("request").get().getResult().getChildren())
            if (r.hasChild("month") && "orgL1live".equals(r.child("organization").getValue()))
                mine = r;
        return mine;
    }

    /**
     * Builds one response entry in the shape the view reads: id, name, rank, and a points map
     * holding overall.
     */
    private static Map<String, Object> result(String id, String name, long overall, long rank) {
        Map<String, Object> r = new HashMap<>();
        r.put("id", id);
        r.put("name", name);
        r.put("rank", rank);
        r.put("points", Map.of("overall", overall));
        return r;
    }

    /**
     * Reads a TextView's text by id; an id that is missing from the view makes this throw a
     * NullPointerException.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
