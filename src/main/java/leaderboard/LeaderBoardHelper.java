/*
 * fetchLeaderBoards writes a request node, then listens on the response node named by the
 * request's push key; the first non-empty response detaches the listener and reaches exactly one
 * Callback method. Only one request is awaited at a time. responseRef and responseListener hold
 * it, and both a new fetch and release drop the earlier wait, whose callback then never fires.
 */
package leaderboard;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.modelClasses.leaderBoard.LeaderBoardResponse;
import com.renrirel.knownuggetssdk.modelClasses.leaderBoard.LeaderBoardResult;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import java.util.HashMap;
import java.util.List;

/**
 * Asks for one month's leaderboard the way Helper.getLeaderboard asks for the overall one: a request
 * under leaderboardRequest/request, answered under leaderboardRequest/response with the same key.
 */
public class LeaderBoardHelper {

    public interface Callback {
        void onLeaderBoardSuccess(List<LeaderBoardResult> result);

        void onEmptyLeaderboard();

        void onFailure(Exception e);
    }

    private DatabaseReference responseRef;
    private ValueEventListener responseListener;

    /** month is two digits ("03"), year four. */
    public void fetchLeaderBoards(Context context, String month, String year, final Callback callback) {
        release();
        DatabaseReference board = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                .getReference().child("leaderboardRequest");
        HashMap<String, Object> request = new HashMap<>();
        request.put("createdAt", System.currentTimeMillis());
        request.put("organization", DataUtils.getOrganization(context));
        request.put("month", month);
        request.put("year", year);
        // push generates a unique key, and the same key names the node the answer is expected
        // under.
        DatabaseReference requestRef = board.child("request").push();
        requestRef.setValue(request);

        responseRef = board.child("response").child(requestRef.getKey());
        responseListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A value listener first reports the node's current state, which stays empty until
                // the answer is written, so empty snapshots are skipped and the wait goes on.
                if (snapshot.getValue() == null) {
                    return;
                }
                LeaderBoardResponse response = snapshot.getValue(LeaderBoardResponse.class);
                // Detached before calling back, so a later change to the response node cannot
                // report a second time.
                release();
                // Failure happens only when the response cannot be read, or when it is
                // unsuccessful without results. An unsuccessful response with an empty results
                // list is reported as empty, and one with results as success.
                if (response == null || (!response.isSuccess() && response.getResults() == null)) {
                    callback.onFailure(new Exception("leaderboard request failed"));
                } else if (response.getResults() == null || response.getResults().isEmpty()) {
                    callback.onEmptyLeaderboard();
                } else {
                    callback.onLeaderBoardSuccess(response.getResults());
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // A cancelled listen also ends the wait before it is reported.
                release();
                callback.onFailure(error.toException());
            }
        };
        responseRef.addValueEventListener(responseListener);
    }

    /** Stops waiting for the pending response, if any. */
    public void release() {
        if (responseRef != null && responseListener != null) {
            responseRef.removeEventListener(responseListener);
        }
        responseRef = null;
        responseListener = null;
    }
}
