/*
 * Writes and reads one quiz's progress node in the Firebase Realtime Database. Every path goes
 * through progressRef, and every write and fetchResult first pass canWrite, so nothing happens
 * without a signed-in user and a nugget key. Timestamps are ServerValue.TIMESTAMP, filled in by
 * the server rather than the device clock. Writes return nothing, so callers see no result or
 * error; the two fetches return Bolts tasks completed by single-value listeners.
 */
package analytics;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import bolts.Task;
import bolts.TaskCompletionSource;

/**
 * Quiz and survey progress of the signed-in user in the realtime database, under
 * clientOrganizations/{org}/quizProgress/{uid}/{parentKey}/{nuggetKey} (parentKey is the playlist
 * or course; a nugget without one is kept under its own key). Responses go to "res/{index}" as
 * {r: answer, c: server time}; attempts, score and consumption sit beside them. The quiz result
 * and report pages read the same node back; their page address is config/webview_quiz_summary_url.
 */
public abstract class AnalyticsTracker {

    /**
     * Uses the database of the FirebaseApp that KnowNuggetsSDK returns for this context, so every
     * path below resolves there.
     */
    private static DatabaseReference root(Context context) {
        return FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference();
    }

    /**
     * With a null or empty parentKey the nugget key is used twice: parent null and nugget "q1"
     * give .../quizProgress/{uid}/q1/q1, while parent "c7" gives .../{uid}/c7/q1.
     */
    private static DatabaseReference progressRef(Context context, String parentKey, String nuggetKey) {
        return root(context)
                .child("clientOrganizations")
                .child(DataUtils.getOrganization(context))
                .child("quizProgress")
                .child(Helper.getUserUid(context))
                .child(parentKey == null || parentKey.isEmpty() ? nuggetKey : parentKey)
                .child(nuggetKey);
    }

    /**
     * The key is checked first, so a null or empty key returns false before any Helper call.
     */
    private static boolean canWrite(Context context, String nuggetKey) {
        return nuggetKey != null && !nuggetKey.isEmpty() && Helper.isAuthenticated(context) && Helper.getUser(context) != null;
    }

    public static void recordStart(Context context, String parentKey, String nuggetKey) {
        if (!canWrite(context, nuggetKey)) return;
        // setValue overwrites startedAt on each call, so it holds the latest start, not the first.
        progressRef(context, parentKey, nuggetKey).child("startedAt").setValue(ServerValue.TIMESTAMP);
    }

    /** Marks the course (the parent) as started as well as the quiz inside it. */
    public static void recordCourseStart(Context context, String courseKey, String nuggetKey) {
        // Unlike the other writes, an empty course key stops the call rather than falling back to
        // the nugget's own key.
        if (!canWrite(context, nuggetKey) || courseKey == null || courseKey.isEmpty()) return;
        Map<String, Object> update = new HashMap<>();
        update.put("courseStartedAt", ServerValue.TIMESTAMP);
        update.put("courseId", courseKey);
        // updateChildren sets only these two fields, leaving responses, score and attempts in the
        // node as they are.
        progressRef(context, courseKey, nuggetKey).updateChildren(update);
    }

    /**
     * One slot per question index: answering the same index again replaces both the answer and its
     * time.
     */
    private static void recordResponse(Context context, int index, Object response, String parentKey, String nuggetKey) {
        if (!canWrite(context, nuggetKey)) return;
        Map<String, Object> res = new HashMap<>();
        res.put("r", response);
        res.put("c", ServerValue.TIMESTAMP);
        // The index becomes a string child key, so index 3 writes res/3.
        progressRef(context, parentKey, nuggetKey).child("res").child(String.valueOf(index)).setValue(res);
    }

    /**
     * All four response variants differ only in declared type and forward to recordResponse, which
     * stores the value under r as given.
     */
    public static void recordTextResponse(Context context, int index, String response, String parentKey, String nuggetKey) {
        recordResponse(context, index, response, parentKey, nuggetKey);
    }

    public static void recordListResponse(Context context, int index, ArrayList response, String parentKey, String nuggetKey) {
        recordResponse(context, index, response, parentKey, nuggetKey);
    }

    public static void recordSingleResponse(Context context, int index, String response, String parentKey, String nuggetKey) {
        recordResponse(context, index, response, parentKey, nuggetKey);
    }

