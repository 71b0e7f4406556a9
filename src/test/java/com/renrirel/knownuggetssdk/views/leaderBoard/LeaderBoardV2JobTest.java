/*
 * Exercises LeaderBoardViewV2's paging. The first request is answered with two users, and the
 * recycler is laid out so the end of its list comes into view. The test then scans the request
 * node for a follow-up request. That request must have a different key, skip 2 (the number of rows
 * already received) and length 10, so the next page starts right after the rows shown.
 */
package com.renrirel.knownuggetssdk.views.leaderBoard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;

import adapters.LeaderboardPagedAdapter;

/** The paged board (V2): the board lists the answered users, and reaching the list's end asks for the page after them. */
@RunWith(RobolectricTestRunner.class)
public class LeaderBoardV2JobTest {

    private static HashMap<String, Object> user(String first) {
        HashMap<String, Object> u = new HashMap<>();
        u.put("firstName", first);
        return u;
    }

    @Test
    public void pagedBoardListsUsersAndAsksForTheNextPage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LeaderBoardViewV2 view = new LeaderBoardViewV2(activity, null);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();

        DatabaseReference board = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(activity)).getReference()
                .child("leaderboardRequest");
        // The last child is the view's first request; its key is kept so the follow-up can be told
        // apart from it.
        DataSnapshot first = null;
        for (DataSnapshot r : board.child("request").get().getResult().getChildren())
            first = r;
        HashMap<String, Object> response = new HashMap<>();
        response.put("createdAt", 1L);
        response.put("results", Arrays.asList(user("Ann"), user("Bo")));
        // Two results against a page length of 10 put the whole list on screen at once.
        board.child("response").child(first.getKey()).setValue(response);
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = view.findViewById(R.id.leaderboard_recycler_view);
        // Measuring and laying out at 1080 by 1920 puts both rows, and so the end of the list, on
        // screen; the idle afterwards runs whatever the scroll check posted.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();
        LeaderboardPagedAdapter adapter = (LeaderboardPagedAdapter) list.getAdapter();
        // The paged adapter keeps the answer's order, so item 1 is Bo.
        assertEquals("Bo", adapter.getItem(1).getUser().getFirstName());

        boolean asked = false;
        // Any request other than the first counts if it has skip 2 and length 10; the hasChild
        // check keeps requests without skip from reaching the cast.
        for (DataSnapshot r : board.child("request").get().getResult().getChildren())
            asked |= !r.getKey().equals(first.getKey()) && r.hasChild("skip") && ((Number) r.child("skip").getValue()).longValue() == 2L
                    && ((Number) r.child("length").getValue()).longValue() == 10L;
        assertTrue(asked);
    }
}
