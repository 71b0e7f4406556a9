/*
 * Drives LeaderBoardViewV1 through one request-and-answer round trip against the Firebase database
 * of the SDK's app instance. The view posts its request, and the test reads the newest child under
 * leaderboardRequest/request to check the paging window. It then writes an answer under response
 * using that request's key, and checks that the list fills and the progress indicator hides. The
 * order matters: the request exists only after the main looper has idled once, and the answer must
 * carry the same key so it pairs with that request.
 */
package com.renrirel.knownuggetssdk.views.leaderBoard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.modelClasses.LeaderboardItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;

/** With no badge in the intent the leaderboard asks for the first ten users and lists them in rank order. */
@RunWith(RobolectricTestRunner.class)
public class LeaderBoardJobTest {

    /**
     * Builds the smallest result entry the list reads: a map holding only firstName, which later
     * comes back as the LeaderboardItem's user first name.
     */
    private static HashMap<String, Object> user(String first) {
        HashMap<String, Object> u = new HashMap<>();
        u.put("firstName", first);
        return u;
    }

    @Test
    public void masterLeaderboardListsTheAnsweredUsers() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LeaderBoardViewV1 view = new LeaderBoardViewV1(activity, null);
        activity.setContentView(view);
        // Idling runs the work the view posted on attach, so its request is in the database before
        // the test searches for it.
        shadowOf(Looper.getMainLooper()).idle();

        DatabaseReference board = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(activity)).getReference()
                .child("leaderboardRequest");
        DataSnapshot request = null;
        for (DataSnapshot r : board.child("request").get().getResult().getChildren())
            request = r; // its own request is the newest; other tests may leave theirs in the stand-in
        // Skip 0 with length 10 is the first page, ranks one to ten.
        assertEquals(0L, ((Number) request.child("skip").getValue()).longValue());
        assertEquals(10L, ((Number) request.child("length").getValue()).longValue());

        HashMap<String, Object> response = new HashMap<>();
        response.put("createdAt", 1L);
        response.put("results", Arrays.asList(user("Ann"), user("Bo")));
        // The answer is keyed by the request's own key; written under any other key it would not
        // pair with the view's request.
        board.child("response").child(request.getKey()).setValue(response);
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = view.findViewById(R.id.leaderboardList);
        // Two results in gives two rows out, in order, so index 1 is Bo, the second result.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Bo", ((LeaderboardItem) list.getAdapter().getItem(1)).getUser().getFirstName());
        // Once the answer has been shown, the progress indicator is hidden.
        assertEquals(View.GONE, view.findViewById(R.id.leaderboardProgress).getVisibility());
    }
}