    public static void recordMultipleResponse(Context context, int index, ArrayList response, String parentKey, String nuggetKey) {
        recordResponse(context, index, response, parentKey, nuggetKey);
    }

    /** One attempt of a course quiz: its "correct/total" score and whether it passed. */
    public static void recordAttempt(Context context, String score, String parentKey, String nuggetKey, boolean passed) {
        if (!canWrite(context, nuggetKey)) return;
        Map<String, Object> attempt = new HashMap<>();
        attempt.put("score", score);
        attempt.put("passed", passed);
        attempt.put("c", ServerValue.TIMESTAMP);
        DatabaseReference ref = progressRef(context, parentKey, nuggetKey);
        // push() adds a child with a new time-ordered key, so each attempt is kept beside the
        // earlier ones instead of replacing them.
        ref.child("attempts").push().setValue(attempt);
        Map<String, Object> update = new HashMap<>();
        update.put("score", score);
        // Beside the history the node keeps the latest score and outcome: passed true writes s =
        // "passed", false writes "failed".
        update.put("s", passed ? "passed" : "failed");
        ref.updateChildren(update);
    }

    public static void recordAttemptCount(Context context, String parentKey, String nuggetKey, long attempted) {
        if (!canWrite(context, nuggetKey)) return;
        // Overwrites the count with the caller's value; nothing increments here, so the caller
        // keeps the running total.
        progressRef(context, parentKey, nuggetKey).child("attempted").setValue(attempted);
    }

    /** Attempt count of a quiz opened from the feed (no parent). */
    public static void recordAttemptTime(Context context, String nuggetKey, long attempted) {
        if (!canWrite(context, nuggetKey)) return;
        Map<String, Object> update = new HashMap<>();
        update.put("attempted", attempted);
        update.put("attemptedAt", ServerValue.TIMESTAMP);
        // A null parent resolves to quizProgress/{uid}/{nuggetKey}/{nuggetKey}, the node the other
        // writes use for a quiz without a parent.
        progressRef(context, null, nuggetKey).updateChildren(update);
    }

    public static void recordConsumption(Context context, String score, String parentKey, String nuggetKey) {
        if (!canWrite(context, nuggetKey)) return;
        Map<String, Object> update = new HashMap<>();
        update.put("score", score);
        update.put("consumedAt", ServerValue.TIMESTAMP);
        // Shares the score field with recordAttempt, so whichever write lands last wins.
        progressRef(context, parentKey, nuggetKey).updateChildren(update);
    }

    /** The stored progress of the quiz (responses, score, attempts); fails when there is none. */
    public static Task fetchResult(Context context, String parentKey, String nuggetKey) {
        final TaskCompletionSource tcs = new TaskCompletionSource();
        // Fails at once with the same check the writes use instead of reading without a user or
        // key.
        if (!canWrite(context, nuggetKey)) {
            tcs.setError(new IllegalStateException("no signed-in user or quiz key"));
            return tcs.getTask();
        }
        progressRef(context, parentKey, nuggetKey).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // An object node comes back as a map; an absent node (null) or a bare value fails
                // the task instead.
                if (dataSnapshot.getValue() instanceof HashMap) {
                    tcs.trySetResult(dataSnapshot.getValue());
                } else {
                    tcs.trySetError(new IllegalStateException("no result for " + nuggetKey));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A denied or cancelled read fails the task with the database error as an
                // exception.
                tcs.trySetError(databaseError.toException());
            }
        });
        return tcs.getTask();
    }

    /**
     * Same node and same task as fetchResult.
     */
    public static Task getQuizReport(Context context, String parentKey, String nuggetKey) {
        return fetchResult(context, parentKey, nuggetKey);
    }

    /** Address of the quiz summary page; null when the config holds none. */
    public static Task fetchSummary(Context context) {
        final TaskCompletionSource tcs = new TaskCompletionSource();
        DatabaseReference ref = root(context).child("config").child("webview_quiz_summary_url");
        // keepSynced keeps this config node cached locally, so later reads can answer from the
        // local copy.
        ref.keepSynced(true);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Object url = dataSnapshot.getValue();
                // Any value that is not a string, including an absent node, completes with null
                // rather than an error.
                tcs.trySetResult(url instanceof String ? url : null);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                tcs.trySetError(databaseError.toException());
            }
        });
        return tcs.getTask();
    }

    /**
     * Same task as fetchSummary.
     */
    public static Task getQuizSummaryUrl(Context context) {
        return fetchSummary(context);
    }
}
