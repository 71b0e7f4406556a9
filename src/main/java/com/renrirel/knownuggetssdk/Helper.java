/*
 * Wraps Firebase Realtime Database and Storage reads and writes for the signed-in user in static
 * methods, and turns callback results into Bolts tasks through TaskCompletionSource.
 * Organization-scoped paths start at clientOrganizations/<org>, with the org taken from
 * DataUtils.getOrganization and the user from getUserUid. Analytics, attendance, likes and the
 * request queues sit at the database root instead. Several server-side operations share one
 * pattern: push a map under <name>/request, then listen on <name>/response/<same push key> for the
 * reply. The static fields hold shared state: resolve fills currentUser and currentOrganization,
 * other methods load currentUser from shared preferences, and storage paths read its organization.
 */
package com.renrirel.knownuggetssdk;

import android.content.Context;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.renrirel.knownuggetssdk.modelClasses.Group;
import com.renrirel.knownuggetssdk.modelClasses.LeaderboardResponse;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.Organization;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.shiftSchedule.ShiftLocation;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.EntityValidators;
import com.renrirel.knownuggetssdk.utils.LogHelper;
import com.renrirel.knownuggetssdk.views.beaconUserList.model.KBeacon;
import com.renrirel.knownuggetssdk.views.course.mycourses.model.data.MyCourses;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.database.DatabaseException;
import com.renrirel.knownuggetssdk.modelClasses.OverallLeaderboardResponse;
import com.renrirel.knownuggetssdk.modelClasses.task.TaskLaborType;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.renrirel.knownuggetssdk.modelClasses.FeedItem;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;
import java.util.Map;
import java.util.UUID;
import bolts.Continuation;
import bolts.TaskCompletionSource;
import android.content.SharedPreferences;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renrirel.knownuggetssdk.modelClasses.Badge;
import com.renrirel.knownuggetssdk.modelClasses.BadgeResponse;
import com.renrirel.knownuggetssdk.modelClasses.Comment;
import com.renrirel.knownuggetssdk.modelClasses.CommentListItem;
import com.renrirel.knownuggetssdk.modelClasses.CompletedTaskIds;
import com.renrirel.knownuggetssdk.modelClasses.NuggetData;
import com.renrirel.knownuggetssdk.utils.PrefsStore;
import com.renrirel.knownuggetssdk.views.course.mycourses.model.data.Course;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent;
import com.renrirel.knownuggetssdk.modelClasses.Hit;
import com.renrirel.knownuggetssdk.modelClasses.Hotword;
import com.renrirel.knownuggetssdk.modelClasses.HotwordCollection;
import com.renrirel.knownuggetssdk.modelClasses.ImageItem;
import com.renrirel.knownuggetssdk.modelClasses.NuggetAlias;
import com.renrirel.knownuggetssdk.modelClasses.PlaylistResponse;
import com.renrirel.knownuggetssdk.modelClasses.Preferences;
import com.renrirel.knownuggetssdk.modelClasses.Project;
import com.renrirel.knownuggetssdk.modelClasses.TaskImage;
import com.renrirel.knownuggetssdk.utils.FileLogger;
import java.util.Iterator;
import java.util.Timer;
import com.renrirel.knownuggetssdk.modelClasses.FeedListItem;
import com.renrirel.knownuggetssdk.modelClasses.HistoryRemark;
import com.renrirel.knownuggetssdk.modelClasses.Notification;
import com.renrirel.knownuggetssdk.modelClasses.RelatedNuggetsResponse;
import com.renrirel.knownuggetssdk.modelClasses.SharedHistoryRemarkWrapper;
import com.renrirel.knownuggetssdk.modelClasses.SharedTaskProgress;
import com.renrirel.knownuggetssdk.modelClasses.Tag;
import com.renrirel.knownuggetssdk.modelClasses.TaskRemark;
import com.renrirel.knownuggetssdk.modelClasses.TaskStatus;
import com.renrirel.knownuggetssdk.modelClasses.chat.RecentChat;
import com.renrirel.knownuggetssdk.modelClasses.chat.RecentChatData;
import com.renrirel.knownuggetssdk.utils.FileUploader;
import com.renrirel.knownuggetssdk.utils.OfflineDbHelper;
import java.util.Collections;
import java.util.HashSet;
import android.os.Handler;
import bolts.CancellationToken;
import bolts.Task;
import com.renrirel.knownuggetssdk.modelClasses.FeedItemData;
import comments.CommentCounter;
import com.renrirel.knownuggetssdk.modelClasses.KNInstanceCredentials;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import com.renrirel.knownuggetssdk.modelClasses.feed.Feed;

/**
 * Static entry points for reading and writing this SDK's records in the database; callers get
 * results through returned tasks or by fire-and-forget writes.
 *
 * Static helpers that write a user's progress, analytics events and requests into the Firebase
 * Realtime Database. Paths are built from the organization key returned by
 * DataUtils.getOrganization and from getUserUid, so both must be non-null before any call, because
 * child() does not accept a null path segment.
 */
@Instrumented
public class Helper {

    /**
     * Profile of the signed-in user, shared across the class. resolve sets it only while it is
     * null. checkOut, checkIn, getUploadTask and uploadImageToSubTask load it from shared
     * preferences when it is null, because their storage paths need its organization. Other
     * readers fall back to getUserFromSharedPrefs without storing the result.
     */
    public static User currentUser;
    /**
     * Organization details last loaded by resolve from clientOrganizations/<org>/details. resolve
     * also persists them through saveUserOrganization, so getUserOrganizationFromSharedPrefs can
     * return them after a restart.
     */
    public static Organization currentOrganization;
    /**
     * handleCommand stores "START_LOG", "SEND_LOG" or "STOP_LOG" here, taken from a nugget's first
     * payload command. Any unrecognised command stores "STOP_LOG".
     */
    public static String cachedDbKey;
    /** The GCP key last saved (saveGCPkeyInPref); FileLogger reads it. */
    public static String gcpKey;

    /**
     * Most organization-scoped paths in this class start from this node. The database belongs to
     * the SDK's FirebaseApp for the context, not the default app, so everything built from here
     * shares that app's database and auth session.
     */
    public static DatabaseReference clientOrgRef(Context ctx) {
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(ctx));
        return firebaseDatabase.getReference().child("clientOrganizations");

    }

    /**
     * Returns the same node, but looks up the FirebaseApp by its registered name.
     * FirebaseApp.getInstance throws IllegalStateException when no app with that name has been
     * initialised.
     */
    public static DatabaseReference clientOrgRef(String appName) {
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance(FirebaseApp.getInstance(appName));
        return firebaseDatabase.getReference().child("clientOrganizations");
    }

    //--------------------------------------------Get Leaderboard-----------------------------------------------------------------------------//

    /**
     * Requests a page of the leaderboard and delivers the results once the response arrives.
     *
     * @param badge set the badge name to be filtered
     * @param skip  to be skipped
     * @param take  length of list
     */
    public static Task getLeaderboard(Context context, String badge, int skip, int take) {
        // The task is raw and resolves with whatever LeaderboardResponse.getResults returns. It
        // completes only after leaderboardRequest/response/<key> receives a value; this method
        // never writes that node itself.
        final TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        HashMap<String, Object> reqParams = new HashMap<>();
        // Device clock in milliseconds, not a server timestamp.
        reqParams.put("createdAt", System.currentTimeMillis());
        reqParams.put("badge", badge);
        reqParams.put("skip", skip);
        reqParams.put("length", take);
        // The organization comes from DataUtils here. The overload without a badge reads it from
        // currentUser or shared preferences instead.
        reqParams.put("organization", DataUtils.getOrganization(context));
        // push() creates a unique, time-ordered key on the client. The key is therefore known
        // before the write and is reused below to address the matching response node.
        DatabaseReference requestRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("leaderboardRequest").child("request").push();
        final String key = requestRef.getKey();

        // The outcome of the write is not observed; the returned task reflects only the response
        // node.
        requestRef.setValue(reqParams);

        DatabaseReference responseRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("leaderboardRequest").child("response").child(key);

        // The listener stays attached. It first fires with an empty snapshot while no response
        // exists, and the null check skips that. It fires again when the response is written. It
        // is not removed after the result is set.
        responseRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    LeaderboardResponse response = dataSnapshot.getValue(LeaderboardResponse.class);
                    if (response != null) {
                        // Only a response that deserialises to a non-null LeaderboardResponse
                        // completes the task; a value that maps to null leaves it pending.
                        taskCompletionSource.setResult(response.getResults());
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // trySetError returns false instead of throwing when the task has already
                // finished.
                taskCompletionSource.trySetError(databaseError.toException());
            }
        });
        return taskCompletionSource.getTask();
    }//end of leaderboard method

    /**
     * Loads every group of the organization in one read and filters on the client. The download
     * therefore grows with the total number of groups, not with the user's memberships.
     */
    public static Task<ArrayList<Group>> getMyGroups(Context context) {
        final TaskCompletionSource<ArrayList<Group>> taskCompletionSource = new TaskCompletionSource<>();
        final ArrayList<Group> groups = new ArrayList<>();

        String orgId = DataUtils.getOrganization(context);
        Query query = clientOrgRef(context).child(orgId).child("groups");
        // keepSynced(true) keeps this location cached and synchronised on the device. The
        // single-value read can then be answered from the local cache when offline.
        query.keepSynced(true);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        Group group = ds.getValue(Group.class);
                        if (group != null) {
                            group.setKey(ds.getKey());
                            // Member ids are the child keys of members; their values are ignored.
                            // Example: members {u1: true, u7: true} gives [u1, u7].
                            List<String> memberIds = new ArrayList<>();
                            for (DataSnapshot member : ds.child("members").getChildren()) {
                                memberIds.add(member.getKey());
                            }
                            group.setMemberIds(memberIds);
                            // only groups the current user belongs to
                            if (group.getMemberIds().contains(Helper.getUserUid(context))) {
                                groups.add(group);
                            }
                        }
                    }
                }
                // Resolves with an empty list when the groups node is missing or no group contains
                // the user. Database errors go to onCancelled instead.
                taskCompletionSource.setResult(groups);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                taskCompletionSource.trySetError(databaseError.toException());
            }
        });

        return taskCompletionSource.getTask();
    }

    /**
     * Uses the app from KnowNuggetsSDK.getFirebaseApp, not a context lookup. Returns null when
     * that app is missing or nobody is signed in.
     */
    public static FirebaseUser getUser() {
        if ((KnowNuggetsSDK.getInstance().getFirebaseApp() != null) &&
                (FirebaseAuth.getInstance(KnowNuggetsSDK.getInstance().getFirebaseApp()).getCurrentUser() != null)) {
            return FirebaseAuth.getInstance(KnowNuggetsSDK.getInstance().getFirebaseApp()).getCurrentUser();
        }

        return null;
    }

    /**
     * Any exception while resolving the app or the auth instance is printed and treated as signed
     * out. Callers get null instead of a throw.
     */
    public static FirebaseUser getUser(Context context) {
        try {
            if ((FirebaseAuth.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getCurrentUser() != null)) {
                return FirebaseAuth.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getCurrentUser();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Never returns null. With no app, no user or an exception, it returns the literal "foo".
     * recordNuggetOpenEvent compares against that value to skip its writes. Paths built from it
     * still resolve, to a node named foo.
     */
    public static String getUserUid() {
        try {
            if ((KnowNuggetsSDK.getInstance().getFirebaseApp() != null) && (FirebaseAuth.getInstance(KnowNuggetsSDK.getInstance().getFirebaseApp()).getCurrentUser() != null)) {
                return FirebaseAuth.getInstance(KnowNuggetsSDK.getInstance().getFirebaseApp()).getCurrentUser().getUid();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "foo";
    }

    /**
     * Context-based twin of getUserUid(), with the same "foo" fallback. The app comes from
     * getAppInstance(context) rather than getFirebaseApp.
     */
    public static String getUserUid(Context context) {
        try {
            if ((FirebaseAuth.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getCurrentUser() != null)) {
                return FirebaseAuth.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getCurrentUser().getUid();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "foo";
    }

    /**
     * Never faults. An empty id, a missing node, a mapping exception and a cancelled read all
     * resolve with a blank User. A whenAllResult over many of these calls, as in getUsers and
     * getCommentedUsers, therefore always succeeds.
     */
    public static Task<User> getUser(Context context, final String userId) {

        final TaskCompletionSource<User> userTaskCompletionSource = new TaskCompletionSource<>();

        // Returns an already completed task without touching the database, which also keeps
        // child() from receiving a null or empty id.
        if (userId == null || userId.isEmpty()) {
            userTaskCompletionSource.setResult(new User());
            return userTaskCompletionSource.getTask();
        }

        String orgId = DataUtils.getOrganization(context);
        // Path clientOrganizations/<org>/users/<userId>, the same node that resolve,
        // getUserCompletedTask and getUserWithCancellationToken read.
        final DatabaseReference ref = clientOrgRef(context).child(orgId).child("users").child(userId);
        ref.keepSynced(true);
        // Added as a value listener and removed in its first callback, so it behaves as a one-shot
        // read. Later edits to the user never reach the task.
        ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ref.removeEventListener(this);
                if (dataSnapshot.getValue() != null) {
                    try {
                        User user = dataSnapshot.getValue(User.class);
                        if (user != null) {
                            // The snapshot key is the user id. It is not part of the stored body,
                            // so it is copied onto the object here.
                            user.setKey(dataSnapshot.getKey());
                        }
                        userTaskCompletionSource.setResult(user);
                    } catch (Exception e) {
                        userTaskCompletionSource.setResult(new User());
                    }
                } else {
                    userTaskCompletionSource.setResult(new User());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                try {
                    // setResult throws IllegalStateException on a completed task, so completion is
                    // checked before the blank fallback is set. The catch repeats the same guarded
                    // fallback.
                    if (userTaskCompletionSource.getTask().isCompleted()) {
                        return;
                    }
                    userTaskCompletionSource.setResult(new User());
                } catch (Exception e) {
                    if (!userTaskCompletionSource.getTask().isCompleted()) {
                        userTaskCompletionSource.setResult(new User());
                    }
                }

            }
        });
        return userTaskCompletionSource.getTask();
    }



    /**
     * memberId is used as a group key under groups, so the list holds at most one group: the one
     * stored under that key.
     */
    public static Task<ArrayList<Group>> getMyGroups(Context context, String memberId) {
        final TaskCompletionSource<ArrayList<Group>> taskCompletionSource = new TaskCompletionSource<>();
        final ArrayList<Group> groups = new ArrayList<>();

        String orgId = DataUtils.getOrganization(context);
        final DatabaseReference ref = clientOrgRef(context).child(orgId).child("groups").child(memberId);
        ref.keepSynced(true);
        ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Removing the listener on the first delivery keeps later group edits from trying
                // to complete the task a second time.
                ref.removeEventListener(this);

                if (dataSnapshot != null && dataSnapshot.getValue() != null) {

                    Group group = dataSnapshot.getValue(Group.class);
                    group.setKey(dataSnapshot.getKey());
                    groups.add(group);

                }
                // Resolves with an empty list when nothing is stored at that key.
                taskCompletionSource.setResult(groups);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                taskCompletionSource.trySetError(databaseError.toException());
            }
        });

        return taskCompletionSource.getTask();
    }


    public static Task<MyCourses> getCourseUnderUserFeedWithCancellationToken(Context context, final String courseId,
                                                                              final String groupId, final CancellationToken cancellationToken) {
        // Reads the course definition from nuggets/course/<courseId> in the organization, not the
        // user's feed copy. The overload that takes courseStatus reads userFeed or completedFeed
        // instead.
        String orgId = DataUtils.getOrganization(context);
        final DatabaseReference ref = clientOrgRef(context).child(orgId).child("nuggets").child("course").child(courseId);

        LogHelper.debug("Helper", "DBRef - getCourseUnderUserFeedWithCancellationToken() : " + ref.toString());
        final TaskCompletionSource<MyCourses> taskCompletionSource = new TaskCompletionSource<>();


        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // When cancellation was requested before the data arrived, the callback sets
                // nothing and the task stays incomplete.
                if (cancellationToken == null || !cancellationToken.isCancellationRequested()) {
                    if (dataSnapshot.getValue() != null) {
                        try {
                            MyCourses courses = dataSnapshot.getValue(MyCourses.class);
                            // Courses that fail EntityValidators.isValidCourse resolve with null
                            // rather than a fault, and so do mapping exceptions, so callers must
                            // test the result for null.
                            if (EntityValidators.isValidCourse(courses)) {
                                courses.setKey(dataSnapshot.getKey());
                                taskCompletionSource.setResult(courses);
                            } else {
                                taskCompletionSource.setResult(null);
                            }
                        } catch (Exception e) {
                            taskCompletionSource.setResult(null);
                        }
                    } else {
                        taskCompletionSource.setResult(null);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                try {
                    taskCompletionSource.trySetError(databaseError.toException());
                } catch (IllegalStateException e) {
                    return;
                }
            }
        });
        return taskCompletionSource.getTask();
    }

    public static void recordReceptionEventForFeed(Context context, Nugget nugget) {
        // Queues a received analytics event for the nugget under analyticsRequest, with the device
        // clock as timestamp and the current user as userId.
        LogInstrumentation.d("onNewNuggetShared", "record recep in");
        if (KnowNuggetsSDK.getInstance().getAppInstance(context) != null) {
            DatabaseReference rootRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference();
            Date currDate = new Date();
            HashMap<String, Object> analyticsRequest = new HashMap<>();
            analyticsRequest.put("nuggetId", nugget.getKey());
            analyticsRequest.put("userId", Helper.getUserUid(context));
            analyticsRequest.put("event", "received");
            analyticsRequest.put("timestamp", currDate.getTime());
            analyticsRequest.put("subType", nugget.getType());
            analyticsRequest.put("nuggetType", nugget.getClassificationType());
            analyticsRequest.put("organization", DataUtils.getOrganization(context));

            // The raw OnSuccessListener receives an Object. onSuccess casts it to Void and
            // delegates to handleSuccess, which only logs.
            rootRef.child("analyticsRequest").push().setValue(analyticsRequest).addOnSuccessListener(new OnSuccessListener() {
                public void handleSuccess(Void result) {
                    LogInstrumentation.d("onNewNuggetShared", "record recep success");
                }

                @Override
                public void onSuccess(Object result) {
                    handleSuccess((Void) result);
                }
            });
        }
    }

    public static void recordConsumptionEvent(Context context, Nugget nugget) {
        // Writes a consumed event with a server timestamp, then flags the feed entry through
        // markNuggetAsConsumed. Nothing at all happens when the SDK has no app for this context.
        if (KnowNuggetsSDK.getInstance().getAppInstance(context) != null) {
            DatabaseReference rootRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference();
            Date currDate = new Date();
            String org = DataUtils.getOrganization(context);
            HashMap<String, Object> analyticsRequest = new HashMap<>();
            analyticsRequest.put("nuggetId", nugget.getKey());
            analyticsRequest.put("userId", Helper.getUserUid(context));
            analyticsRequest.put("event", "consumed");
            // ServerValue.TIMESTAMP is a placeholder that the database replaces with its own clock
            // at write time, so the stored value does not depend on the device clock.
            analyticsRequest.put("timestamp", ServerValue.TIMESTAMP);
            analyticsRequest.put("nuggetType", nugget.getClassificationType());
            analyticsRequest.put("organization", org);
            analyticsRequest.put("subType", nugget.getType());

            rootRef.child("analyticsRequest").push().setValue(analyticsRequest);
            // Sets userFeed/<uid>/<classificationType>/<key>/nuggetConsumed to true. This write is
            // independent of the analytics write above; either can land without the other.
            Helper.markNuggetAsConsumed(context, nugget);
            LogInstrumentation.d("analyticsRequest", "consumption" + analyticsRequest);
        }
    }

    public static void recordAcknowledge(Context context, Nugget nugget) {
        // All three checks must pass. A missing app, a null nugget or no signed-in user makes the
        // call do nothing.
        if ((KnowNuggetsSDK.getInstance().getAppInstance(context) != null) && (nugget != null) && (Helper.getUser(context) != null)) {
            DatabaseReference rootRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference();
            HashMap<String, Object> analyticsRequest = new HashMap<>();
            analyticsRequest.put("nuggetId", nugget.getKey());
            analyticsRequest.put("userId", Helper.getUserUid(context));
            analyticsRequest.put("event", "agreed");
            analyticsRequest.put("timestamp", ServerValue.TIMESTAMP);
            analyticsRequest.put("nuggetType", nugget.getClassificationType());
            analyticsRequest.put("subType", nugget.getType());
            analyticsRequest.put("organization", DataUtils.getOrganization(context));

            rootRef.child("analyticsRequest").push().setValue(analyticsRequest);
        }
    }

    public static Task<DatabaseReference> postComment(Context context, final Nugget nugget, final String commentText) {
        // Same as passing isForCourse false, so the comment also queues a commentRequest record.
        return postComment(context, nugget, commentText, false);
    }

    public static Task<DatabaseReference> postComment(Context context, final Nugget nugget, final String commentText, final boolean isForCourse) {
        // Writes the comment under comments/<nuggetKey>/<pushId>. For ordinary nuggets a
        // commentRequest is also queued; for courses the nugget's comments counter is incremented
        // directly. The returned task tracks only the comment write.
        final TaskCompletionSource<DatabaseReference> taskCompletionSource = new TaskCompletionSource<>();
        String id = DataUtils.getOrganization(context);
        DatabaseReference commentRef = clientOrgRef(context).child(id).child("comments").child(nugget.getKey()).push();
        // The display name comes from the cached profile, falling back to the copy in shared
        // preferences.
        User user = Helper.currentUser;
        if (user == null) {
            user = Helper.getUserFromSharedPrefs(context);
        }
        if (!isForCourse) {
            HashMap<String, Object> commentRequest = new HashMap<>();
            commentRequest.put("nuggetId", nugget.getKey());
            commentRequest.put("userId", Helper.getUserUid(context));
            // userName is fixed at write time, so renaming the user later does not change the name
            // shown on older comments.
            commentRequest.put("userName", user.getFirstName() + " " + user.getLastName());
            commentRequest.put("task", "addComment");
            commentRequest.put("organization", id);
            commentRequest.put("nuggetType", nugget.getClassificationType());
            FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("commentRequest").push().setValue(commentRequest);
        } else {
            HashMap<String, Object> commentRequest = new HashMap<>();
            // ServerValue.increment adds 1 on the server atomically, so two users commenting at
            // once are both counted. setCommentListener displays this same counter.
            commentRequest.put("comments", ServerValue.increment(1l));

            clientOrgRef(context).child(id).child("nuggets")
                    .child(nugget.getClassificationType()).child(nugget.getKey()).updateChildren(commentRequest);
        }

        HashMap<String, Object> commentMap = new HashMap<>();
        commentMap.put("userId", Helper.getUserUid(context));
        commentMap.put("userName", user.getFirstName() + " " + user.getLastName());
        commentMap.put("comment", commentText);
        // createdAt takes the server time; getComments orders and pages by this field.
        commentMap.put("createdAt", ServerValue.TIMESTAMP);
        commentMap.put("nuggetType", nugget.getClassificationType());


        // The completion listener fires once the database acknowledges the write. The task
        // resolves with the comment's reference, or fails with the write error.
        commentRef.setValue(commentMap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    taskCompletionSource.setError(databaseError.toException());
                } else {
                    taskCompletionSource.setResult(databaseReference);
                }
            }
        });

        return taskCompletionSource.getTask();
    }

    public static void checkOut(Context mContext, double latitude, double longitude, String addressText) {
        // Writes a minimal checkOut attendance event with the device clock as createdAt. It has no
        // project, beacon or image fields, unlike the other checkOut overloads.
        Date date = new Date();
        HashMap<String, Object> checkInMap = new HashMap<>();
        HashMap<String, Object> locationMap = new HashMap<>();
        locationMap.put("latitude", latitude);
        locationMap.put("longitude", longitude);
        locationMap.put("address", addressText);
        checkInMap.put("event", "checkOut");
        checkInMap.put("location", locationMap);
        checkInMap.put("createdAt", date.getTime());


        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(mContext));
        // Each call adds a new child under attendanceEvents/<uid>. When nobody is signed in,
        // getUserUid gives "foo", and the event lands under that node.
        firebaseDatabase.getReference().child("attendanceEvents").child(Helper.getUserUid(mContext)).push().setValue(checkInMap);

    }


    public static void checkOut(Context context, double latitude, double longitude, final String locationName,
                                final String projectName, ArrayList<String> beaconsRangingList, KBeacon nearestBeacon,
                                boolean isPlaceNameIsCurrentLocation, User reassignedUser) {

        // Records a checkOut for reassignedUser when one is given, otherwise for the signed-in
        // user. beaconsRangingList must not be null, because its size chooses the record shape.
        String userId = reassignedUser == null ? Helper.getUserUid(context) : reassignedUser.getKey();
        Date date = new Date();
        HashMap<String, Object> checkInMap = new HashMap<>();
        HashMap<String, Object> locationMap = new HashMap<>();
        HashMap<String, Object> nearestBeaconMap = new HashMap<>();
        locationMap.put("latitude", latitude);
        locationMap.put("longitude", longitude);
        locationMap.put("address", locationName);

        // The inaccurate flag is written only when true. An accurate location leaves the key
        // absent rather than false.
        if (isPlaceNameIsCurrentLocation) {
            locationMap.put("inaccurate", true);
        }

        // There are three record shapes. Beacons ranged with a known nearest beacon store its
        // name, place and id under beaconNearMe. Beacons ranged with no nearest store beaconNearMe
        // as "None". No beacons stores beaconsRanging as "None" and omits beaconNearMe.
        if (beaconsRangingList.size() > 0) {
            if (nearestBeacon != null) {
                nearestBeaconMap.put("beaconName", nearestBeacon.getName());
                nearestBeaconMap.put("beaconPlace", nearestBeacon.getPlaceName());
                nearestBeaconMap.put("beaconID", nearestBeacon.getId());
                checkInMap.put("beaconNearMe", nearestBeaconMap);
                checkInMap.put("beaconsRanging", beaconsRangingList);
                checkInMap.put("event", "checkOut");
                checkInMap.put("project", projectName);
                checkInMap.put("location", locationMap);
                // Unlike the simple overload above, this one uses the server time for createdAt.
                checkInMap.put("createdAt", ServerValue.TIMESTAMP);

            } else {
                checkInMap.put("beaconNearMe", "None");
                checkInMap.put("beaconsRanging", beaconsRangingList);
                checkInMap.put("event", "checkOut");
                checkInMap.put("project", projectName);
                checkInMap.put("location", locationMap);
                checkInMap.put("createdAt", ServerValue.TIMESTAMP);

            }
        } else {
            checkInMap.put("beaconsRanging", "None");
            checkInMap.put("event", "checkOut");
            checkInMap.put("project", projectName);
            checkInMap.put("location", locationMap);
            checkInMap.put("createdAt", ServerValue.TIMESTAMP);

        }

        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context));
        // The push key gives each event its own child in creation order, so repeated check-outs
        // never overwrite each other.
        firebaseDatabase.getReference().child("attendanceEvents").child(userId).push().setValue(checkInMap);
    }

    public static Task<List<ShiftLocation>> getShiftLocation(Context context, final CancellationToken cancellationToken) {
        // Returns all shift locations, including inactive ones. The overload without a token keeps
        // only active ones.
        final TaskCompletionSource<List<ShiftLocation>> taskCompletionSource = new TaskCompletionSource<>();
        final List<ShiftLocation> shiftLocationList = new ArrayList<>();
        String organization = DataUtils.getOrganization(context);

        final DatabaseReference ref = clientOrgRef(context).child(organization).child("shifts").child("locations");
        ref.keepSynced(true);
        ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                /**************Removing the listener************************/
                ref.removeEventListener(this);

                // Checked after the data arrives. A cancelled request completes the task as
                // cancelled and discards the snapshot.
                if (cancellationToken != null && cancellationToken.isCancellationRequested()) {
                    taskCompletionSource.setCancelled();
                } else {
                    if (dataSnapshot.getValue() != null) {
                        for (DataSnapshot ds : dataSnapshot.getChildren()) {
                            ShiftLocation shiftLocation = ds.getValue(ShiftLocation.class);
                            if (shiftLocation != null) {
                                shiftLocation.setKey(ds.getKey());
                                // Keeps the raw map alongside the mapped object, so fields that
                                // the ShiftLocation class does not declare stay available.
                                shiftLocation.setShiftLocationMap((HashMap) ds.getValue());
                                shiftLocationList.add(shiftLocation);
                            }
                        }
                    }
                    taskCompletionSource.setResult(shiftLocationList);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                taskCompletionSource.trySetError(databaseError.toException());
            }
        });

        return taskCompletionSource.getTask();
    }

    public static Task<List<ShiftLocation>> getShiftLocation(Context context) {
        // Returns only locations whose isActive() is true. There is no cancellation check.
        final TaskCompletionSource<List<ShiftLocation>> taskCompletionSource = new TaskCompletionSource<>();
        final List<ShiftLocation> shiftLocationList = new ArrayList<>();
        String organization = DataUtils.getOrganization(context);
        final DatabaseReference ref = clientOrgRef(context).child(organization).child("shifts").child("locations");
        ref.keepSynced(true);
        ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                /**************Removing the listener************************/
                ref.removeEventListener(this);

                if (dataSnapshot.getValue() != null) {
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        ShiftLocation shiftLocation = ds.getValue(ShiftLocation.class);
                        if (shiftLocation != null) {
                            if (shiftLocation.isActive()) {
                                shiftLocation.setKey(ds.getKey());
                                shiftLocation.setShiftLocationMap((HashMap) ds.getValue());
                                shiftLocationList.add(shiftLocation);
                            }
                        }
                    }
                }
                taskCompletionSource.setResult(shiftLocationList);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (!taskCompletionSource.getTask().isCompleted()) {
                    taskCompletionSource.trySetError(databaseError.toException());
                }
            }
        });

        return taskCompletionSource.getTask();
    }

    public static Task<MyCourses> getCourseUnderUserFeedWithCancellationToken(Context context, final String courseId, final String groupId,
                                                                              final CancellationToken cancellationToken, final String courseStatus) {


        // A courseStatus equal to "myCourses", ignoring case, reads the active copy under
        // userFeed; any other value reads completedFeed. Both nodes hold the user's own course
        // entry, keyed by courseId. courseStatus must not be null.
        final TaskCompletionSource<MyCourses> taskCompletionSource = new TaskCompletionSource<>();

        // Without a signed-in user the bare task is returned and no read starts.
        if (getUser(context) == null) {
            return taskCompletionSource.getTask();
        }

        String orgId = DataUtils.getOrganization(context);

        final DatabaseReference ref;

        if (courseStatus.equalsIgnoreCase("myCourses")) {

            ref = clientOrgRef(context).child(orgId).child("userFeed").child(getUserUid(context)).child("course").child(courseId);
            ref.keepSynced(true);
        } else {
            ref = clientOrgRef(context).child(orgId).child("completedFeed").child(getUserUid(context)).child("course").child(courseId);
            ref.keepSynced(true);
        }

        ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                /**************Removing the listener************************/
                ref.removeEventListener(this);
                // The listener is already removed at this point. After a cancellation request, the
                // task is left without a result.
                if (cancellationToken != null && cancellationToken.isCancellationRequested()) {
                    return;
                }
                if (dataSnapshot.getValue() != null) {
                    try {
                        MyCourses courses = dataSnapshot.getValue(MyCourses.class);
                        if (EntityValidators.isValidCourse(courses)) {
                            courses.setKey(dataSnapshot.getKey());
                            taskCompletionSource.setResult(courses);
                        } else {
                            taskCompletionSource.setResult(null);
                        }
                    } catch (Exception e) {
                        taskCompletionSource.setResult(null);
                    }

                } else {
                    taskCompletionSource.setResult(null);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                try {
                    taskCompletionSource.trySetError(databaseError.toException());
                } catch (IllegalStateException e) {
                    return;
                }
            }
        });

        return taskCompletionSource.getTask();
    }

    //region Leaderboard
    /**
     * Posts a leaderboard request and returns a task that completes with the results of its response.
     */
    public static Task getLeaderboard(Context context, int skipCount, int maxLength) {
        // This overload sends no badge filter. The organization comes from currentUser or, failing
        // that, shared preferences; if both are null the key is omitted. The reply is read as
        // OverallLeaderboardResponse.
        final TaskCompletionSource taskSource = new TaskCompletionSource();

        HashMap<String, Object> timestampNow = new HashMap<>();
        timestampNow.put("createdAt", System.currentTimeMillis());

        if (currentUser != null) {
            timestampNow.put("organization", currentUser.getOrganization());
        } else {
            if (Helper.getUserFromSharedPrefs(context) != null) {
                timestampNow.put("organization", Helper.getUserFromSharedPrefs(context).getOrganization());
            }
        }

        timestampNow.put("skip",skipCount);
        timestampNow.put("length", maxLength);

        final DatabaseReference newLeaderboardRequestPush = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("leaderboardRequest").child("request").push();

        final String leaderboardKey = newLeaderboardRequestPush.getKey();

        // The request is written before the response listener is attached. A reply that arrives
        // first is still seen, because a value listener always delivers the current value when it
        // attaches.
        newLeaderboardRequestPush.setValue(timestampNow);

        final ValueEventListener eventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    final OverallLeaderboardResponse response = dataSnapshot.getValue(OverallLeaderboardResponse.class);
                        if (response != null) {
                            taskSource.setResult(response.getResults());
                        }

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (!taskSource.getTask().isCompleted()) {
                    taskSource.trySetError(databaseError.toException());
                }
            }
        };

        // The listener is never removed. It keeps receiving changes to the response node after the
        // task has completed.
        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("leaderboardRequest").child("response").child(leaderboardKey).addValueEventListener(eventListener);
        return taskSource.getTask();
    }
    //endregion

    public static void recordConsumptionEvent(Context context, Nugget nugget, String startNuggetKey) {
        // Besides the analytics event, this marks the nugget done inside the course:
        // progress/<nuggetKey>/status becomes "completed" and refreshedAt is updated under
        // userFeed/<uid>/course/<startNuggetKey>.
        if (KnowNuggetsSDK.getInstance().getAppInstance(context) != null) {
            final DatabaseReference ref = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference();
            Date now = new Date();
            String organization = DataUtils.getOrganization(context);
            HashMap<String, Object> timestampNow = new HashMap<>();
            timestampNow.put("nuggetId", nugget.getKey());
            timestampNow.put("userId", getUserUid(context));
            timestampNow.put("event", "consumed");
            // This is the device clock, unlike recordAcknowledge, which uses the ServerValue.TIMESTAMP value
            // for its timestamp.
            timestampNow.put("timestamp", now.getTime());
            timestampNow.put("nuggetType", nugget.getClassificationType());
            timestampNow.put("organization", organization);
            // parentId ties the event to the course or start nugget given by startNuggetKey.
            timestampNow.put("parentId", startNuggetKey);
            timestampNow.put("subType", nugget.getType());

            final DatabaseReference newCardPush = ref.child("analyticsRequest").push();
            newCardPush.setValue(timestampNow);

            LogInstrumentation.d("analyticsRequest", "consumption" + timestampNow);

            // now also make consumption of nugget for feed....
            clientOrgRef(context).child(organization).child("userFeed").child(getUserUid(context)).child("course").child(startNuggetKey)
                    .child("progress").child(nugget.getKey()).child("status").setValue("completed");

            // refreshedAt uses the device clock, like the event timestamp above. It does not use
            // ServerValue.TIMESTAMP.
            clientOrgRef(context).child(organization).child("userFeed").child(getUserUid(context)).child("course").child(startNuggetKey)
                    .child("refreshedAt").setValue(new Date().getTime());
        }
    }

    public static void recordAcknowledge(Context context, Nugget nugget, String startNuggetKey) {
        // Records an agreed event and stamps progress/<nuggetKey>/agreedAt with the server time in
        // the user's course feed entry. Unlike the two-argument overload, it does not require a
        // signed-in user, only an app and a nugget.
        if (KnowNuggetsSDK.getInstance().getAppInstance(context) != null && nugget != null) {
            final DatabaseReference ref = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference();

            HashMap<String, Object> timestampNow = new HashMap<>();
            timestampNow.put("nuggetId", nugget.getKey());
            timestampNow.put("userId", getUserUid(context));
            timestampNow.put("event", "agreed");
            timestampNow.put("timestamp", ServerValue.TIMESTAMP);
            timestampNow.put("nuggetType", nugget.getClassificationType());
            timestampNow.put("parentId", startNuggetKey);
            timestampNow.put("subType", nugget.getType());
            timestampNow.put("organization", DataUtils.getOrganization(context));
            final DatabaseReference newCardPush = ref.child("analyticsRequest").push();
            newCardPush.setValue(timestampNow);

            String organization = DataUtils.getOrganization(context);
            // The progress write is separate from the analytics push above, so each can succeed or
            // fail on its own.
            clientOrgRef(context).child(organization).child("userFeed").child(getUserUid(context)).child("course").child(startNuggetKey)
                    .child("progress").child(nugget.getKey()).child("agreedAt").setValue(ServerValue.TIMESTAMP);
        }
    }

    public static void recordReceptionEventForFeed(Context context, Nugget nugget, String senderId) {
        // Queues a received analytics event with the device clock; a success only writes a log
        // line.
        LogInstrumentation.d("onNewNuggetShared", "record recep in");
        if (KnowNuggetsSDK.getInstance().getAppInstance(context) != null) {
            final DatabaseReference ref = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference();
            Date now = new Date();

            HashMap<String, Object> timestampNow = new HashMap<>();
            timestampNow.put("nuggetId", nugget.getKey());
            // The userId field holds senderId when one is given, so the event is attributed to the
            // sender instead of the receiving user. A null or empty senderId falls back to the
            // current user.
            if(senderId != null && !senderId.isEmpty()) {
                timestampNow.put("userId", senderId);
            } else {
                timestampNow.put("userId", getUserUid(context));
            }
            timestampNow.put("event", "received");
            timestampNow.put("timestamp", now.getTime());
            timestampNow.put("subType", nugget.getType());
            timestampNow.put("nuggetType", nugget.getClassificationType());
            timestampNow.put("organization", DataUtils.getOrganization(context));
            final DatabaseReference newCardPush = ref.child("analyticsRequest").push();
            newCardPush.setValue(timestampNow).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    LogInstrumentation.d("onNewNuggetShared", "record recep success");
                }
            });

        }
    }

    public static Task getUser(String orgKey, Context context) {
        // The orgKey parameter is used as the user key under users. A missing node completes the
        // task as cancelled. A DatabaseException or NullPointerException during mapping completes
        // it with that error. getCompletedTasks chains on this overload.
        String organization = DataUtils.getOrganization(context);
        final DatabaseReference ref = clientOrgRef(context).child(organization).child("users").child(orgKey);

        final TaskCompletionSource taskSource = new TaskCompletionSource();

        final ValueEventListener eventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    User user = null;
                    try {
                        user = dataSnapshot.getValue(User.class);
                        if (user != null) {
                            user.setKey(dataSnapshot.getKey());
                        }
                        taskSource.setResult(user);
                    } catch (DatabaseException e) {
                        taskSource.setError(e);
                    } catch (NullPointerException e) {
                        taskSource.setError(e);
                    }
                } else {
                    // no user data
                    taskSource.setCancelled();
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                try {
                    taskSource.trySetError(databaseError.toException());
                } catch (IllegalStateException e) {

                }
            }
        };

        // A single-value listener detaches itself after one delivery, so no removal is needed.
        ref.addListenerForSingleValueEvent(eventListener);

        return taskSource.getTask();
    }

    public static Task checkOut(Context context, double latitude, double longitude, String address, byte[] data,
                                               String project, ArrayList<String> beacons, KBeacon userNearMeBeaconSelected,
                                               boolean changedLocation, User impersonatingUser, String department) {
        // Check-out with a photo. The event is written first with a placeholder image entry, then
        // the bytes are uploaded to Storage. After the download URL is fetched, the image child is
        // replaced and the task resolves with the URL. An upload failure faults the task and
        // leaves the placeholder in place.
        if (currentUser == null) {
            currentUser = getUserFromSharedPrefs(context);
        }
        // Attendance user is the current user or the impersonated user
        String attendanceUserKey;
        // Impersonation changes where the event is stored. The storage path below still uses the
        // signed-in user's uid.
        if (impersonatingUser == null) {
            attendanceUserKey = getUserUid(context);
        } else {
            attendanceUserKey = impersonatingUser.getKey();
        }


        final TaskCompletionSource taskSource = new TaskCompletionSource();

        // The options of the SDK's app supply the storage bucket for both the placeholder entry
        // and the upload location.
        final FirebaseOptions firebaseApp = KnowNuggetsSDK.getInstance().getAppInstance(context).getOptions();
        final DatabaseReference ref = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                .getReference().child("attendanceEvents").child(attendanceUserKey).push();
        // The push key names both the database event and the image file, which links the two.
        final String attendanceEventKey = ref.getKey();

        HashMap<String, Object> taskMap = new HashMap<>();
        HashMap<String, Object> locationMap = new HashMap<>();
        HashMap<String, Object> imageMap = new HashMap<>();
        HashMap<String, Object> nearMeMap = new HashMap<>();

        locationMap.put("latitude", latitude);
        locationMap.put("longitude", longitude);
        locationMap.put("address", address);
        if (changedLocation) {
            locationMap.put("inaccurate", true);
        }
        // placeholder image info, replaced once the upload succeeds
        imageMap.put("error", "Failed to upload image");
        imageMap.put("url", "https://firebasestorage.googleapis.com/v0/b/demo-bucket.example/o/asset%2FPhotofailed.png?alt=media&token=YOUR_DOWNLOAD_TOKEN");
        imageMap.put("bucket", firebaseApp.getStorageBucket());
        imageMap.put("contentType", "image/jpeg");

        if (beacons.size() > 0){

            if (userNearMeBeaconSelected!=null) {
                nearMeMap.put("beaconName", userNearMeBeaconSelected.getName());
                nearMeMap.put("beaconPlace", userNearMeBeaconSelected.getPlaceName());
                nearMeMap.put("beaconID", userNearMeBeaconSelected.getId());

                taskMap.put("beaconNearMe", nearMeMap);
                taskMap.put("beaconsRanging", beacons);
                taskMap.put("event", "checkOut");
                taskMap.put("project", project);
                taskMap.put("location", locationMap);
                taskMap.put("createdAt", ServerValue.TIMESTAMP);
                taskMap.put("image", imageMap);
                // department is stored in all three beacon shapes, together with the image entry;
                // the other checkOut overloads do not carry it.
                taskMap.put("department",department);
            }else {
                taskMap.put("beaconNearMe", "None");
                taskMap.put("beaconsRanging", beacons);
                taskMap.put("event", "checkOut");
                taskMap.put("project", project);
                taskMap.put("location", locationMap);
                taskMap.put("createdAt", ServerValue.TIMESTAMP);
                taskMap.put("image", imageMap);
                taskMap.put("department",department);
            }

        } else {
            taskMap.put("beaconsRanging", "None");
            taskMap.put("event", "checkOut");
            taskMap.put("project", project);
            taskMap.put("location", locationMap);
            taskMap.put("createdAt", ServerValue.TIMESTAMP);
            taskMap.put("image", imageMap);
            taskMap.put("department",department);
        }

        // Writing before the upload means the check-out exists even if the photo never arrives.
        ref.setValue(taskMap);

        final StorageReference imageRef = FirebaseStorage.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                .getReferenceFromUrl("gs://" + firebaseApp.getStorageBucket())
                .child(currentUser.getOrganization())
                .child(getUserUid(context))
                .child(attendanceEventKey + ".jpg");

        // putBytes sends the whole array from memory. Only after it succeeds is getDownloadUrl
        // asked for the URL that is stored below.
        imageRef.putBytes(data).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot uploadTask) {
                imageRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri url) {
                        final String imageUrl = url.toString();
                        final HashMap<String, Object> imageData = new HashMap<>();
                        imageData.put("bucket", firebaseApp.getStorageBucket());
                        imageData.put("contentType", "image/jpeg");
                        // The stored size is the byte count of the uploaded array.
                        imageData.put("size", data.length);
                        imageData.put("url", imageUrl);

                        // Overwrites only the image child of the event written above, leaving
                        // location, beacons and project untouched.
                        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                                .getReference().child("attendanceEvents").child(attendanceUserKey).child(attendanceEventKey).child("image").setValue(imageData);

                        taskSource.setResult(imageUrl);
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                taskSource.setError(e);
            }
        });

        return taskSource.getTask();
    }

    static void showStatusViews(Context context, ImageView imParent, TextView title, boolean isAuthor) {
        // Delegates to setStatusIcon. An isAuthor value of true shows the on icon.
        setStatusIcon(context, imParent, title, isAuthor);
    }

    public static Task addBookmark(Context context, Nugget nugget) {
        // Queues an addBookmark request. The task resolves with the request's reference once the
        // database confirms the write, or fails with its error. The bookmarked flag that
        // getBookmarkedItems queries is not written here.
        final TaskCompletionSource taskSource = new TaskCompletionSource();
        HashMap<String, Object> timestampNow = new HashMap<>();
        timestampNow.put("nuggetId", nugget.getKey());
        timestampNow.put("userId", getUserUid(context));
        timestampNow.put("task", "addBookmark");

        final DatabaseReference ref = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference()
                .child("bookmarkRequest").push();
        ref.setValue(timestampNow, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    taskSource.setError(databaseError.toException());
                } else {
                    taskSource.setResult(databaseReference);
                }
            }
        });
        return taskSource.getTask();
    }

    /**
     * Starts one upload per image at the same time and returns the combined task from Task.H; an
     * empty list still produces a combined task with no uploads.
     */
    public static Task addImages(final Context context, final Nugget nugget, List<byte[]> images) {

        // Uploads run in parallel. whenAllResult keeps the input order, so result i is the URL of
        // image i, and one failed upload faults the combined task.
        ArrayList<Task<String>> tasks = new ArrayList<>();
        for (byte[] image : images) {
            tasks.add(getUploadTask(context, nugget, image));
        }

        return Task.whenAllResult(tasks);
    }

    public static void addNewTaskToCompletedList(Context context, Nugget nugget) {
        String organization = DataUtils.getOrganization(context);
        final DatabaseReference ref;

        // For a location-role task, the entry moves from locationRoleFeed to
        // locationRoleCompletedFeed under that role. Otherwise it is added to the user's
        // finishedNewTasks. removeFinishedNewTaskFromCompletedList undoes only the second case.
        if (nugget.getKnLocationRoleId() != null && !nugget.getKnLocationRoleId().isEmpty()) {
            ref = clientOrgRef(context).child(organization).child("locationRoleCompletedFeed").child(nugget.getKnLocationRoleId())
                    .child("tasks").child(nugget.getKey());
            // The removal and the write below are separate operations, so a reader can briefly see
            // the task in both lists or in neither.
            clientOrgRef(context).child(organization).child("locationRoleFeed").child(nugget.getKnLocationRoleId()).child("tasks")
                    .child(nugget.getKey()).removeValue();
        } else {
            ref = clientOrgRef(context).child(organization).child("finishedNewTasks").child(getUserUid(context)).child(nugget.getKey());
        }

        HashMap<String, Object> data = new HashMap<>();
        data.put("author", nugget.getAuthor());
        data.put("classificationType", "tasks");
        data.put("createdAt", ServerValue.TIMESTAMP);
        // createdAt and consumedAt both take the server time of this write.
        data.put("consumedAt", ServerValue.TIMESTAMP);
        ref.setValue(data);
    }

    public static Task addRemark(Context context, Nugget nugget, int taskCount, String progressData, String remarksData) {
        // Appends a remark under taskProgress/<nugget>/<uid>/<taskCount>/historyRemarks. The task
        // resolves with TRUE on success and on failure alike, so it signals only that the attempt
        // finished.
        final TaskCompletionSource taskSource = new TaskCompletionSource();
        String organization = DataUtils.getOrganization(context);
        final DatabaseReference ref = clientOrgRef(context).child(organization).child("taskProgress").child(nugget.getKey())
                .child(getUserUid(context)).child(Integer.toString(taskCount)).child("historyRemarks").push();

        HashMap<String, Object> payloadMap = new HashMap<>();
        payloadMap.put("progress", progressData);
        payloadMap.put("remarks", remarksData);
        // createdAt uses the device clock. getRemarks orders entries by push key, not by this
        // value.
        payloadMap.put("createdAt", new Date().getTime());
        payloadMap.put("userId", getUserUid(context));

        ref.setValue(payloadMap)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        taskSource.setResult(Boolean.TRUE);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        taskSource.setResult(Boolean.TRUE);
                    }
                });

        return taskSource.getTask();
    }

    public static void addRemarkWithoutInternet(Context context, Nugget nugget, int taskCount, String progressData, String remarksData) {
        // Performs the same write as addRemark but returns no task. The database client queues
        // writes made while offline and sends them on reconnect, and local listeners see the
        // remark at once.
        final TaskCompletionSource taskSource = new TaskCompletionSource();
        String organization = DataUtils.getOrganization(context);
        final DatabaseReference ref = clientOrgRef(context).child(organization).child("taskProgress").child(nugget.getKey())
                .child(getUserUid(context)).child(Integer.toString(taskCount)).child("historyRemarks").push();

        HashMap<String, Object> payloadMap = new HashMap<>();
        payloadMap.put("progress", progressData);
        payloadMap.put("remarks", remarksData);
        payloadMap.put("createdAt", new Date().getTime());
        payloadMap.put("userId", getUserUid(context));

        ref.setValue(payloadMap)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        taskSource.setResult(Boolean.TRUE);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        taskSource.setResult(Boolean.TRUE);
                    }
                });
    }

    public static Task addSharedTaskLaborDetails(Context context, Nugget nugget, int tasCount,
                                                          String timeStamp, List<TaskLaborType> laborList) {
        // Stores one labor snapshot under
        // sharedTaskProgress/<nugget>/<tasCount>/historyLabor/<timeStamp>, shared by all users.
        // setValue replaces any snapshot already stored at that timeStamp. The task resolves TRUE
        // whether or not the write succeeds.
        final TaskCompletionSource taskSource = new TaskCompletionSource();
        String organization = DataUtils.getOrganization(context);
        final DatabaseReference ref = clientOrgRef(context).child(organization).child("sharedTaskProgress").child(nugget.getKey())
                .child(Integer.toString(tasCount)).child("historyLabor").child(timeStamp);

        HashMap<String, Object> payloadMap = new HashMap<>();
        payloadMap.put("lastUpdatedAt", new Date().getTime());
        payloadMap.put("updatedBy", getUserUid(context));

        // Counts are stored as strings, keyed by labor type, and the readers parse them back with
        // Integer.valueOf. Example: [(key a, count 3), (key b, count 0)] gives {a: "3", b: "0"}. A
        // repeated key keeps its last count.
        HashMap<String, String> map = new HashMap<>();
        for(TaskLaborType laborType : laborList) {
            map.put(laborType.getKey(), String.valueOf(laborType.getCount()));
        }
        payloadMap.put("values", map);
        ref.setValue(payloadMap)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        taskSource.setResult(Boolean.TRUE);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        taskSource.setResult(Boolean.TRUE);
                    }
                });

        return taskSource.getTask();
    }

    public static Task  addSharedTaskRemark(Context context, Nugget nugget, int taskCount, String progressData, String remarksData) {
        // Appends a remark to the shared history under
        // sharedTaskProgress/<nugget>/<taskCount>/historyRemarks, with no uid level;
        // getSharedHistoryRemarks reads it back.
        final TaskCompletionSource taskSource = new TaskCompletionSource();
        String organization = DataUtils.getOrganization(context);
        final DatabaseReference ref = clientOrgRef(context).child(organization).child("sharedTaskProgress").child(nugget.getKey())
                .child(Integer.toString(taskCount)).child("historyRemarks").push();

        HashMap<String, Object> payloadMap = new HashMap<>();
        // progress is omitted when null and remarks when empty, so one call can record either or
        // both. remarksData must not be null.
        if (progressData != null) {
            payloadMap.put("progress", progressData);
        }
        if (!remarksData.isEmpty()) {
            payloadMap.put("remarks", remarksData);
        }
        payloadMap.put("createdAt", new Date().getTime());
        payloadMap.put("userId", getUserUid(context));

        ref.setValue(payloadMap)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        taskSource.setResult(Boolean.TRUE);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        taskSource.setResult(Boolean.TRUE);
                    }
                });

        return taskSource.getTask();
    }

    public static Task addTaskLaborDetails(Context context, Nugget nugget, int tasCount,
                                                           String timeStamp, List<TaskLaborType> laborList) {
        // Per-user variant of addSharedTaskLaborDetails. The path adds the user's uid between the
        // nugget key and the index. getTaskLaborDetails reads it back.
        final TaskCompletionSource taskSource = new TaskCompletionSource();
        String organization = DataUtils.getOrganization(context);
        final DatabaseReference ref = clientOrgRef(context).child(organization).child("taskProgress").child(nugget.getKey())
                .child(getUserUid(context)).child(Integer.toString(tasCount)).child("historyLabor").child(timeStamp);

        HashMap<String, Object> payloadMap = new HashMap<>();
        payloadMap.put("lastUpdatedAt", new Date().getTime());
        payloadMap.put("updatedBy", getUserUid(context));

        HashMap<String, String> map = new HashMap<>();
        for(TaskLaborType laborType : laborList) {
            map.put(laborType.getKey(), String.valueOf(laborType.getCount()));
        }
        payloadMap.put("values", map);
        ref.setValue(payloadMap)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        taskSource.setResult(Boolean.TRUE);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        taskSource.setResult(Boolean.TRUE);
                    }
                });

        return taskSource.getTask();
    }

    public static void addTaskToCompletedList(Context context, Nugget nugget) {
        // getCompletedTaskIds reads the author field written here, and removeTaskFromCompletedList
        // deletes the same node.
        String organization = DataUtils.getOrganization(context);

        final DatabaseReference ref = clientOrgRef(context).child(organization).child("completedTasks")
                .child(getUserUid(context)).child(nugget.getKey());
        HashMap<String, Object> data = new HashMap<>();
        data.put("author", nugget.getAuthor());
        data.put("classificationType", nugget.getClassificationType());
        data.put("createdAt", ServerValue.TIMESTAMP);
        data.put("refreshedAt", ServerValue.TIMESTAMP);
        data.put("consumedAt", ServerValue.TIMESTAMP);
        ref.setValue(data);
    }

    public static void addTasksToNugget(Context context, String nuggetId, List<String> taskList) {
        // Three separate writes at the root nuggets node, outside clientOrganizations. Each can
        // land on its own, so readers may see the tasks before published or type has changed.
        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference()
                .child("nuggets").child(nuggetId).child("payload").child("tasks").setValue(taskList);

        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference()
                .child("nuggets").child(nuggetId).child("published").setValue(true);

        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference()
                .child("nuggets").child(nuggetId).child("type").setValue("tasklist");
    }


    public static void addUserToGroup(String groupKey) {
        // Queues a request to add the current user to the group, with the uid resolved without a
        // context. Nothing is written when the SDK has no FirebaseApp.
        HashMap<String, Object> request = new HashMap<>();
        List<String> users = new ArrayList<>();
        users.add(getUserUid());
        request.put("group", groupKey);
        request.put("users", users);
        if(KnowNuggetsSDK.getInstance().getFirebaseApp() == null) {
            return;
        }
        DatabaseReference mDatabaseReference = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getFirebaseApp()).getReference();
        mDatabaseReference.child("addUsersToGroup").push().setValue(request);
    }


    static void setFavoriteIcon(Context context, ImageView favorite, boolean isFavoriteYet) {
        // Delegates to applyFavoriteIcon.
        applyFavoriteIcon(context, favorite, isFavoriteYet);
    }



    static void bindNuggetCard(Context context, Nugget nuggets, TextView likeCount) {
        // Delegates to unlikeNugget, which removes the user's like and lowers the count shown in
        // likeCount.
        unlikeNugget(context, nuggets, likeCount);
    }

    public static bolts.Task checkIn(Context context, double lat, double longt, String locationName, final byte[] data) {

        final TaskCompletionSource<String> taskSource = new TaskCompletionSource<>();
        final FirebaseOptions firebaseOptions = KnowNuggetsSDK.getInstance().getAppInstance(context).getOptions();
        DatabaseReference mDatabaseReference = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference();
        DatabaseReference attRef = mDatabaseReference.child("attendanceEvents").child(getUserUid(context)).push();
        // The push key is reserved before any upload so that the image file and the event share
        // it.
        final String eventId = attRef.getKey();
        // Loaded because the storage path needs the organization.
        if (currentUser == null) {
            currentUser = Helper.getUserFromSharedPrefs(context);
        }

        String storageUrl = "gs://" + firebaseOptions.getStorageBucket();

        FirebaseStorage storage = FirebaseStorage.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context));
        final StorageReference storageRef = storage.getReferenceFromUrl(storageUrl).child(currentUser.getOrganization()).child(Helper.getUserUid(context)).child(eventId + ".jpg");
        storageRef.putBytes(data)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        taskSource.setError(e);
                    }
                })
                .onSuccessTask(new SuccessContinuation<UploadTask.TaskSnapshot, Uri>() {
                    @Override
                    public com.google.android.gms.tasks.Task<Uri> then(UploadTask.TaskSnapshot taskSnapshot) {
                        return null;
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        final String photoUrl = uri.toString();
                        Date d = new Date();
                        Map<String, Object> attEvent = new HashMap<>();
                        Map<String, Object> location = new HashMap<>();
                        Map<String, Object> imageData = new HashMap<>();

                        location.put("latitude", lat);
                        location.put("longitude", longt);
                        location.put("address", locationName);

                        imageData.put("bucket", firebaseOptions.getStorageBucket());
                        imageData.put("contentType", "image/jpeg");
                        imageData.put("size", data.length);
                        imageData.put("url", photoUrl);


                        attEvent.put("event", "checkIn");
                        attEvent.put("location", location);
                        attEvent.put("createdAt", d.getTime());
                        attEvent.put("image", imageData);


                        attRef.setValue(attEvent);
                        taskSource.setResult(photoUrl);
                    }
                }).addOnFailureListener(
                new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        taskSource.setError(e);
                    }
                });

        return taskSource.getTask();
    }

    public static bolts.Task checkInOld(final Context context, final double lat, final double longt, final String locationName, final byte[] data, final String projectName, final ArrayList<String> beacon, final KBeacon beaconNearMe, final boolean gpsIsInaccurate) {

        // Check-in with photo, project and beacons. On upload success the download URL is fetched,
        // the event is written with image data and server time, and the task resolves with the
        // URL. On upload failure the event is still written with a placeholder image entry, and
        // the task faults with the upload error.
        final TaskCompletionSource<String> taskSource = new TaskCompletionSource<>();
        final FirebaseOptions firebaseOptions = KnowNuggetsSDK.getInstance().getAppInstance(context).getOptions();
        DatabaseReference mDatabaseReference = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference();
        DatabaseReference attRef = mDatabaseReference.child("attendanceEvents").child(getUserUid(context)).push();
        final String eventId = attRef.getKey();
        if (currentUser == null) {
            currentUser = Helper.getUserFromSharedPrefs(context);
        }

        String storageUrl = "gs://" + firebaseOptions.getStorageBucket();

        FirebaseStorage storage = FirebaseStorage.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context));
        final StorageReference storageRef = storage.getReferenceFromUrl(storageUrl).child(currentUser.getOrganization()).child(Helper.getUserUid(context)).child(eventId + ".jpg");
        UploadTask uploadTask = storageRef.putBytes(data);
        uploadTask.addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                storageRef.getDownloadUrl().addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        final String photoUrl = uri.toString();
                        Date d = new Date();
                        Map<String, Object> attEvent = new HashMap<>();
                        Map<String, Object> location = new HashMap<>();
                        Map<String, Object> imageData = new HashMap<>();
                        Map<String, Object> bNM = new HashMap<>();

                        location.put("latitude", lat);
                        location.put("longitude", longt);
                        location.put("address", locationName);


                        // The inaccurate flag is written only when GPS was reported inaccurate, as
                        // in checkOut.
                        if (gpsIsInaccurate)
                            location.put("inaccurate", true);

                        imageData.put("bucket", firebaseOptions.getStorageBucket());
                        imageData.put("contentType", "image/jpeg");
                        imageData.put("size", data.length);
                        imageData.put("url", photoUrl);

                        // Uses the same three record shapes as checkOut: nearest beacon known,
                        // beacons ranged without a nearest, or no beacons.
                        if (beacon.size() > 0 && beaconNearMe != null) {

                            bNM.put("beaconName", beaconNearMe.getName());
                            bNM.put("beaconPlace", beaconNearMe.getPlaceName());
                            bNM.put("beaconID", beaconNearMe.getId());

                            attEvent.put("beaconNearMe", bNM);
                            attEvent.put("beaconsRanging", beacon);
                            attEvent.put("event", "checkIn");
                            attEvent.put("project", projectName);
                            attEvent.put("location", location);
                            attEvent.put("createdAt", ServerValue.TIMESTAMP);
                            attEvent.put("image", imageData);

                        } else if (beacon.size() > 0 && beaconNearMe == null) {
                            attEvent.put("beaconNearMe", "None");
                            attEvent.put("beaconsRanging", beacon);
                            attEvent.put("event", "checkIn");
                            attEvent.put("project", projectName);
                            attEvent.put("location", location);
                            attEvent.put("createdAt", ServerValue.TIMESTAMP);
                            attEvent.put("image", imageData);
                        } else {
                            attEvent.put("beaconsRanging", "None");
                            attEvent.put("event", "checkIn");
                            attEvent.put("project", projectName);
                            attEvent.put("location", location);
                            attEvent.put("createdAt", ServerValue.TIMESTAMP);
                        }

                        attRef.setValue(attEvent);
                        taskSource.setResult(photoUrl);
                    }
                });

            }
        }).addOnFailureListener(
                new com.google.android.gms.tasks.OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {

                        // On the failure path the record keeps location, project and beacons, so
                        // only the photo is lost, not the check-in.
                        Date d = new Date();
                        Map<String, Object> attEvent = new HashMap<>();
                        Map<String, Object> location = new HashMap<>();
                        Map<String, Object> imageData = new HashMap<>();
                        Map<String, Object> bNM = new HashMap<>();

                        location.put("latitude", lat);
                        location.put("longitude", longt);
                        location.put("address", locationName);


                        if (gpsIsInaccurate)
                            location.put("inaccurate", true);

                        imageData.put("error", "Failed to upload image");
                        imageData.put("url", "https://firebasestorage.googleapis.com/v0/b/app-bucket.example/o/asset%2FPhotofailed.png?alt=media&token=DOWNLOAD_TOKEN");

                        if (beacon.size() > 0 && beaconNearMe != null) {

                            bNM.put("beaconName", beaconNearMe.getName());
                            bNM.put("beaconPlace", beaconNearMe.getPlaceName());
                            bNM.put("beaconID", beaconNearMe.getId());

                            attEvent.put("beaconNearMe", bNM);
                            attEvent.put("beaconsRanging", beacon);
                            attEvent.put("event", "checkIn");
                            attEvent.put("project", projectName);
                            attEvent.put("location", location);
                            attEvent.put("createdAt", ServerValue.TIMESTAMP);
                            attEvent.put("image", imageData);

                        } else if (beacon.size() > 0 && beaconNearMe == null) {
                            attEvent.put("beaconNearMe", "None");
                            attEvent.put("beaconsRanging", beacon);
                            attEvent.put("event", "checkIn");
                            attEvent.put("project", projectName);
                            attEvent.put("location", location);
                            attEvent.put("createdAt", ServerValue.TIMESTAMP);
                            attEvent.put("image", imageData);
                        } else {
                            attEvent.put("beaconsRanging", "None");
                            attEvent.put("event", "checkIn");
                            attEvent.put("project", projectName);
                            attEvent.put("location", location);
                            attEvent.put("createdAt", ServerValue.TIMESTAMP);
                            attEvent.put("image", imageData);
                        }

                        attRef.setValue(attEvent);
                        taskSource.setError(e);
                    }
                });

        return taskSource.getTask();
    }

    public static bolts.Task checkSharedTaskIsShared(Context context, Nugget n, int position) {

        // Resolves true when sharedTaskProgress/<nugget>/<position>/<uid> holds any value, and
        // false when it is empty.
        final TaskCompletionSource<Boolean> taskSource = new TaskCompletionSource<>();
        final String org = DataUtils.getOrganization(context);
        DatabaseReference mDatabaseReference = Helper.clientOrgRef(context).child(org).child("sharedTaskProgress");

        DatabaseReference taskRef = mDatabaseReference.child(n.getKey()).child(Integer.toString(position)).child(Helper.getUserUid(context));
        taskRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists())
                    taskSource.setResult(true);
                else
                    taskSource.setResult(false);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return taskSource.getTask();
    }

    public static bolts.Task checkTaskIsShared(Context context, Nugget n) {

        // Resolves true when the user has any progress under taskProgress/<nugget>/<uid>, for any
        // sub-task index.
        final TaskCompletionSource<Boolean> taskSource = new TaskCompletionSource<>();
        final String org = DataUtils.getOrganization(context);
        DatabaseReference mDatabaseReference = Helper.clientOrgRef(context).child(org).child("taskProgress");

        DatabaseReference taskRef = mDatabaseReference.child(n.getKey()).child(Helper.getUserUid(context));
        taskRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists())
                    taskSource.setResult(true);
                else
                    taskSource.setResult(false);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                taskSource.trySetError(databaseError.toException());
            }
        });
        return taskSource.getTask();
    }

    // Counts runs of letters; a letter in the last position closes a word.
    public static int countWords(String text) {
        // Example: "hi there" has lastIndex 7. The space closes "hi" (count 1), and the letter at
        // index 7 closes "there" (count 2). An empty string returns 0, and a single letter returns
        // 1.
        int lastIndex = text.length() - 1;
        int wordCount = 0;
        boolean inWord = false;
        for (int i = 0; i < text.length(); i++) {
            if (Character.isLetter(text.charAt(i)) && i != lastIndex) {
                inWord = true;
            } else if (!Character.isLetter(text.charAt(i)) && inWord) {
                wordCount++;
                inWord = false;
            } else if (Character.isLetter(text.charAt(i)) && i == lastIndex) {
                wordCount++;
            }
        }
        return wordCount;
    }


    private static void setStatusIcon(Context context, ImageView statusIcon, TextView statusText, boolean isActive) {

        // isActive chooses between the two status drawables.
        if (isActive) {
            statusIcon.setImageResource(Drawables.statusOnIcon);
        } else {
            statusIcon.setImageResource(Drawables.statusOffIcon);
        }

    }

    public static bolts.Task fetchGcpKey(final Context context) {
        // Every outcome resolves with a string and persists it through saveGCPkeyInPref, which
        // also sets Helper.gcpKey. That string is the fetched key when present, otherwise the
        // literal fallback "know". The task never faults.
        final TaskCompletionSource<String> taskSource = new TaskCompletionSource<>();
        // continueWith runs once getGCPKey has finished, whatever its outcome; the continuation's
        // own result is ignored.
        getGCPKey(context).continueWith(new Continuation() {
            @Override
            public Object then(bolts.Task task) {
                if (task.isCancelled()) {
                    taskSource.setResult("know");
                    saveGCPkeyInPref(context, "know");
                } else if (task.isFaulted()) {
                    if (task.getError() != null && task.getError().getMessage() != null) {
                        String message = task.getError().getMessage();
                    }
                    taskSource.setResult("know");
                    saveGCPkeyInPref(context, "know");
                } else {
                    if (task.getResult() != null) {
                        taskSource.setResult((String) task.getResult());
                        saveGCPkeyInPref(context, (String) task.getResult());
                    } else {
                        taskSource.setResult("know");
                        saveGCPkeyInPref(context, "know");
                    }
                }
                return null;
            }
        });
        return taskSource.getTask();
    }


    public static String formatMillis(long millis) {
        // Formats a duration as H:MM:SS, with hours unpadded and unbounded. Example: 3723000 ms is
        // 1 hour, 2 minutes and 3 seconds, so "1:02:03". 90000000 ms gives "25:00:00", and -61000
        // gives "-0:01:01".
        StringBuilder b = new StringBuilder(20);


        String sign = "";
        if (millis < 0) {
            sign = "-";
            millis = Math.abs(millis);
        }
        // The sign is passed as the first separator, so it comes before the hour digits. Length 0
        // turns off zero padding for the hours.
        appendPaddedNumber(b, sign, 0, millis / (60 * 60 * 1000));
        // Integer division and % 60 keep minutes and seconds in 0 to 59. Example: 3723000 / 60000
        // = 62, and 62 % 60 = 2.
        appendPaddedNumber(b, ":", 2, (millis / (60 * 1000)) % 60);
        appendPaddedNumber(b, ":", 2, (millis / 1000) % 60);

        return b.toString();
    }


    private static void applyFavoriteIcon(Context context, ImageView favorite, boolean isFavoriteYet) {
        if (isFavoriteYet) {
            favorite.setImageResource(Drawables.favoriteOnIcon);
        } else {
            favorite.setImageResource(Drawables.favoriteOffIcon);
        }
    }

    public static String generateRandomString() {
        // Joins the two 64-bit halves of a random UUID in base 36. Long.toString puts a minus sign
        // before negative halves, so the result can contain two hyphens in a row: halves 35 and -1
        // give "z--1".
        UUID uuid = UUID.randomUUID();
        long mostSigBits = uuid.getMostSignificantBits();
        long leastSigBits = uuid.getLeastSignificantBits();
        return (Long.toString(mostSigBits, 36) + "-" + Long.toString(leastSigBits, 36));
    }

    public static bolts.Task getACLgroups(final Context context) {
        // Reads users/<uid>/adminGroupAcl. A result is set only when the stored value maps to a
        // list, as the database does for sequentially numbered children. A missing node gives an
        // empty list.
        final TaskCompletionSource<ArrayList<String>> taskSource = new TaskCompletionSource<>();
        final ArrayList<String> aclGroup = new ArrayList<>();
        String org = DataUtils.getOrganization(context);
        final DatabaseReference aclRef = Helper.clientOrgRef(context).child(org).child("users").child(getUserUid(context)).child("adminGroupAcl");
        aclRef.keepSynced(true);
        aclRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                aclRef.removeEventListener(this);
                if (dataSnapshot.getValue() != null) {
                    if (dataSnapshot.getValue() instanceof ArrayList) {
                        aclGroup.addAll((ArrayList<String>) dataSnapshot.getValue());
                        taskSource.setResult(aclGroup);
                    }
                } else taskSource.setResult(aclGroup);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                aclRef.removeEventListener(this);
                taskSource.trySetError(databaseError.toException());
            }
        });
        return taskSource.getTask();
    }

    public static bolts.Task getAllFeedItems() {

        final List<FeedItem> nuggetList = new ArrayList<>();
        final TaskCompletionSource<List<FeedItem>> taskSource = new TaskCompletionSource<>();


        if (KnowNuggetsSDK.getInstance().getFirebaseApp() == null) {
            taskSource.setResult(nuggetList);
            return taskSource.getTask();
        }

        DatabaseReference mDatabaseReference = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getFirebaseApp()).getReference();
        final Query mDiscussionReference = mDatabaseReference.child("feed").child(Helper.getUserUid());

        mDiscussionReference.keepSynced(true);
        // The snapshot of an ordered query iterates its children in that order, so the list runs
        // from oldest to newest createdAt.
        mDiscussionReference.orderByChild("createdAt").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    Iterable<DataSnapshot> nuggets = dataSnapshot.getChildren();
                    for (DataSnapshot n : nuggets) {
                        // Plain true or false children are skipped before mapping. Items without a
                        // classificationType are skipped after mapping.
                        if (n.getValue() != null && n.getValue().getClass() != Boolean.class) {
                            FeedItem nugget = n.getValue(FeedItem.class);
                            if (nugget != null && nugget.getClassificationType() != null) {
                                nugget.setKey(n.getKey());
                                nuggetList.add(nugget);
                            }
                        }


                    }

                    taskSource.setResult(nuggetList);
                } else {
                    taskSource.setResult(nuggetList);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        return taskSource.getTask();
    }

    public static bolts.Task createNugget(Context context, String name, String notes, String classType, boolean isPrivate, final List<String> tags) {
        // Writes a new nugget under the root nuggets node and resolves with its push key once the
        // write is confirmed. A tagUpdateRequest carrying the tags is queued first, independent of
        // that write.
        final TaskCompletionSource<String> taskSource = new TaskCompletionSource<>();
        Date d = new Date();
        final Map<String, Object> nugget = new HashMap<>();
        HashMap<String, Object> preferences = new HashMap<>();
        preferences.put("allowComments", false);
        nugget.put("author", Helper.getUserUid(context));
        if (Helper.currentUser != null) {
            nugget.put("authorName", Helper.currentUser.getFirstName(false) + " " + Helper.currentUser.getLastName(false));
        }
        nugget.put("createdAt", d.getTime());
        nugget.put("isReply", false);
        // A new nugget starts with zero likes and comments turned off through
        // preferences.allowComments.
        nugget.put("likes", 0);
        nugget.put("name", name);
        nugget.put("notes", notes);
        nugget.put("type", classType);
        nugget.put("private", isPrivate);
        nugget.put("tags", tags);
        nugget.put("preferences", preferences);

        // Only text-only nuggets with non-empty notes are created already published; other types
        // leave published unset. notes must not be null.
        if (classType.equals("text-only") && notes.length() > 0) {
            nugget.put("published", true);
        }

        // Tasklists also get classificationType, fixed thumbnail links and a deadline at the end
        // of today from DateTimeUtils. Every other type gets the other pair of thumbnail links.
        if (classType.equals("tasklist")) {
            nugget.put("classificationType", classType);
            nugget.put("miniThumbnail", "https://firebasestorage.googleapis.com/v0/b/app-bucket.example/o/asset%2FTasks.png?alt=media&token=DOWNLOAD_TOKEN%22");
            nugget.put("thumbnail", "https://firebasestorage.googleapis.com/v0/b/app-bucket.example/o/asset%2FTasks.png?alt=media&token=DOWNLOAD_TOKEN%22");
            nugget.put("deadline", DateTimeUtils.getEndOfToday());
        } else {
            nugget.put("miniThumbnail", "https://firebasestorage.googleapis.com/v0/b/app-bucket.example/o/asset%2FAnnouncements.png?alt=media&token=DOWNLOAD_TOKEN%E2%80%9C");
            nugget.put("thumbnail", "https://firebasestorage.googleapis.com/v0/b/app-bucket.example/o/asset%2FAnnouncements.png?alt=media&token=DOWNLOAD_TOKEN%E2%80%9C");
        }

        // Overrides the authorName set above and adds the organization. The shared-preferences
        // copy is parsed again for each getter call.
        if (currentUser != null) {
            nugget.put("authorName", currentUser.getFirstName(false) + " " + currentUser.getLastName(false));
            nugget.put("organization", currentUser.getOrganization());
        } else if (Helper.getUserFromSharedPrefs(context) != null) {
            nugget.put("authorName", Helper.getUserFromSharedPrefs(context).getFirstName(false) + " " + Helper.getUserFromSharedPrefs(context).getLastName(false));
            nugget.put("organization", Helper.getUserFromSharedPrefs(context).getOrganization());
        }

        Map<String, Object> updateTags = new HashMap<>();
        updateTags.put("tags", tags);
        updateTags.put("createdAt", d.getTime());
        DatabaseReference tagsRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                .getReference()
                .child("tagUpdateRequest");
        tagsRef.push().setValue(updateTags);

        DatabaseReference nuggetRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("nuggets").push();
        // The key is taken before the write starts so that the completion listener can report it.
        final String key = nuggetRef.getKey();
        nuggetRef.setValue(nugget, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                if (databaseError != null)
                    taskSource.setError(databaseError.toException());
                else {
                    taskSource.setResult(key);
                }
            }
        });

        return taskSource.getTask();
    }

    public static bolts.Task createUserFeed(Context context, final String nuggetKey, final String classificationType) {
        // Adds the nugget to userFeed/<uid>/<classificationType>/<nuggetKey> with a fresh shareId
        // from generateRandomString. The task resolves with null once the write succeeds.
        String org = DataUtils.getOrganization(context);
        final TaskCompletionSource<Void> taskSource = new TaskCompletionSource<>();
        // Without a signed-in user the bare task is returned and nothing is written.
        if (Helper.getUser(context) == null)
            return taskSource.getTask();

        DatabaseReference mFeedRef = Helper.clientOrgRef(context).child(org).child("userFeed").child(Helper.getUserUid(context)).child(classificationType).child(nuggetKey);

        HashMap<String, Object> feedMap = new HashMap<>();
        // setValue replaces the whole entry, so any earlier fields of an existing feed entry for
        // this nugget are dropped.
        feedMap.put("createdAt", System.currentTimeMillis());
        feedMap.put("author", Helper.getUserUid(context));
        feedMap.put("classificationType", classificationType);
        feedMap.put("shareId", generateRandomString());

        mFeedRef.setValue(feedMap).addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                taskSource.setResult(aVoid);
            }
        });

        return taskSource.getTask();
    }


    static void saveUser(Context context, User user) {
        // Delegates to saveUserToSharedPrefs.
        saveUserToSharedPrefs(context, user);
    }

    public static void decrementSavedOfflineCount(Context context, String noteKey) {
        // Queues a removeSavedOffline request. incrementSavedOfflineCount queues the matching
        // addSavedOffline.
        HashMap<String, Object> request = new HashMap<>();
        request.put("nuggetId", noteKey);
        request.put("userId", getUserUid(context));
        request.put("task", "removeSavedOffline");
        DatabaseReference saveOfflineRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("saveOfflineRequest");
        saveOfflineRef.push().setValue(request);
    }

    static void handleLike(Context context, Nugget nugget, TextView likeView) {
        // Delegates to likeNugget.
        likeNugget(context, nugget, likeView);
    }

    public static Task getAllFeedItemsWithCancellationToken(final Context context, final CancellationToken cancellationToken) {
        // Applies the same filtering as getAllFeedItems. The database comes from the context,
        // while the uid still comes from the context-free getUserUid.
        Query feedRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("feed").child(getUserUid());
        final TaskCompletionSource feedTaskSource = new TaskCompletionSource();
        final List<FeedItem> feedList = new ArrayList<>();
        feedRef.keepSynced(true);
        feedRef.orderByChild("createdAt").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot != null && snapshot.getValue() != null) {
                    // Cancellation is honoured only when the feed has data; an empty feed resolves
                    // normally with an empty list.
                    if (cancellationToken != null && cancellationToken.isCancellationRequested()) {
                        feedTaskSource.setCancelled();
                        return;
                    }

                    for (DataSnapshot child : snapshot.getChildren()) {
                        if (child.getValue() != null && child.getValue().getClass() != Boolean.class) {
                            FeedItem participatedItem = child.getValue(FeedItem.class);

                            if (participatedItem != null && participatedItem.getClassificationType() != null) {
                                participatedItem.setKey(child.getKey());
                                feedList.add(participatedItem);
                            }
                        }
                    }
                    feedTaskSource.setResult(feedList);
                } else {
                    feedTaskSource.setResult(feedList);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

        return feedTaskSource.getTask();
    }

    public static Task getAttendanceReportList(final Context context, double date) {
        // Queues an admin attendance request for the organization and date, then resolves with the
        // raw map at the response node once it appears. The response listener stays attached after
        // that.
        TaskCompletionSource mySource = new TaskCompletionSource();
        // The organization has to come from a loaded profile, so it is read from shared
        // preferences when the cache is empty.
        if (currentUser == null) {
            currentUser = getUserFromSharedPrefs(context);
        }
        DatabaseReference rootRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference();
        DatabaseReference databaseReference = rootRef.child("getAdminAttendanceRequest").child("request").push();
        Map<String, Object> map;
        String key = databaseReference.getKey();
        map = new HashMap<>();
        map.put("org", currentUser.getOrganization());
        map.put("date", date);
        databaseReference.setValue(map).addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(com.google.android.gms.tasks.Task task) {
                task.isSuccessful();
            }

        });

        // The reply is read at getAdminAttendanceRequest/response/<key>, the same push key as the
        // request.
        rootRef.child("getAdminAttendanceRequest").child("response").child(key).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    Map<String, Boolean> map = ((Map<String, Boolean>) dataSnapshot.getValue());
                    mySource.setResult(map);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return mySource.getTask();
    }

    public static Task getBadge(Context context, String badgekey) {
        // Reads the root badges/<badgekey> node. A missing badge faults the task with "No badge
        // found".
        final TaskCompletionSource badgeTask = new TaskCompletionSource();
        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("badges").child(badgekey).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    final Badge badge = dataSnapshot.getValue(Badge.class);
                    badgeTask.setResult(badge);
                } else {
                    badgeTask.setError(new Exception("No badge found"));
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                badgeTask.trySetError(databaseError.toException());

            }
        });

        return badgeTask.getTask();
    }

    public static Task getBadgeScore(Context context, String badgeKey) {
        // Resolves with the user's points under leaderboards/<badgeKey>/<uid>, or with 0 when none
        // are stored.
        final TaskCompletionSource taskSource = new TaskCompletionSource();

        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("leaderboards").child(badgeKey).child(getUserUid(context)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    Integer point = dataSnapshot.getValue(Integer.class);
                    taskSource.setResult(point);
                } else {
                    taskSource.setResult(0);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                taskSource.trySetError(databaseError.toException());

            }
        });
        return taskSource.getTask();
    }

    public static Task getBadges(Context context) {
        // Request and response, as in getLeaderboard. It queues badgeRequest/request/<key> with
        // organization, user and time, then resolves with BadgeResponse.getResults from
        // badgeRequest/response/<key>.
        final TaskCompletionSource badgeTask = new TaskCompletionSource();
        Map<String, Object> map = new HashMap<>();
        if (currentUser != null) {
            map.put("organization", currentUser.getOrganization());
        } else if (getUserFromSharedPrefs(context) != null) {
            map.put("organization", getUserFromSharedPrefs(context).getOrganization());
        }

        map.put("user", getUserUid(context));
        map.put("createdAt", System.currentTimeMillis());

        DatabaseReference databaseReference = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("badgeRequest").child("request").push();
        String key = databaseReference.getKey();
        databaseReference.setValue(map);
        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("badgeRequest").child("response").child(key).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    BadgeResponse badgeResponse = dataSnapshot.getValue(BadgeResponse.class);
                    if (badgeResponse != null) {
                        badgeTask.setResult(badgeResponse.getResults());
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return badgeTask.getTask();
    }

    public static Task getBookmarkedItems(final Context context) {
        // equalTo(true) on the bookmarked child returns only feed items whose bookmarked value is
        // exactly true. Items without that child never match.
        Query query = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("feed").child(getUserUid(context)).orderByChild("bookmarked").equalTo(true);
        query.keepSynced(true);

        final TaskCompletionSource taskSource = new TaskCompletionSource();

        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    Iterable<DataSnapshot> iterable = dataSnapshot.getChildren();
                    ArrayList<FeedItem> feedItems = new ArrayList<>();
                    for (DataSnapshot object : iterable) {
                        FeedItem feedItem = object.getValue(FeedItem.class);
                        feedItem.setKey(object.getKey());
                        feedItems.add(feedItem);
                    }
                    // An empty match still resolves, with an empty list.
                    taskSource.setResult(feedItems);
                } else {
                    taskSource.setCancelled();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                taskSource.trySetError(databaseError.toException());
            }
        });


        return taskSource.getTask();
    }

    public static Query getBookmarksQuery(Context context) {
        // Same query as getBookmarkedItems, returned so that callers can attach their own
        // listeners.
        return FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("feed").child(getUserUid(context)).orderByChild("bookmarked").equalTo(true);
    }

    public static ArrayList<CommentListItem> getCommentListItems(ArrayList<Comment> comments, ArrayList<User> users) {
        // Pairs the i-th comment with the i-th user, so users must hold at least as many entries
        // as comments. getCommentedUsers produces such a list in the same order.
        ArrayList<CommentListItem> commentListItems = new ArrayList<>();

        int count = 0;
        for (Comment comment : comments) {
            CommentListItem commentListItem = new CommentListItem(comment, users.get(count));
            commentListItems.add(commentListItem);
            count++;
        }

        return commentListItems;
    }

    public static Task getCommentedUsers(Context context, ArrayList<Comment> comments) {
        // Makes one getUser call per comment and combines them with whenAllResult, which keeps
        // comment order. getUser never faults, so a missing author appears as a blank User.
        ArrayList<Task<User>> userTaskList = new ArrayList<>();
        for (Comment comment : comments) {
            userTaskList.add(getUser(context, comment.getUserId()));
        }
        return Task.whenAllResult(userTaskList);
    }

    public static Task getComments(final Context context, final String nuggetKey, int pageSize, long startAt) {
        // Pages backwards in time. The first page, with startAt 0, holds the newest pageSize
        // comments. Later pages use endAt(startAt), which includes the comment whose createdAt
        // equals startAt, so one extra is requested: pageSize 10 asks for up to 11 comments ending
        // at that timestamp. Each page runs oldest to newest.
        final TaskCompletionSource taskSource = new TaskCompletionSource();
        final ArrayList<Comment> commentArrayList = new ArrayList<>();
        String org = DataUtils.getOrganization(context);
        Query databaseReference = clientOrgRef(context).child(org).child("comments").child(nuggetKey);
        Query query;
        if (startAt > 0) {
            query = databaseReference.orderByChild("createdAt").endAt(startAt).limitToLast(pageSize + 1);
        } else {
            query = databaseReference.orderByChild("createdAt").limitToLast(pageSize);
        }
        // keepSynced applies to this paged query, so its window stays cached for offline reads.
        query.keepSynced(true);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                LogInstrumentation.d("commentData", "" + snapshot.getValue());
                for (DataSnapshot comment : snapshot.getChildren()) {
                    Comment commentObj = comment.getValue(Comment.class);
                    if (commentObj != null) {
                        commentObj.setKey(comment.getKey());
                        commentArrayList.add(commentObj);
                    }
                }
                // It only sets a result while the task is still open; a second result would
                // conflict with the first.
                if (!taskSource.getTask().isCompleted()) {
                    taskSource.setResult(commentArrayList);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (!taskSource.getTask().isCompleted()) {
                    taskSource.trySetError(databaseError.toException());
                }

            }
        });

        return taskSource.getTask();
    }

    public static Task getCommentsCount(final Context context, final String nuggetKey) {
        // Downloads every comment of the nugget and counts the ones that map to Comment. A missing
        // node gives 0.
        final TaskCompletionSource taskSource = new TaskCompletionSource();
        final ArrayList<Comment> commentArrayList = new ArrayList<>();
        String org = DataUtils.getOrganization(context);
        clientOrgRef(context).child(org).child("comments").child(nuggetKey).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if(snapshot!=null){
                    for (DataSnapshot comment : snapshot.getChildren()) {
                        Comment commentObj = comment.getValue(Comment.class);
                        if (commentObj != null) {
                            commentObj.setKey(comment.getKey());
                            commentArrayList.add(commentObj);
                        }
                    }
                }

                taskSource.setResult(commentArrayList.size());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                taskSource.trySetError(databaseError.toException());
            }
        });

        return taskSource.getTask();
    }

    public static Task getCompletedTaskIds(final Context context) {
        // Builds two parallel lists, where position i of nuggetIds and authorIds describes the
        // same completed task. Only object entries with a non-null author are included. A missing
        // node resolves with null, not an empty object.
        final TaskCompletionSource completedTasksSource = new TaskCompletionSource();
        String org = DataUtils.getOrganization(context);
        DatabaseReference dbRef = clientOrgRef(context).child(org).child("completedTasks").child(getUserUid(context));
        LogHelper.logError("Helper", "DBRef - getCompletedTaskIds() : "+dbRef.toString());
        dbRef.keepSynced(true);
        dbRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                ArrayList<String> nuggetIds = new ArrayList<>();
                ArrayList<String> authorIds = new ArrayList<>();
                if (dataSnapshot.getValue() != null) {
                    Iterable<DataSnapshot> children = dataSnapshot.getChildren();
                    for (DataSnapshot data : children) {
                        // The database returns objects as HashMap, so this check keeps only object
                        // entries and reads their author field.
                        if (data.getValue() != null && data.getValue().getClass() == HashMap.class && data.getValue() != null && ((HashMap) data.getValue()).containsKey("author") && ((HashMap) data.getValue()).get("author") != null) {
                            nuggetIds.add(data.getKey());
                            authorIds.add((String) ((HashMap) data.getValue()).get("author"));
                        }
                    }
                    CompletedTaskIds completedTaskIds = new CompletedTaskIds();
                    completedTaskIds.setNuggetIds(nuggetIds);
                    completedTaskIds.setAuthorIds(authorIds);
                    completedTasksSource.setResult(completedTaskIds);

                } else {
                    completedTasksSource.setResult(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return completedTasksSource.getTask();
    }

    public static Task getCompletedTasks(final Context context) {
        // Reads the root completedTasks/<uid> node. For each entry it loads the nugget from the
        // organization's "general" classification, then the nugget's author, and keeps pairs where
        // both pass EntityValidators. The task resolves once every entry is either kept or counted
        // as dropped. An empty node resolves at once with an empty list.
        final TaskCompletionSource completedTasksSource = new TaskCompletionSource();
        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("completedTasks").child(getUserUid(context)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                final List<NuggetData> list = new ArrayList<>();
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    // A one-element array so the anonymous continuations can change the counter;
                    // it counts the nuggets whose author lookup returned nothing or that failed
                    // validation.
                    final int[] iteration = {0};
                    for (final DataSnapshot data : dataSnapshot.getChildren()) {
                        final NuggetData nuggetData = new NuggetData();
                        // Each child's chain runs independently. Whichever chain finishes last
                        // sees the full count and sets the result.
                        getNugget(context, data.getKey(), "general").continueWithTask(new Continuation() {
                            @Override
                            public Task then(Task task) {
                                if (!((Nugget) task.getResult()).getType().equals("")) {
                                    nuggetData.setNugget((Nugget) task.getResult());
                                }
                                // An empty author skips the lookup. The next step then sees a null
                                // result and counts the nugget as dropped.
                                if (!((Nugget) task.getResult()).getAuthor().equals("")) {
                                    return getUser(((Nugget) task.getResult()).getAuthor(), context);
                                }
                                return null;
                            }
                        }).continueWith(new Continuation() {
                            @Override
                            public Object then(Task task) {
                                if (task.getResult() != null) {
                                    nuggetData.setAuthor((User) task.getResult());
                                    if (EntityValidators.isValidNugget(nuggetData.getNugget()) && EntityValidators.isValidUser(nuggetData.getAuthor())) {
                                        list.add(nuggetData);
                                    } else {
                                        iteration[0]++;
                                    }
                                } else {
                                    iteration[0]++;
                                }

                                // Resolves once the kept items equal the child count minus the
                                // nuggets that were dropped. Example: 5 children, 1 null author,
                                // so it waits for 4 entries.
                                if (list.size() == (dataSnapshot.getChildrenCount() - iteration[0])) {
                                    completedTasksSource.setResult(list);
                                }
                                return null;
                            }
                        });
                    }
                } else {
                    completedTasksSource.setResult(list);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return completedTasksSource.getTask();
    }

    public static Task getCoursesFromNugget(final Context context, final MyCourses myCourses, final CancellationToken cancellationToken) {
        // Loads the course definition for myCourses.getKey() from nuggets/course and attaches
        // myCourses to it. A null myCourses or a missing key returns the bare task without a read.
        final TaskCompletionSource taskSource = new TaskCompletionSource();
        if (myCourses != null && myCourses.getKey() != null && !myCourses.getKey().isEmpty()) {
            String org = DataUtils.getOrganization(context);
            final DatabaseReference query = clientOrgRef(context).child(org).child("nuggets").child("course").child(myCourses.getKey());
            query.keepSynced(true);
            query.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    query.removeEventListener(this);
                    // After cancellation no result is set. Otherwise missing data or a mapping
                    // failure resolves with null.
                    if (cancellationToken == null || !cancellationToken.isCancellationRequested()) {
                        if (dataSnapshot.getValue() != null) {
                            try {
                                Course course = dataSnapshot.getValue(Course.class);
                                if (course != null) {
                                    course.setKey(dataSnapshot.getKey());
                                    course.setMyCourses(myCourses);
                                    taskSource.setResult(course);
                                } else {
                                    taskSource.setResult(null);
                                }
                            } catch (Exception e) {
                                taskSource.setResult(null);
                            }
                        } else {
                            taskSource.setResult(null);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    try {
                        taskSource.trySetError(databaseError.toException());
                    } catch (IllegalStateException e) {
                        // the task may already be completed
                    }
                }
            });

        }
        return taskSource.getTask();
    }

    public static DatabaseReference getDbRef(Context context) {
        // Root reference of the SDK's database for this context.
        return FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference();
    }

    public static Task getFeedItem(Context context, String feedKey, String path) {
        // Reads one entry of the user's feed at userFeed/<uid>/<path>/<feedKey>, where path is the
        // classification node. A missing entry resolves with null, and mapping errors fault the
        // task.
        String org = DataUtils.getOrganization(context);
        final DatabaseReference query = clientOrgRef(context).child(org).child("userFeed").child(getUserUid(context)).child(path).child(feedKey);
        query.keepSynced(true);
        final TaskCompletionSource taskSource = new TaskCompletionSource();
        query.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                query.removeEventListener(this);
                if (dataSnapshot.getValue() != null) {
                    try {
                        FeedItem item = dataSnapshot.getValue(FeedItem.class);
                        taskSource.setResult(item);
                    } catch (DatabaseException ex) {
                        taskSource.setError(ex);
                    } catch (NullPointerException ex) {
                        taskSource.setError(ex);
                    }
                } else {
                    taskSource.setResult(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                try {
                    taskSource.trySetError(databaseError.toException());
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
            }
        });
        return taskSource.getTask();
    }

    public static Task getFeedItems(final Context context, int pageSize, long startAt) {
        // Reads the root feed/<uid> node ordered by createdAt. The first page holds the newest
        // pageSize items. With startAt > 0 it holds the newest pageSize items whose createdAt is
        // at most startAt, which includes the item exactly at startAt. Items without a
        // classificationType are dropped after mapping.
        final TaskCompletionSource taskSource = new TaskCompletionSource();

        Query databaseReference = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("feed").child(getUserUid(context)).orderByChild("createdAt");

        databaseReference.keepSynced(true);

        Query query;
        if (startAt > 0) {
            query = databaseReference.endAt(startAt).limitToLast(pageSize);
        } else {
            query = databaseReference.limitToLast(pageSize);
        }
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    Iterable<DataSnapshot> dataSnapshotIterable = dataSnapshot.getChildren();
                    ArrayList<FeedItem> feedItemList = new ArrayList<>();
                    for (DataSnapshot snapshot : dataSnapshotIterable) {
                        FeedItem feedItem = snapshot.getValue(FeedItem.class);
                        if (feedItem != null) {
                            feedItem.setKey(snapshot.getKey());
                            if (feedItem.getClassificationType() != null) {
                                feedItemList.add(feedItem);
                            }

                        }
                    }
                    taskSource.setResult(feedItemList);
                } else {
                    // A missing feed resolves with an empty list.
                    taskSource.setResult(new ArrayList<FeedItem>());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                taskSource.trySetError(databaseError.toException());
            }
        });
        return taskSource.getTask();
    }

    public static Task getForceUpdate(final Context context) {
        // Resolves with generalPreferences.isForceRelease, or with false when it is absent.
        final TaskCompletionSource forceUpdateSource = new TaskCompletionSource();
        String org = DataUtils.getOrganization(context);
        clientOrgRef(context).child(org).child("details").child("generalPreferences").child("isForceRelease").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    Boolean isForce = (Boolean) dataSnapshot.getValue();
                    forceUpdateSource.setResult(isForce);
                } else {
                    forceUpdateSource.setResult(false);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                forceUpdateSource.trySetError(databaseError.toException());
            }
        });

        return forceUpdateSource.getTask();
    }

    public static Task getGCPKey(final Context context) {
        // Reads the root config/GCP_API_KEY value, but only when DataUtils has a user with a
        // non-empty organization. A missing user or organization, a missing or non-string value, a
        // mapping exception and a cancelled read all resolve with the fallback "know". The task
        // never faults.
        final TaskCompletionSource taskSource = new TaskCompletionSource();
        User user = DataUtils.getUser(context);

        if (user != null) {
            String org = user.getOrganization();
            if (org != null && !org.isEmpty()) {
                Query ref = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("config").child("GCP_API_KEY");
                // keepSynced lets later reads take the key from the local cache.
                ref.keepSynced(true);

                ref.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        if (dataSnapshot.getValue() != null) {
                            try {
                                String gcpKey = "know";
                                if (dataSnapshot.getValue() instanceof String) {
                                    gcpKey = (String) dataSnapshot.getValue();
                                }
                                taskSource.setResult(gcpKey);
                            } catch (Exception e) {
                                taskSource.setResult("know");
                            }
                        } else {
                            taskSource.setResult("know");
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        taskSource.trySetResult("know");
                    }
                });

            } else {
                taskSource.setResult("know");
            }
        } else {
            taskSource.setResult("know");
        }

        return taskSource.getTask();
    }

    public static String getGCPkeyInPref(Context context) {
        // Reads knGcpKey from the plain KN_PREFS file. Unlike the user copy, that file name has no
        // current_db_key prefix. An unset key gives an empty string.
        SharedPreferences preferences = context.getSharedPreferences("KN_PREFS", Context.MODE_PRIVATE);
        if (preferences != null) {
            String gcpKey = preferences.getString("knGcpKey", "");
            return gcpKey;
        }
        return "know";
    }

    public static HashMap getGamificationPoint(Context context) {
        // Reads the gamification_point JSON from the file named <current_db_key>Knownuggets, which
        // is where storeGamificationPoint writes it. Nothing stored means an empty string, which
        // Gson parses to null. Any exception also returns null.
        try {
            String dbKey = PrefsStore.getStringPref(context, "Knownuggets", "current_db_key", "");
            LogInstrumentation.d("sharedPref", "gettingKey");
            String points = PrefsStore.getStringPref(context, dbKey+"Knownuggets", "gamification_point", "");
            Gson gson = new GsonBuilder().create();
            HashMap response = gson == null ? null : GsonInstrumentation.fromJson(gson, points, HashMap.class);
            return response;
        } catch (Exception e) {
            return null;
        }
    }

    public static Task getGeneralPreferences(Context context) {

        String org = DataUtils.getOrganization(context);

        final HashMap<String, Object> map = new HashMap<>();

        final TaskCompletionSource taskSource = new TaskCompletionSource();
        final DatabaseReference ref = clientOrgRef(context).child(org).child("details").child("generalPreferences");
        ref.keepSynced(true);

        ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // One-shot read: the listener is removed on its first delivery.
                ref.removeEventListener(this);

                if(dataSnapshot.getValue() == null || dataSnapshot.getChildren() == null)
                {
                    taskSource.setResult(map);
                }
                else
                {
                    HashMap<String,Object> inMap = (HashMap<String,Object>)dataSnapshot.getValue();

                    map.put("beaconEnabled", inMap.containsKey("beaconEnabled") ? DataUtils.convertObjectToBoolean(inMap.get("beaconEnabled")) : false);
                    map.put("isSelfies", inMap.containsKey("isSelfies") ? DataUtils.convertObjectToBoolean(inMap.get("isSelfies")) : null);
                    map.put("hideAttendanceAddress", inMap.containsKey("hideAttendanceAddress") ? DataUtils.convertObjectToBoolean(inMap.get("hideAttendanceAddress")) : false);
                    map.put("allowFetchingDeviceTime", inMap.containsKey("allowFetchingDeviceTime") ? DataUtils.convertObjectToBoolean(inMap.get("allowFetchingDeviceTime")) : false);

                    // Only the placeholder entry of the special-field map is copied; its other
                    // keys are dropped.
                    if (inMap.containsKey("allowAttendanceSpecialField")) {
                        Object objectToParse = inMap.get("allowAttendanceSpecialField");

                        HashMap<String,Object> specialFieldMap = (HashMap<String,Object>) inMap.get("allowAttendanceSpecialField");

                        if(specialFieldMap != null) {
                            if (specialFieldMap.containsKey("placeholder")) {
                                map.put("placeholder", specialFieldMap.get("placeholder"));
                            }
                        }
                    }

                    taskSource.setResult(map);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        return taskSource.getTask();
    }

    public static Task getGroup(Context context, String groupKey) {
        // Resolves with the group only when it exists, is not archived and passes
        // EntityValidators.isValidGroup. Every other outcome resolves with null, except a mapping
        // exception, which is only printed.
        final TaskCompletionSource taskSource = new TaskCompletionSource();
        final String org = DataUtils.getOrganization(context);
        final DatabaseReference ref = clientOrgRef(context).child(org).child("groups").child(groupKey);
        ref.keepSynced(true);
        ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ref.removeEventListener(this);
                if (dataSnapshot.getValue() != null){
                    try {
                        Group group = dataSnapshot.getValue(Group.class);
                        if (group != null) {
                            if(!group.isArchived()) {
                                group.setKey(dataSnapshot.getKey());
                                if(EntityValidators.isValidGroup(group)) {
                                    taskSource.setResult(group);
                                } else {
                                    taskSource.setResult(null);
                                }
                            } else {
                                taskSource.setResult(null);
                            }
                        } else {
                            taskSource.setResult(null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    taskSource.setResult(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                ref.removeEventListener(this);
                taskSource.trySetError(databaseError.toException());
            }
        });
        return taskSource.getTask();
    }

    public static Task getGroupMembers(final Context context, String groupKey) {
        // Watches groupMembers/<groupKey> through GroupMembersListener. That listener receives the
        // timer holder, the shared task list and the completion source, and it is the only code
        // holding the source, so it must complete the task.
        String org = DataUtils.getOrganization(context);
        Timer[] timer = new Timer[1];
        timer[0] = new Timer();
        final TaskCompletionSource taskSource = new TaskCompletionSource();
        final ArrayList tasks = new ArrayList<>();
        final Query groupMembersRef = clientOrgRef(context).child(org).child("groupMembers").child(groupKey);
        groupMembersRef.keepSynced(true);
        groupMembersRef.addValueEventListener(new GroupMembersListener(timer, tasks, taskSource));
        return taskSource.getTask();
    }

    public static Task getGroups(Context context) {
        // Resolves with every non-archived group that passes isValidGroup. A group that fails to
        // map is printed and skipped without affecting the rest.
        final TaskCompletionSource taskSource = new TaskCompletionSource();
        final List<Group> groups = new ArrayList<>();
        final String org = DataUtils.getOrganization(context);
        final DatabaseReference ref = clientOrgRef(context).child(org).child("groups");
        ref.keepSynced(true);
        ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ref.removeEventListener(this);
                if (dataSnapshot.getValue() != null) {
                    Iterable<DataSnapshot> groupIterable = dataSnapshot.getChildren();
                    for (DataSnapshot ds : groupIterable) {
                        try {
                            Group group = ds.getValue(Group.class);
                            if (group != null) {
                                if(!group.isArchived()) {
                                    group.setKey(ds.getKey());
                                    if(EntityValidators.isValidGroup(group)) {
                                        groups.add(group);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    taskSource.setResult(groups);
                } else {
                    taskSource.setResult(groups);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                ref.removeEventListener(this);
                taskSource.trySetError(databaseError.toException());
            }
        });
        return taskSource.getTask();
    }

    public static Task getHotWords(Context context,String nuggetKey) {
        // Reads the user's hotwords for the nugget at hotwords/<nugget>/<uid>. It always resolves
        // with a HotwordCollection, whose list is empty when nothing is stored.
        final TaskCompletionSource taskSource = new TaskCompletionSource();
        final HotwordCollection hotwordCollection = new HotwordCollection();
        final List<Hotword> hotWords = new ArrayList<>();
        String org = DataUtils.getOrganization(context);
        DatabaseReference ref = clientOrgRef(context).child(org).child("hotwords").child(nuggetKey).child(getUserUid(context));
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot != null && dataSnapshot.getValue() != null) {
                    Iterator<DataSnapshot> collecionIterable = dataSnapshot.getChildren().iterator();
                    while (collecionIterable.hasNext()) {
                        final DataSnapshot hotWord = collecionIterable.next();
                        Hotword hotword = hotWord.getValue(Hotword.class);
                        hotWords.add(hotword);
                    }
                }
                    hotwordCollection.setHotwords(hotWords);
                    taskSource.setResult(hotwordCollection);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                taskSource.trySetError(databaseError.toException());
            }
        });
        return taskSource.getTask();
    }

    public static Task getLaborCategories(Context context, Nugget nugget) {
        // Reads the root labourCategory/<category> node named by the nugget. Each child becomes a
        // TaskLaborType, with the child key as key and its string value as labor type, so every
        // stored value must be a string.
        final TaskCompletionSource taskSource = new TaskCompletionSource();
        FirebaseDatabase database = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context));
        Query ref = database.getReference().child("labourCategory").child(nugget.getLabourCategory());
        ref.keepSynced(true);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                List<TaskLaborType> laborCategoryArrayList = new ArrayList<>();

                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    for (final DataSnapshot category : dataSnapshot.getChildren()) {
                        TaskLaborType laborCategory = new TaskLaborType();
                        laborCategory.setKey(category.getKey());
                        laborCategory.setLaborType((String) category.getValue());

                        laborCategoryArrayList.add(laborCategory);
                    }
                }

                taskSource.setResult(laborCategoryArrayList);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                taskSource.trySetError(databaseError.toException());
            }
        });
        return taskSource.getTask();
    }

    public static Task getLastAttendanceEvent(Context context, User user) {

        // A null user means the signed-in user.
        String uid = "";
        if(user == null) {
            uid = getUserUid(context);
        } else {
            uid = user.getKey();
        }

        final TaskCompletionSource taskSource = new TaskCompletionSource();

        FirebaseDatabase database = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context));
        // orderByChild("createdAt") with limitToLast(1) returns only the newest event, so the list
        // holds zero or one entry.
        final Query attendanceRef = database.getReference().child("attendanceEvents").child(uid).orderByChild("createdAt").limitToLast(1);
        attendanceRef.keepSynced(true);

        attendanceRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                List<AttendanceEvent> events = new ArrayList<>();

                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    for (DataSnapshot dr : dataSnapshot.getChildren()) {
                            AttendanceEvent attendanceEvent = dr.getValue(AttendanceEvent.class);

                            if(attendanceEvent != null) {
                                events.add(attendanceEvent);
                            }
                    }
                }

                taskSource.setResult(events);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                taskSource.trySetError(databaseError.toException());
            }
        });
        return taskSource.getTask();
    }

    public static Task getLastCheckInEvent(Context context, User user) {

        // Performs the same read as getLastAttendanceEvent, but a newest event other than checkIn
        // is reported as a list holding one null. Callers must check the element, not just the
        // size.
        String uid = "";
        if(user == null) {
            uid = getUserUid(context);
        } else {
            uid = user.getKey();
        }

        final TaskCompletionSource taskSource = new TaskCompletionSource();

        FirebaseDatabase database = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context));
        final Query attendanceRef = database.getReference().child("attendanceEvents").child(uid).orderByChild("createdAt").limitToLast(1);
        attendanceRef.keepSynced(true);

        attendanceRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                List<AttendanceEvent> events = new ArrayList<>();

                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    for (DataSnapshot dr : dataSnapshot.getChildren()) {
                        AttendanceEvent attendanceEvent = dr.getValue(AttendanceEvent.class);

                        if(attendanceEvent != null) {

                            if(attendanceEvent.getEvent().equals("checkIn")) {
                                events.add(attendanceEvent);
                            } else {
                                events.add(null);
                            }
                        }
                    }
                }

                taskSource.setResult(events);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                taskSource.trySetError(databaseError.toException());
            }
        });
        return taskSource.getTask();
    }

    public static Task getNugget(Context context, String nuggetKey, String classificationId) {
        // Reads nuggets/<classificationId>/<nuggetKey>. The raw map is passed to setPayloadMap so
        // that payload fields the Nugget class does not declare stay reachable. For a missing node
        // both values are null, which setPayloadMap ignores, so the task resolves with null.
        final String org = DataUtils.getOrganization(context);
        final DatabaseReference ref = clientOrgRef(context).child(org).child("nuggets").child(classificationId).child(nuggetKey);
        ref.keepSynced(true);
        final TaskCompletionSource taskSource = new TaskCompletionSource();
        LogInstrumentation.d("Helper", ref.toString());
        FileLogger.writeLog("Helper" + ref.toString());

        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot != null) {
                    try {
                        Nugget nugget = dataSnapshot.getValue(Nugget.class);
                        HashMap<String, Object> dataMap = (HashMap<String, Object>) dataSnapshot.getValue();
                        Helper.setPayloadMap(dataMap,nugget);
                        if(nugget != null) {
                            nugget.setKey(dataSnapshot.getKey());
                        }

                        taskSource.setResult(nugget);
                    }
                    catch (DatabaseException e) {
                        taskSource.setError(e);
                    }
                    catch(NullPointerException npe)
                    {
                        taskSource.setError(npe);
                    }
                }
                else {
                    taskSource.setCancelled();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                try {
                    taskSource.trySetError(databaseError.toException());
                }catch (IllegalStateException ise){
                }
            }
        });
        return taskSource.getTask();
    }

    public static Task getNuggetId(final Context context, final String nuggetId) {
        // Looks up nuggetAlias/<nuggetId> and resolves with the NuggetAlias or with null. Missing
        // data and errors both give null. Every set is guarded, because an empty id may already
        // have completed the task before the listener fires.
        final String org = DataUtils.getOrganization(context);
        final TaskCompletionSource taskSource = new TaskCompletionSource();
        final DatabaseReference ref = clientOrgRef(context).child(org).child("nuggetAlias").child(nuggetId);
        ref.keepSynced(true);

        if (nuggetId == null || nuggetId.isEmpty()) {
            taskSource.setResult(null);
        }

        ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ref.removeEventListener(this);
                if(dataSnapshot.getValue() != null && dataSnapshot.getChildren() != null) {
                    NuggetAlias nuggetAlias = dataSnapshot.getValue(NuggetAlias.class);
                    if(!taskSource.getTask().isCompleted())
                        taskSource.setResult(nuggetAlias);
                }
                else{
                    if(!taskSource.getTask().isCompleted())
                        taskSource.setResult(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if(!taskSource.getTask().isCancelled())
                    taskSource.trySetResult(null);
            }
        });
        return taskSource.getTask();
    }

    public static Task getNuggetWithCancellationToken(final Context context, final String nuggetKey, final String classificationId, final CancellationToken cancellationToken) {
        // Like getNugget, but without setPayloadMap. Any mapping exception or missing node
        // resolves with null, and a cancellation request leaves the task without a result.
        final String org = DataUtils.getOrganization(context);
        final DatabaseReference ref = clientOrgRef(context).child(org).child("nuggets").child(classificationId).child(nuggetKey);

        ref.keepSynced(true);
        LogHelper.logError("Helper", "DBRef - getNuggetWithCancellationToken() : " + ref.toString());
        final TaskCompletionSource taskSource = new TaskCompletionSource();
        ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ref.removeEventListener(this);

                if(cancellationToken != null && cancellationToken.isCancellationRequested())
                {
                    return;
                }

                if (dataSnapshot.getValue() != null) {
                    try {
                        Nugget nugget = dataSnapshot.getValue(Nugget.class);
                        if(nugget != null) {
                            nugget.setKey(dataSnapshot.getKey());
                        }

                        taskSource.setResult(nugget);
                    } catch (Exception e) {
                        taskSource.setResult(null);
                    }
                } else {
                    taskSource.setResult(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                try {
                    taskSource.trySetError(databaseError.toException());
                }catch (IllegalStateException ise){
                }
            }
        });
        return taskSource.getTask();
    }

    public static Task getNuggets(Context context, ArrayList<Hit> hits) {
        // Makes one getNugget call per search hit, each under the hit's own classification.
        // whenAllResult keeps hit order and faults if any lookup faults.
        LogInstrumentation.d("Helper", "getNuggets: Count = " + String.valueOf(hits.size()));
        FileLogger.writeLog("Helper" + String.valueOf(hits.size()));
        ArrayList<Task<Object>> tasks = new ArrayList<>();
        for (Hit hit : hits) {
            LogInstrumentation.d("Helper", "getNuggets: nuggetId = " + hit.get_id());
            FileLogger.writeLog("HelpergetNuggets: nuggetId = " + hit.get_id());
            tasks.add(getNugget(context, hit.get_id(), hit.getClassificationType()));
        }
        return Task.whenAllResult(tasks);
    }

    public static Task getOrganization(Context context) {
        // Resolves with the organization's details mapped to Organization, or with null when none
        // are stored.
        final TaskCompletionSource taskSource = new TaskCompletionSource();
        final String org = DataUtils.getOrganization(context);
        DatabaseReference orgDetailsRef = clientOrgRef(context).child(org).child("details");
        orgDetailsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Organization organization = dataSnapshot.getValue(Organization.class);
                taskSource.setResult(organization);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                taskSource.trySetError(databaseError.toException());
            }
        });
        return taskSource.getTask();
    }

    public static Task getPlaylist(final Context context, final String playlistId, final CancellationToken cancellationToken) {
        // Request and response. It queues getPlaylist/request/<key> and resolves with the first
        // non-null PlaylistResponse under getPlaylist/response/<key>. The listener stays attached,
        // and the isCompleted check keeps later changes from setting a second result.
        final TaskCompletionSource taskSource = new TaskCompletionSource();

        final String org = DataUtils.getOrganization(context);

        Map<String , String > getPlaylistMap = new HashMap<>();
        getPlaylistMap.put("playlistId", playlistId);
        getPlaylistMap.put("organization", org);

        FirebaseDatabase database = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context));
        DatabaseReference request = database.getReference().child("getPlaylist").child("request").push();
        String dbKey = request.getKey();
        request.setValue(getPlaylistMap);
        final DatabaseReference response = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("getPlaylist").child("response").child(dbKey);

        response.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Once cancellation is requested, arriving responses are ignored.
                if(cancellationToken != null && cancellationToken.isCancellationRequested()) {
                    return;
                }

                if(dataSnapshot != null && dataSnapshot.getValue() != null) {
                    if(!taskSource.getTask().isCompleted()) {
                        PlaylistResponse playListResponse = dataSnapshot.getValue(PlaylistResponse.class);
                        taskSource.setResult(playListResponse);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        return taskSource.getTask();
    }

    public static Task getPreferences(Context context) {
        // Resolves with the user's Preferences, or with null when none are stored.
        // setPreferredLanguage writes into the same node.
        final TaskCompletionSource taskSource = new TaskCompletionSource();
        String org = DataUtils.getOrganization(context);
        Query ref = clientOrgRef(context).child(org).child("users").child(getUserUid(context)).child("preferences");
        ref.keepSynced(true);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    Preferences preferences = dataSnapshot.getValue(Preferences.class);
                    taskSource.setResult(preferences);
                } else {
                    taskSource.setResult(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                taskSource.trySetError(databaseError.toException());
            }
        });

        return taskSource.getTask();
    }

    public static Task getProgressImagesOfSubTask(Context context, String progressKey, int stageNumber) {
        // Lists the images under taskProgress/<progressKey>/<uid>/<stageNumber>/images, as written
        // by uploadImageToSubTask. Only url and createdAt are kept.
        final TaskCompletionSource taskSource = new TaskCompletionSource();

        final List<TaskImage> taskImages = new ArrayList<>();

        final String org = DataUtils.getOrganization(context);

        final Query taskImagesRef = clientOrgRef(context).child(org).child("taskProgress").child(progressKey).child(getUserUid(context)).child(Integer.toString(stageNumber)).child("images");
        taskImagesRef.keepSynced(true);

        taskImagesRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    for (DataSnapshot taskImage : dataSnapshot.getChildren()) {
                        ImageItem imageItem = taskImage.getValue(ImageItem.class);
                        if (imageItem != null) {
                            TaskImage taskImageObj = new TaskImage();
                            taskImageObj.setUrl(imageItem.getUrl());
                            taskImageObj.setCreatedAt(imageItem.getCreatedAt());
                            taskImages.add(taskImageObj);
                        }
                    }
                }
                taskSource.setResult(taskImages);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                taskSource.trySetError(databaseError.toException());
            }
        });

        return taskSource.getTask();
    }

    public static Task getProjectNames(Context context, final CancellationToken cancellationToken) {

        // Collects the names of projects not flagged deleted, in key order.
        final TaskCompletionSource taskSource = new TaskCompletionSource();
        final List<String> projectsList = new ArrayList<>();
        final String organization = DataUtils.getOrganization(context);
        final DatabaseReference ref = clientOrgRef(context).child(organization).child("projects");
        ref.keepSynced(true);
        ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ref.removeEventListener(this);

                if(cancellationToken != null && cancellationToken.isCancellationRequested()) {
                    taskSource.setCancelled();
                    return;
                }

                if (dataSnapshot.getValue() != null) {
                    Iterable<DataSnapshot> projectIterable = dataSnapshot.getChildren();
                        for (DataSnapshot ds : projectIterable) {
                                Project project = ds.getValue(Project.class);

                            if(project != null && !project.isIsDeleted()) {
                                projectsList.add(project.getName());
                            }
                    }
                }
                taskSource.setResult(projectsList);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                taskSource.trySetError(databaseError.toException());
            }
        });
        return taskSource.getTask();
    }

    public static Task getProjects(Context context, final CancellationToken cancellationToken) {
        // Collects full Project objects, skipping deleted ones. A project that fails to map is
        // printed and skipped.
        final TaskCompletionSource taskSource = new TaskCompletionSource();
        final List<Project> projectsList = new ArrayList<>();
        final String organization = DataUtils.getOrganization(context);
        final DatabaseReference ref = clientOrgRef(context).child(organization).child("projects");
        ref.keepSynced(true);
        ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ref.removeEventListener(this);

                if(cancellationToken != null && cancellationToken.isCancellationRequested()) {
                    taskSource.setCancelled();
                    return;
                }

                if (dataSnapshot.getValue() != null) {
                    Iterable<DataSnapshot> projectIterable = dataSnapshot.getChildren();
                    for (DataSnapshot ds : projectIterable) {
                        try {
                            Project project = ds.getValue(Project.class);

                            if (project != null && !project.isIsDeleted()) {
                                projectsList.add(project);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                taskSource.setResult(projectsList);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                taskSource.trySetError(databaseError.toException());
            }
        });
        return taskSource.getTask();
    }

    public static Task getRecentChatMessage(Context context, String chatId) {
        // Resolves with the recent-contact entry at chat/recentContacts/<uid>/<chatId>, or with
        // null when it is absent.
        TaskCompletionSource<RecentChat> taskSource = new TaskCompletionSource<>();

        String userid = getUserUid(context);
        String orgKey = DataUtils.getOrganization(context);

        Query reference = clientOrgRef(context)
                .child(orgKey)
                .child("chat")
                .child("recentContacts")
                .child(userid)
                .child(chatId);
        reference.keepSynced(true);
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    RecentChat data = dataSnapshot.getValue(RecentChat.class);
                    taskSource.setResult(data);
                } else {
                    taskSource.setResult(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        return taskSource.getTask();
    }

    public static Task getRecentChatUser(final Context context, String taskId) {
        // taskId is used as a user key. A user with a non-empty phone or the hasPhone flag yields
        // RecentChatData of type "user". Anything else yields an empty RecentChatData, including a
        // missing node or an exception such as a null phone.
        final TaskCompletionSource<RecentChatData> taskSource = new TaskCompletionSource<>();


        String orgKey = DataUtils.getOrganization(context);

        Query reference = clientOrgRef(context)
                .child(orgKey)
                .child("users")
                .child(taskId);
        reference.keepSynced(true);

        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    try {
                        User user = dataSnapshot.getValue(User.class);
                        if ((user != null && !user.getPhone().isEmpty()) || user.isHasPhone()) {
                            user.setKey(dataSnapshot.getKey());
                            RecentChatData recentChatData = new RecentChatData();
                            recentChatData.setUser(user);
                            recentChatData.setType("user");
                            recentChatData.setRecentChatId(user.getKey());
                            taskSource.setResult(recentChatData);
                        } else {
                            RecentChatData data = new RecentChatData();
                            taskSource.setResult(data);
                        }
                    } catch (Exception e) {
                        RecentChatData data = new RecentChatData();
                        taskSource.setResult(data);
                        e.printStackTrace();
                    }
                } else {
                    RecentChatData data = new RecentChatData();
                    taskSource.setResult(data);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (!taskSource.getTask().isCompleted()) {
                    taskSource.trySetError(databaseError.toException());
                }
            }
        });

        return taskSource.getTask();
    }

    public static Task<List<FeedListItem>> getRelatedNuggets(Context context, String nuggetId) {

        TaskCompletionSource<List<FeedListItem>> taskSource = new TaskCompletionSource<>();

        HashMap<String, Object> nuggetItem = new HashMap<>();
        nuggetItem.put("nuggetId", nuggetId);
        nuggetItem.put("userId", Helper.getUserUid(context));

        DatabaseReference requestRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("relatedNuggets")
                .child("request").push();
        String key = requestRef.getKey();
        requestRef.setValue(nuggetItem);
        Query fetchRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("relatedNuggets")
                .child("response")
                .child(key);
        fetchRef.keepSynced(true);

        final List<FeedListItem> feedItemList = new ArrayList<>();
        fetchRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    RelatedNuggetsResponse response = dataSnapshot.getValue(RelatedNuggetsResponse.class);
                    if (response != null && response.getCount() > 0) {
                        int i = 0;
                        for (Nugget nugget : response.getNuggets()) {
                            FeedListItem item = new FeedListItem();
                            item.setNugget(nugget);
                            User user = response.getAuthors().get(i);
                            item.setAuthor(user);
                            feedItemList.add(item);
                            i++;
                        }
                    }
                    taskSource.setResult(feedItemList);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                taskSource.trySetError(databaseError.toException());
            }
        });
        return taskSource.getTask();
    }

    public static Task<TaskRemark> getRemark(Context context, Nugget nugget, final int index) {

        final TaskCompletionSource<TaskRemark> taskSource = new TaskCompletionSource<>();
        String orgKey = DataUtils.getOrganization(context);

        DatabaseReference progressRef = clientOrgRef(context).child(orgKey)
                .child("taskProgress")
                .child(nugget.getKey())
                .child(Helper.getUserUid(context))
                .child(Integer.toString(index));

        progressRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    TaskRemark data = dataSnapshot.getValue(TaskRemark.class);
                    taskSource.setResult(data);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                taskSource.trySetError(databaseError.toException());
            }
        });

        return taskSource.getTask();
    }

    public static Task<List<HistoryRemark>> getRemarks(final Context context, Nugget nugget, int index) {
        // Remarks are read in push-key order, which is creation order, then reversed so the newest
        // comes first. A missing node resolves with null, not an empty list.
        final TaskCompletionSource<List<HistoryRemark>> taskSource = new TaskCompletionSource<>();

        String orgKey = DataUtils.getOrganization(context);

        Query reference = clientOrgRef(context).child(orgKey)
                .child("taskProgress")
                .child(nugget.getKey())
                .child(getUserUid(context))
                .child(Integer.toString(index))
                .child("historyRemarks");
        reference.keepSynced(true);

        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    List<HistoryRemark> data = new ArrayList<>();
                    for (DataSnapshot taskDataSnapshot : dataSnapshot.getChildren()) {
                        data.add(taskDataSnapshot.getValue(HistoryRemark.class));
                    }
                    Collections.reverse(data);
                    taskSource.setResult(data);
                } else {
                    taskSource.setResult(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                taskSource.trySetError(databaseError.toException());
            }
        });

        return taskSource.getTask();
    }

    public static Task<List<FeedItem>> getSavedOfflineItems(Context context) {
        // Uses only the local OfflineDbHelper store: each saved id becomes a FeedItem with just
        // its key set. The task is already complete when it is returned.
        TaskCompletionSource<List<FeedItem>> taskSource = new TaskCompletionSource<>();
        OfflineDbHelper offlineDbHelper = new OfflineDbHelper(context);
        List<String> keys = offlineDbHelper.getAllNuggetIds();
        List<FeedItem> feedItems = new ArrayList<>();
        for (String key : keys) {
            FeedItem feedItem = new FeedItem();
            feedItem.setKey(key);
            feedItems.add(feedItem);
        }
        taskSource.setResult(feedItems);
        return taskSource.getTask();
    }

    public static Task<SharedHistoryRemarkWrapper> getSharedHistoryRemarks(final Context context, Nugget nugget, int index) {
        // Builds four lists from the shared remark history. Remarks and remarkUserIds are reversed
        // together, newest first. Images and their userIds stay oldest first and repeat the
        // remark's user once per image. Example: r1 by A with two images and r2 by B with none
        // give remarks [r2, r1], remarkUserIds [B, A], two r1 images, and userIds [A, A].
        final TaskCompletionSource<SharedHistoryRemarkWrapper> taskSource = new TaskCompletionSource<>();

        String orgKey = DataUtils.getOrganization(context);

        Query reference = clientOrgRef(context).child(orgKey)
                .child("sharedTaskProgress")
                .child(nugget.getKey())
                .child(Integer.toString(index))
                .child("historyRemarks");
        reference.keepSynced(true);

        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {

                    ArrayList<HistoryRemark> sharedHistoryRemarks = new ArrayList<>();
                    ArrayList<TaskImage> sharedHistoryRemarkImages = new ArrayList<>();
                    ArrayList<String> remarkUserIds = new ArrayList<>();
                    ArrayList<String> imageUserIds = new ArrayList<>();

                    for (DataSnapshot taskDataSnapshot : dataSnapshot.getChildren()) {
                        HistoryRemark historyRemark = taskDataSnapshot.getValue(HistoryRemark.class);
                        if (historyRemark != null) {
                            historyRemark.setKey(taskDataSnapshot.getKey());
                            remarkUserIds.add(historyRemark.getUserID());
                            sharedHistoryRemarks.add(historyRemark);
                            if (historyRemark.getImages() != null && !historyRemark.getImages().isEmpty()) {
                                for (int i = 0; i < historyRemark.getImages().size(); i++) {
                                    TaskImage taskImage = new TaskImage();
                                    taskImage.setUrl(historyRemark.getImages().get(i));
                                    taskImage.setCreatedAt(historyRemark.getCreatedAt());
                                    taskImage.setUserId(historyRemark.getUserID());
                                    sharedHistoryRemarkImages.add(taskImage);
                                    imageUserIds.add(historyRemark.getUserID());
                                }
                            }
                        }
                    }
                    Collections.reverse(sharedHistoryRemarks);
                    Collections.reverse(remarkUserIds);
                    SharedHistoryRemarkWrapper sharedHistoryRemarkWrapper = new SharedHistoryRemarkWrapper();
                    sharedHistoryRemarkWrapper.setSharedHistoryRemarks(sharedHistoryRemarks);
                    sharedHistoryRemarkWrapper.setTaskImages(sharedHistoryRemarkImages);
                    sharedHistoryRemarkWrapper.setUserIds(imageUserIds);
                    sharedHistoryRemarkWrapper.setRemarkUserIds(remarkUserIds);
                    taskSource.setResult(sharedHistoryRemarkWrapper);
                } else {
                    taskSource.setResult(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                taskSource.trySetError(databaseError.toException());
            }
        });

        return taskSource.getTask();
    }

    public static Task<List<TaskLaborType>> getSharedTaskLaborDetails(final Context context, Nugget nugget, int index, final String laborKey) {

        final TaskCompletionSource<List<TaskLaborType>> taskSource = new TaskCompletionSource<>();

        String orgKey = DataUtils.getOrganization(context);
        Query reference = clientOrgRef(context).child(orgKey)
                .child("sharedTaskProgress")
                .child(nugget.getKey())
                .child(Integer.toString(index))
                .child("historyLabor")
                .child(laborKey)
                .child("values");

        reference.keepSynced(true);
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<TaskLaborType> taskLaborTypes = new ArrayList<>();
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    for (DataSnapshot taskDataSnapshot : dataSnapshot.getChildren()) {
                        TaskLaborType laborType = new TaskLaborType();
                        laborType.setKey(taskDataSnapshot.getKey());
                        String value = (String) taskDataSnapshot.getValue();
                        laborType.setCount(Integer.valueOf(value));
                        taskLaborTypes.add(laborType);
                    }
                    taskSource.setResult(taskLaborTypes);
                } else {
                    taskSource.setResult(taskLaborTypes);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        return taskSource.getTask();
    }

    public static Task<SharedTaskProgress> getSharedTaskProgress(final Context context, final String nuggetKey) {
        // Always reads index 0 of the shared progress. A missing value resolves with progress "0"
        // for the nugget key.
        final TaskCompletionSource<SharedTaskProgress> taskSource = new TaskCompletionSource<>();
        String orgKey = DataUtils.getOrganization(context);

        Query reference = clientOrgRef(context).child(orgKey)
                .child("sharedTaskProgress")
                .child(nuggetKey)
                .child(Integer.toString(0))
                .child("progress");
        reference.keepSynced(true);

        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    SharedTaskProgress sharedTaskProgress = new SharedTaskProgress();
                    if (dataSnapshot.getValue() != null) {
                        sharedTaskProgress.setProgress((String) dataSnapshot.getValue());
                        sharedTaskProgress.setKey(nuggetKey);
                    } else {
                        sharedTaskProgress.setProgress("0");
                        sharedTaskProgress.setKey(nuggetKey);
                    }
                    taskSource.setResult(sharedTaskProgress);
                } else {
                    taskSource.setResult(new SharedTaskProgress(nuggetKey, "0"));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        return taskSource.getTask();
    }

    public static Task<List<SharedTaskProgress>> getSharedTaskProgresses (Context context,HashSet<String> ids) {
        // Makes one getSharedTaskProgress call per id. A HashSet has no defined order, so the
        // result order is unspecified.
        List<Task<SharedTaskProgress>> sharedProgressTasks = new ArrayList<>();
        for (String key: ids) {
            sharedProgressTasks.add(Helper.getSharedTaskProgress(context,key));
        }

        return Task.whenAllResult(sharedProgressTasks);
    }

    public static Task<List<TaskStatus>> getSharedTaskStatus(final Context context, Nugget nugget, final int index) {

        final TaskCompletionSource<List<TaskStatus>> taskSource = new TaskCompletionSource<>();
        final List<TaskStatus> statuses = new ArrayList<>();

        String orgKey = DataUtils.getOrganization(context);

        Query reference = clientOrgRef(context).child(orgKey)
                .child("sharedTaskProgress")
                .child(nugget.getKey())
                .child(Integer.toString(index))
                .child(Helper.getUserUid(context));

        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    TaskStatus taskStatus = dataSnapshot.getValue(TaskStatus.class);
                    statuses.add(taskStatus);
                    taskSource.setResult(statuses);
                } else {
                    taskSource.setResult(statuses);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                taskSource.trySetError(databaseError.toException());

            }
        });

        return taskSource.getTask();
    }

    public static Task<List<String>> getShiftProjectNames(Context context, final CancellationToken cancelCheck) {
        // Reads shift locations but maps each one to Project, collecting the names of entries not
        // flagged deleted.
        final TaskCompletionSource<List<String>> taskSource = new TaskCompletionSource<>();
        List<String> projectNames = new ArrayList<>();

        String orgKey = DataUtils.getOrganization(context);
        final DatabaseReference reference = clientOrgRef(context).child(orgKey)
                .child("shifts")
                .child("locations");
        reference.keepSynced(true);

        reference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                reference.removeEventListener(this);

                if (cancelCheck != null && cancelCheck.isCancellationRequested()) {
                    taskSource.setCancelled();
                } else {
                    if (dataSnapshot.getValue() != null) {
                        for (DataSnapshot taskDataSnapshot : dataSnapshot.getChildren()) {
                            Project project = taskDataSnapshot.getValue(Project.class);
                            if (project != null && !project.isIsDeleted()) {
                                projectNames.add(project.getName());
                            }
                        }
                    }
                    taskSource.setResult(projectNames);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                taskSource.trySetError(databaseError.toException());
            }
        });
        return taskSource.getTask();
    }

    public static Task<List<String>> getTags(Context context) {
        // Reads the root tags node. A missing node faults the task with "No tags found".
        final TaskCompletionSource<List<String>> taskSource = new TaskCompletionSource<>();
        final List<String> tags = new ArrayList<>();

        Query reference = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference()
                .child("tags");
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    for (DataSnapshot taskDataSnapshot : dataSnapshot.getChildren()) {
                        Tag tag = taskDataSnapshot.getValue(Tag.class);
                        tags.add(tag.getText());
                    }
                    taskSource.setResult(tags);
                } else {
                    taskSource.setError(new Exception("No tags found"));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                taskSource.trySetError(databaseError.toException());
            }
        });

        return taskSource.getTask();
    }

    public static Task<List<TaskLaborType>> getTaskLaborDetails(final Context context, Nugget nugget, int index, String laborKey) {

        final TaskCompletionSource<List<TaskLaborType>> taskSource = new TaskCompletionSource<>();

        String orgKey = DataUtils.getOrganization(context);
        Query reference = clientOrgRef(context).child(orgKey)
                .child("taskProgress")
                .child(nugget.getKey())
                .child(getUserUid(context))
                .child(Integer.toString(index))
                .child("historyLabor")
                .child(laborKey)
                .child("values");

        reference.keepSynced(true);
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<TaskLaborType> taskLaborTypes = new ArrayList<>();
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    for (DataSnapshot taskDataSnapshot : dataSnapshot.getChildren()) {
                        TaskLaborType laborType = new TaskLaborType();
                        laborType.setKey(taskDataSnapshot.getKey());
                        String value = (String) taskDataSnapshot.getValue();
                        laborType.setCount(Integer.valueOf(value));
                        taskLaborTypes.add(laborType);
                    }
                    taskSource.setResult(taskLaborTypes);
                } else {
                    taskSource.setResult(taskLaborTypes);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        return taskSource.getTask();
    }

    public static Task<List<TaskStatus>> getTaskStatus(final Context context, String taskKey) {

        final TaskCompletionSource<List<TaskStatus>> taskSource = new TaskCompletionSource<>();
        final List<TaskStatus> statuses = new ArrayList<>();

        String orgKey = DataUtils.getOrganization(context);

        Query reference = clientOrgRef(context).child(orgKey)
                .child("taskProgress")
                .child(taskKey)
                .child(getUserUid(context));

        reference.keepSynced(true);

        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    for (DataSnapshot taskDataSnapshot : dataSnapshot.getChildren()) {
                        TaskStatus taskStatus = taskDataSnapshot.getValue(TaskStatus.class);
                        statuses.add(taskStatus);
                    }
                    taskSource.setResult(statuses);
                } else {
                    taskSource.setResult(statuses);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                taskSource.trySetError(databaseError.toException());
            }
        });

        return taskSource.getTask();
    }

    public static Task<Integer> getUnreadNotificationCount(Context context) {
        // Counts notifications whose read child is exactly false; entries without a read child do
        // not match equalTo(false). markNotificationAsRead sets read to true.
        final TaskCompletionSource<Integer> taskSource = new TaskCompletionSource<>();

        String orgKey = DataUtils.getOrganization(context);

        Query reference = clientOrgRef(context)
                .child(orgKey)
                .child("notifications")
                .child(getUserUid(context))
                .orderByChild("read")
                .equalTo(false);

        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                int count;
                if (dataSnapshot.getValue() != null) {
                    List<Notification> notifications = new ArrayList<>();
                    for (DataSnapshot taskDataSnapshot : dataSnapshot.getChildren()) {
                        notifications.add(taskDataSnapshot.getValue(Notification.class));
                    }
                    count = notifications.size();
                    taskSource.setResult(count);
                } else {
                    count = 0;
                    taskSource.setResult(count);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        return taskSource.getTask();
    }

    public static Task<String> getUploadTask(final Context context, Nugget nugget, byte[] bytes) {
        // Uploads one image and resolves with its URL. When UploadConfig selects FileUploader, the
        // result is the map's url entry, or "" if it is absent. Otherwise the bytes go to Storage
        // under the organization and the user, named from the nugget key and a random UUID so that
        // uploads never collide.
        final TaskCompletionSource<String> taskSource = new TaskCompletionSource<>();
        FirebaseOptions firebaseOptions = KnowNuggetsSDK.getInstance().getAppInstance(context).getOptions();
        if (currentUser == null) {
            currentUser = Helper.getUserFromSharedPrefs(context);
        }

        if (config.UploadConfig.INSTANCE.useFileUploader()) {
            FileUploader.Companion.startUpload(
                    context,
                    0,
                    bytes,
                    firebaseOptions.getStorageBucket(),
                    new FileUploader.UploadSuccessListener() {
                        @Override
                        public void onDataSuccess(HashMap hashMap) {
                            String url = "";
                            if (hashMap.containsKey("url") && hashMap.get("url") instanceof String) {
                                url = (String) hashMap.get("url");
                            }
                            taskSource.setResult(url);
                        }
                    },
                    ".jpeg",
                    "image",
                    "image/jpeg"
            );
        } else {
            StorageReference storageReference = FirebaseStorage.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                    .getReferenceFromUrl("gs://" + firebaseOptions.getStorageBucket())
                    .child(currentUser.getOrganization())
                    .child(getUserUid(context))
                    .child(nugget.getKey() + "shared_task_progress_" + UUID.randomUUID().toString() + ".jpeg");
            storageReference.putBytes(bytes)
                    .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            storageReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                @Override
                                public void onSuccess(Uri uri) {
                                    if (uri != null) {
                                        taskSource.setResult(uri.toString());
                                    }

                                }
                            });


                        }
                    });


        }
        return taskSource.getTask();

    }

    public static Task<User> getUserCompletedTask(final Context callingActivity,
                                                  final String userId) {
        // Never faults. An empty id, a missing node, a mapping error and a cancelled read all
        // resolve with a blank User.
        String orgid = DataUtils.getOrganization(callingActivity);
        final TaskCompletionSource<User> userTaskSource = new TaskCompletionSource<>();
        if (userId == null || userId.isEmpty()) {
            // new Handler() binds to the calling thread's Looper and throws if there is none, so
            // this path must run on a Looper thread. The blank User arrives after 100 ms instead
            // of immediately.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    userTaskSource.setResult(new User());
                }
            }, 100);
            return userTaskSource.getTask();
        }

        Query ref = clientOrgRef(callingActivity).child(orgid).child("users").child(userId);
        ref.keepSynced(true);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.getValue() != null) {
                    try {
                        User user = dataSnapshot.getValue(User.class);
                        if (user != null)
                            user.setKey(dataSnapshot.getKey());
                        userTaskSource.setResult(user);
                    } catch (Exception e) {
                        userTaskSource.setResult(new User());
                    }
                } else {
                    userTaskSource.setResult(new User());
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                try {
                    userTaskSource.trySetResult(new User());
                } catch (IllegalStateException e) {
                    userTaskSource.trySetResult(new User());
                }
            }
        });
        return userTaskSource.getTask();
    }
    public static User getUserFromSharedPrefs(Context context) {
        // The file name is current_db_key from the Knownuggets file plus "KN_PREFS", so each
        // database key keeps its own copy; saveUserToSharedPrefs writes the same place. With no
        // stored user the JSON is an empty string, which Gson parses to null.
        String app = "Knownuggets";
        String sharedPrefFileName = PrefsStore.getStringPref(context,app,"current_db_key","") + "KN_PREFS";
        String jsonUser = PrefsStore.getStringPref(context,sharedPrefFileName,"USER","");

        Gson gson = new Gson();
        return GsonInstrumentation.fromJson(gson, jsonUser, User.class);
    }
    public static Organization getUserOrganizationFromSharedPrefs(Context cxt) {
        // Reads the organization that saveUserOrganization saved in the unprefixed KN_PREFS file.
        SharedPreferences sharedPref = cxt.getSharedPreferences("KN_PREFS",Context.MODE_PRIVATE);
        String jsonOrg = sharedPref.getString("USERORGANIZATION","");

        Gson gson = new Gson();
        return GsonInstrumentation.fromJson(gson, jsonOrg, Organization.class);
    }

    public static Task<User> getUserProfile(final Context callingActivity) {
        // Loads the signed-in user's profile, with the uid taken from the context-free getUserUid.
        String orgid = DataUtils.getOrganization(callingActivity);

        Query ref = clientOrgRef(callingActivity).child(orgid).child("users").child(getUserUid());
        ref.keepSynced(true);
        final TaskCompletionSource<User> userTaskSource = new TaskCompletionSource<>();
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.getValue() != null) {
                    try {
                        User user = dataSnapshot.getValue(User.class);
                        if (user != null)
                            user.setKey(dataSnapshot.getKey());
                        userTaskSource.setResult(user);
                    } catch (Exception e) {

                        userTaskSource.setError(null);
                    }
                } else {

                    userTaskSource.setError(null);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                try {
                    userTaskSource.trySetError(null);
                } catch (IllegalStateException e) {
                }
            }
        });

        return userTaskSource.getTask();
    }
    public static Task<User> getUserWithCancellationToken(final Context callingActivity, final String userId, final CancellationToken cancellationToken) {
        // Cancellation is checked only after data arrives. A missing node and a cancelled read
        // both complete the task as cancelled, and mapping errors fault it.
        String orgid = DataUtils.getOrganization(callingActivity);
        LogInstrumentation.d("orgIdTest", "id"+" "+orgid);
        Query ref = clientOrgRef(callingActivity).child(orgid).child("users").child(userId);
        ref.keepSynced(true);
        final TaskCompletionSource<User> userTaskSource = new TaskCompletionSource<>();
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    if (cancellationToken != null && cancellationToken.isCancellationRequested()) {
                        userTaskSource.setCancelled();
                        return;
                    }
                    try {
                        User user = dataSnapshot.getValue(User.class);
                        if (user != null)
                            user.setKey(dataSnapshot.getKey());
                        userTaskSource.setResult(user);
                    } catch (DatabaseException e) {
                        userTaskSource.setError(e);
                    } catch (NullPointerException e) {
                        userTaskSource.setError(e);
                    }
                } else {
                    userTaskSource.setCancelled();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                try {
                    userTaskSource.trySetCancelled();
                } catch (IllegalStateException e) {
                }
            }
        });
        return userTaskSource.getTask();
    }

    public static Task getUsers(final Context callingActivity, final ArrayList<String> userIds) {
        // Fetches each user through getUser, which never faults, so the combined task resolves
        // with one User per id, in id order.
        LogInstrumentation.d("Helper", "getUsers: Count = " + String.valueOf(userIds.size()));
        FileLogger.writeLog("HelpergetUsers: Count = " + String.valueOf(userIds.size()));

        List<Task<User>> taskList = new ArrayList<>();
        for (String uid : userIds) {
            FileLogger.writeLog("HelpergetUsers: userId = " + uid);
            Task<User> task = getUser(callingActivity, uid);
            taskList.add(task);
        }
        return Task.whenAllResult(taskList);
    }

    public static Task getUsersCompletedTask(final Context callingActivity, final ArrayList<String> userIds) {
        // Same as getUsers, but through getUserCompletedTask.
        LogInstrumentation.d("Helper", "getUsers: Count = " + String.valueOf(userIds.size()));
        FileLogger.writeLog("HelpergetUsers: Count = " + String.valueOf(userIds.size()));

        List<Task<User>> taskList = new ArrayList<>();
        for (String uid : userIds) {
            FileLogger.writeLog("HelpergetUsers: userId = " + uid);
            Task<User> task = getUserCompletedTask(callingActivity, uid);
            taskList.add(task);
        }
        return Task.whenAllResult(taskList);
    }

    public static Task getUsersForRecentChat(final Context callingActivity, final ArrayList<String> userIds) {
        // Makes one getRecentChatUser call per id. Each task resolves with RecentChatData, and an
        // empty object stands in for users without a phone.
        LogInstrumentation.d("Helper", "getUsers: Count = " + String.valueOf(userIds.size()));
        FileLogger.writeLog("HelpergetUsers: Count = " + String.valueOf(userIds.size()));

        List<Task<User>> taskList = new ArrayList<>();
        for (String uid : userIds) {
            FileLogger.writeLog("HelpergetUsers: userId = " + uid);
            Task<User> task = getRecentChatUser(callingActivity, uid);
            taskList.add(task);
        }
        return Task.whenAllResult(taskList);
    }


    private static void likeNugget(Context callingActivity, final Nugget nugget, final TextView viewById) {
        // Writes the like marker at likes/<nugget>/<uid>/createdAt, which likeButtonListener and
        // setLikeListener check, and queues a likeRequest.
        DatabaseReference ref = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(callingActivity)).getReference();
        String organization = DataUtils.getOrganization(callingActivity);
        final Map<String, Object> dataSet = new HashMap<>();
        Date date = new Date();
        dataSet.put("nuggetId", nugget.getKey());
        dataSet.put("userId", getUserUid(callingActivity));
        dataSet.put("createdAt", date.getTime());
        dataSet.put("organization", organization);
        dataSet.put("nuggetType", nugget.getClassificationType());

        ref.child("likes").child(nugget.getKey()).child(getUserUid(callingActivity)).child("createdAt").setValue(date.getTime());
        ref.child("likeRequest").push().setValue(dataSet);

        // Raises the shown count by one without waiting for the server. The TextView must hold an
        // integer, or parseInt throws. Example: "4" becomes 5, which is also stored on the nugget.
        int likes = Integer.parseInt(viewById.getText().toString()) + 1;

        viewById.setText(Integer.toString(likes));
        nugget.setLikes(likes);
        CommentCounter.INSTANCE.count(nugget);
    }

    public static void handleCommand(Context callingActivity, final Nugget nugget) {
                // Only the first command counts. After it is stored, the command nugget is removed
                // from the user's root feed.
                if (nugget.getPayload().getCommands() != null && nugget.getPayload().getCommands().size() > 0){
                    switch (nugget.getPayload().getCommands().get(0)){
                        case "START_LOG":
                            cachedDbKey = "START_LOG";
                            break;
                        case "SEND_LOG":
                            cachedDbKey = "SEND_LOG";
                            break;
                        case "STOP_LOG":
                            cachedDbKey = "STOP_LOG";
                            break;
                        default:
                            cachedDbKey = "STOP_LOG";
                            break;
                    }
                    FileLogger.writeLog("HelperLog status:"+cachedDbKey);
                    FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(callingActivity)).getReference().child("feed").child(getUserUid(callingActivity)).child(nugget.getKey()).removeValue();
                }
    }

    private static void unlikeNugget(Context callingActivity, final Nugget nugget, final TextView viewById) {
        // Removes the like marker, queues an unlikeRequest and lowers the shown count without
        // touching the nugget object.
        DatabaseReference ref = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(callingActivity)).getReference();
        String organization = DataUtils.getOrganization(callingActivity);
        final Map<String, Object> dataSet = new HashMap<>();
        Date date = new Date();
        dataSet.put("nuggetId", nugget.getKey());
        dataSet.put("userId", getUserUid(callingActivity));
        dataSet.put("createdAt", date.getTime());
        dataSet.put("organization", organization);
        dataSet.put("nuggetType", nugget.getClassificationType());
        ref.child("likes").child(nugget.getKey()).child(getUserUid(callingActivity)).removeValue();
        ref.child("unlikeRequest").push().setValue(dataSet);
        // max(1, n) - 1 never goes below 0. Example: "5" becomes 4, while "0" and "1" both become
        // 0.
        int likes = Math.max(1, Integer.parseInt(viewById.getText().toString())) - 1;

        viewById.setText(Integer.toString(likes));
    }
    private static void saveUserToSharedPrefs(final Context context, User user) {
        // Serialises the user to JSON under USER in the file that getUserFromSharedPrefs reads.
        String app = "Knownuggets";
        String sharedPrefFileName = PrefsStore.getStringPref(context,app,"current_db_key","") + "KN_PREFS";
        Gson gson = new Gson();
        String jsonUser = GsonInstrumentation.toJson(gson, user);
        PrefsStore.putStringPref(context,sharedPrefFileName,"USER",jsonUser);
    }
    public static void incrementSavedOfflineCount(Context context,String nuggetId){
        // Queues an addSavedOffline request; decrementSavedOfflineCount queues the reverse.
        DatabaseReference ref = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference();
        final Map<String, Object> dataSet = new HashMap<>();
        dataSet.put("nuggetId", nuggetId);
        dataSet.put("userId", getUserUid(context));
        dataSet.put("task","addSavedOffline");
        ref.child("saveOfflineRequest").push().setValue(dataSet);
    }

    public static void likeButtonListener(final Context context, final ImageView imageView, final TextView textView, final Nugget nugget) {
        // Toggles the like. An existing marker leads to an unlike and the off icon; a missing
        // marker leads to a like and the on icon.
        Query ref = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("likes").child(nugget.getKey()).child(getUserUid(context));

        ref.keepSynced(true);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    bindNuggetCard(context, nugget, textView);
                    showStatusViews(context, imageView, textView, false);

                } else {
                    handleLike(context, nugget, textView);
                    showStatusViews(context, imageView, textView, true);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    public static void initLikeButtonV2(final Context context, final ImageView imageView, final TextView textView, final Nugget nugget) {
        // Only shows the current like state: the marker's presence picks the icon, and nothing is
        // written.
        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("likes").child(nugget.getKey()).child(getUserUid(context)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    showStatusViews(context, imageView, textView, dataSnapshot.getValue() != null);

                } else {
                    showStatusViews(context, imageView, textView, false);

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    public static boolean isAuthenticated(Context callingActivity) {

        // True only when the SDK has an app for the context and a user is signed in. Any exception
        // counts as false.
        try {
            if (KnowNuggetsSDK.getInstance().getAppInstance(callingActivity) != null
                    && FirebaseAuth.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(callingActivity)).getCurrentUser() != null)
                return true;
            else
                return false;

        } catch (Exception e) {
            return false;
        }

    }

    public static Task<Boolean> isAdmin(Context context) {

        // Resolves with users/<uid>/isSupervisor, or with false when it is absent. The uid comes
        // from the context-free getUserUid.
        final TaskCompletionSource<Boolean> booleanTaskSource = new TaskCompletionSource<>();
        String orgid = DataUtils.getOrganization(context);
        clientOrgRef(context).child(orgid).child("users").child(getUserUid()).child("isSupervisor").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    Boolean flag = (Boolean) dataSnapshot.getValue();
                    booleanTaskSource.setResult(flag);
                } else {
                    booleanTaskSource.setResult(false);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                booleanTaskSource.trySetError(databaseError.toException());
            }
        });

        return booleanTaskSource.getTask();
    }

    public static Task<Boolean> isBeaconNeeded(Context context) {

        // Resolves with generalPreferences.beaconEnabled, or with false when it is absent.
        // getGeneralPreferences reads the same flag along with the others.
        String orgId = DataUtils.getOrganization(context);
        final TaskCompletionSource<Boolean> booleanTaskSource = new TaskCompletionSource<>();
        Query reference = clientOrgRef(context).child(orgId).child("details").child("generalPreferences").child("beaconEnabled");
        reference.keepSynced(true);
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.getValue() != null && dataSnapshot.getChildren() != null) {
                    Boolean flag = (Boolean) dataSnapshot.getValue();
                    booleanTaskSource.setResult(flag);
                } else {
                    booleanTaskSource.setResult(false);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return booleanTaskSource.getTask();
    }

    public static Task<Long> isCheckedIn(Context context) {
        // Reads only the newest attendance event and resolves with its createdAt when it is a
        // checkIn, otherwise with 0. Example: a newest checkIn at 1000 gives 1000, a newest
        // checkOut gives 0, and no events give 0.
        final TaskCompletionSource<Long> longTaskSource = new TaskCompletionSource<>();
        Query ref = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("attendanceEvents").child(getUserUid(context)).orderByChild("createdAt").limitToLast(1);
        ref.keepSynced(true);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {


                    if (dataSnapshot.getChildrenCount() > 0) {
                        for (DataSnapshot data : dataSnapshot.getChildren()) {
                            AttendanceEvent event = data.getValue(AttendanceEvent.class);
                            if (event == null) {
                                continue;
                            }
                            if (event.getEvent().equals("checkIn")) {
                                longTaskSource.setResult(event.getCreatedAt());
                                return;
                            }
                            longTaskSource.setResult(0L);
                            return;
                        }
                    } else {
                        longTaskSource.setResult(0L);
                        return;
                    }

                } else {
                    longTaskSource.setResult(0L);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

                longTaskSource.trySetError(databaseError.toException());
            }
        });
        return longTaskSource.getTask();
    }
    public static Task<Boolean> isDeveloperOptionCheckNeeded(Context context) {
        // Resolves with androidPreferences.isDeveloperEnabled, or with false when it is absent.
        String orgId = DataUtils.getOrganization(context);
        final TaskCompletionSource<Boolean> taskSource = new TaskCompletionSource<>();
        Query reference = clientOrgRef(context).child(orgId).child("details").child("androidPreferences").child("isDeveloperEnabled");
        reference.keepSynced(true);
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null && dataSnapshot.getChildren() != null) {
                    Boolean flag = (Boolean) dataSnapshot.getValue();
                    taskSource.setResult(flag);
                } else {
                    taskSource.setResult(false);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return taskSource.getTask();
    }

    public static Task<FeedItemData> isNuggetPresentInFeed(Context context, final Nugget nugget) {

        // Reports whether the nugget is in the user's feed. A valid entry is returned with
        // availableInFeed true. An invalid entry or a missing node gives a new FeedItemData with
        // false. Without a signed-in user the bare task is returned.
        final TaskCompletionSource<FeedItemData> booleanTaskSource = new TaskCompletionSource<>();

        FirebaseUser user = getUser(context);
        if (user == null)
            return booleanTaskSource.getTask();
        String orgId = DataUtils.getOrganization(context);

        Query reference = clientOrgRef(context).child(orgId).child("userFeed").child(getUserUid(context)).child(nugget.getClassificationType()).child(nugget.getKey());
        reference.keepSynced(true);
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.getValue() != null) {

                    try {
                        FeedItemData feedItemData = dataSnapshot.getValue(FeedItemData.class);
                        if (EntityValidators.isValidFeedItemData(feedItemData)){
                            feedItemData.setAvailableInFeed(true);
                            booleanTaskSource.setResult(feedItemData);
                        }else {
                            FeedItemData feedData = new FeedItemData();
                            feedData.setAvailableInFeed(false);
                            booleanTaskSource.setResult(feedData);
                        }
                    } catch (Exception e) {
                        // When mapping throws, the nugget is treated as present only if it is a
                        // course.
                        FeedItemData feedData = new FeedItemData();
                        feedData.setAvailableInFeed(nugget.getClassificationType().equals("course"));
                        booleanTaskSource.setResult(feedData);
                    }
                }
                else {
                    FeedItemData feedData = new FeedItemData();
                    feedData.setAvailableInFeed(false);
                    booleanTaskSource.setResult(feedData);
                }
            }


            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return booleanTaskSource.getTask();
    }

    public static Task<Boolean> isFeedReceived(Context context, Nugget nugget) {
        // Resolves with the entry's isReceived flag when it is a Boolean, otherwise with false. A
        // missing entry or a non-object value sets no result.
        final TaskCompletionSource<Boolean> booleanTaskSource = new TaskCompletionSource<>();
        String orgId = DataUtils.getOrganization(context);

        Query reference = clientOrgRef(context).child(orgId).child("userFeed").child(getUserUid(context)).child(nugget.getClassificationType()).child(nugget.getKey());
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.getValue() != null && dataSnapshot.getValue() instanceof HashMap) {

                    HashMap<String, Object> map = (HashMap<String, Object>) dataSnapshot.getValue();
                    if (map != null && map.get("isReceived") != null && map.get("isReceived") instanceof Boolean) {
                        Boolean isReceived = DataUtils.convertObjectToBoolean(map.get("isReceived"));
                        if (!booleanTaskSource.getTask().isCompleted())
                            booleanTaskSource.setResult(isReceived);


                    } else {
                        if (!booleanTaskSource.getTask().isCompleted())
                            booleanTaskSource.setResult(false);


                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return booleanTaskSource.getTask();
    }

    public static Task<String> isTaskProgressAvailable(Context context, Nugget nugget, int attemptNo) {
        // Resolves with the sub-task's progress string, or with null when none is stored.
        final TaskCompletionSource<String> booleanTaskSource = new TaskCompletionSource<>();
        String orgId = DataUtils.getOrganization(context);

        Query reference = clientOrgRef(context).child(orgId).child("taskProgress").child(nugget.getKey()).child(getUserUid(context)).child(Integer.toString(attemptNo)).child("progress");
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                booleanTaskSource.setResult((String) dataSnapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return booleanTaskSource.getTask();
    }

    public static Task<Boolean> isRemarkHistoryAvailable(Context context, Nugget nugget, int attemptNo) {
        // True when the sub-task has any historyRemarks entry.
        final TaskCompletionSource<Boolean> booleanTaskSource = new TaskCompletionSource<>();
        String orgId = DataUtils.getOrganization(context);

        Query reference = clientOrgRef(context).child(orgId).child("taskProgress").child(nugget.getKey()).child(getUserUid(context)).child(Integer.toString(attemptNo)).child("historyRemarks");
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() == null) {
                    booleanTaskSource.setResult(false);
                } else {
                    booleanTaskSource.setResult(true);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return booleanTaskSource.getTask();
    }

    public static Task<String> isTaskRemarkAvailable(Context context, Nugget nugget, int attemptNo) {
        // Reads the single remark field that updateRemark writes, not the historyRemarks list.
        final TaskCompletionSource<String> booleanTaskSource = new TaskCompletionSource<>();
        String orgId = DataUtils.getOrganization(context);

        Query reference = clientOrgRef(context).child(orgId).child("taskProgress").child(nugget.getKey()).child(getUserUid(context)).child(Integer.toString(attemptNo)).child("remark");
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                booleanTaskSource.setResult((String) dataSnapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return booleanTaskSource.getTask();
    }

    /**
     * Appends the separator, then the number left-padded with zeros to the given length.
     */
    private static void appendPaddedNumber(StringBuilder builder, String separator, int length, long number) {
        // Example: length 2 and number 5 start with power 1; 5 is not above 9, so one '0' is
        // added, giving "05". Number 12 drops power to 0 and gives "12". Number 123 still gives
        // "123", because padding never truncates. Length 0 or 1 adds no padding.
        builder.append(separator);
        if (length > 1) {
            int power = length - 1;
            long n = number;
            while (n > 9L && power > 0) {
                power--;
                n /= 10L;
            }
            for (int i = 0; i < power; i++) {
                builder.append('0');
            }
        }
        builder.append(number);
    }

    public static void markCourseContentAsConsumed(Context context, final Nugget nugget, final String courseId) {
        // Sets progress/<nuggetKey>/consumed to true in the user's course feed entry under
        // userFeed/<uid>/course/<courseId>.
        if (KnowNuggetsSDK.getInstance().getAppInstance(context) != null) {
            DatabaseReference logRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference();
            final Date date = new Date();
            String orgId = DataUtils.getOrganization(context);
            DatabaseReference cloudCourseFeedProgressRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                    .getReference().child("clientOrganizations").child(orgId).child("userFeed").child(getUserUid(context)).child("course")
                    .child(courseId).child("progress").child(nugget.getKey()).child("consumed");
            cloudCourseFeedProgressRef.setValue(true);
        }
    }

    public static void markNotificationAsRead(Context context, String notificationKey) {
        String orgId = DataUtils.getOrganization(context);
        // Skips the write when no user is signed in, the context is null, or the notification key
        // is null or empty.
        if (getUser(context) == null || getUserUid(context) == null || context == null || notificationKey == null || notificationKey.isEmpty()) {
            return;
        }
        clientOrgRef(context).child(orgId).child("notifications").child(getUserUid(context)).child(notificationKey).child("read").setValue(true);
    }

    public static void markNuggetAsConsumed(Context context, final Nugget nugget) {
        // Sets nuggetConsumed to true in the user's feed entry for the nugget's classification;
        // recordConsumptionEvent calls this.
        String orgid = DataUtils.getOrganization(context);
        DatabaseReference cloudNaoView = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance()
                .getAppInstance(context)).getReference().child("clientOrganizations").child(orgid).child("userFeed")
                .child(getUserUid(context)).child(nugget.getClassificationType()).child(nugget.getKey())
                .child("nuggetConsumed");
        cloudNaoView.setValue(true);
    }

    public static Task markSharedTaskAsDone(Context context, final Nugget nugget, int taskIndex) {
        // Appends a completed event with the device clock, then sets status to "Done" in this
        // user's entry of the shared sub-task. updateChildren changes only status and leaves other
        // fields alone. The task tracks only that update.
        TaskCompletionSource taskSource = new TaskCompletionSource();
        Map<String, Object> map = new HashMap<>();
        map.put("status", "Done");
        Map<String, Object> eventMap = new HashMap<>();
        eventMap.put("event", "completed");
        eventMap.put("createdAt", System.currentTimeMillis());
        String orgKey = DataUtils.getOrganization(context);

        // The event push and the status update are separate writes, so the event log can gain an
        // entry even when the status update fails.
        clientOrgRef(context).child(orgKey).child("sharedTaskProgress").child(nugget.getKey()).child(Integer.toString(taskIndex))
                .child(getUserUid(context)).child("events").push().setValue(eventMap);

        clientOrgRef(context).child(orgKey).child("sharedTaskProgress").child(nugget.getKey()).child(Integer.toString(taskIndex))
                .child(getUserUid(context)).updateChildren(map, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    taskSource.setError(databaseError.toException());
                } else {
                    taskSource.setResult(databaseReference);
                }
            }
        });
        return taskSource.getTask();
    }

    public static Task markSharedTaskAsPaused(Context context, final Nugget nugget, int taskIndex) {
        // Paused counterpart: appends a paused event and sets status "Paused" in the user's shared
        // entry.
        TaskCompletionSource taskSource = new TaskCompletionSource();
        Map<String, Object> map = new HashMap<>();
        map.put("status", "Paused");

        Map<String, Object> eventMap = new HashMap<>();
        eventMap.put("event", "paused");
        eventMap.put("createdAt", System.currentTimeMillis());
        String orgKey = DataUtils.getOrganization(context);

        clientOrgRef(context).child(orgKey).child("sharedTaskProgress").child(nugget.getKey()).child(Integer.toString(taskIndex))
                .child(getUserUid(context)).child("events").push().setValue(eventMap);

        clientOrgRef(context).child(orgKey).child("sharedTaskProgress").child(nugget.getKey()).child(Integer.toString(taskIndex))
                .child(getUserUid(context)).updateChildren(map, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    taskSource.setError(databaseError.toException());
                } else {
                    taskSource.setResult(databaseReference);
                }
            }
        });
        return taskSource.getTask();
    }

    public static Task markSharedTaskAsStarted(Context context, final Nugget nugget, int taskIndex) {
        // Started counterpart for shared tasks. The status string is "Started", while
        // markTaskAsStarted uses "In Progress".
        TaskCompletionSource taskSource = new TaskCompletionSource();
        Map<String, Object> map = new HashMap<>();
        map.put("status", "Started");
        Map<String, Object> eventMap = new HashMap<>();
        eventMap.put("event", "started");
        eventMap.put("createdAt", System.currentTimeMillis());
        String orgKey = DataUtils.getOrganization(context);

        clientOrgRef(context).child(orgKey).child("sharedTaskProgress").child(nugget.getKey()).child(Integer.toString(taskIndex))
                .child(getUserUid(context)).child("events").push().setValue(eventMap);

        clientOrgRef(context).child(orgKey).child("sharedTaskProgress").child(nugget.getKey()).child(Integer.toString(taskIndex))
                .child(getUserUid(context)).updateChildren(map, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    taskSource.setError(databaseError.toException());
                } else {
                    taskSource.setResult(databaseReference);
                }
            }
        });
        return taskSource.getTask();
    }

    public static Task markTaskAsDone(Context context, final Nugget nugget, int taskIndex) {
        // Personal variant. The path is taskProgress/<nugget>/<uid>/<index>, with the uid before
        // the index, unlike the shared path.
        TaskCompletionSource taskSource = new TaskCompletionSource();
        Map<String, Object> map = new HashMap<>();
        map.put("status", "Done");
        Map<String, Object> eventMap = new HashMap<>();
        eventMap.put("event", "completed");
        eventMap.put("createdAt", System.currentTimeMillis());
        String orgKey = DataUtils.getOrganization(context);

        clientOrgRef(context).child(orgKey).child("taskProgress").child(nugget.getKey()).child(getUserUid(context))
                .child(Integer.toString(taskIndex)).child("events").push().setValue(eventMap);

        clientOrgRef(context).child(orgKey).child("taskProgress").child(nugget.getKey()).child(getUserUid(context))
                .child(Integer.toString(taskIndex)).updateChildren(map, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    taskSource.setError(databaseError.toException());
                } else {
                    taskSource.setResult(databaseReference);
                }
            }
        });
        return taskSource.getTask();
    }

    public static Task markTaskAsPaused(Context context, final Nugget nugget, int taskIndex) {
        // Appends a paused event and sets status "Paused" in the personal progress entry.
        TaskCompletionSource taskSource = new TaskCompletionSource();
        Map<String, Object> map = new HashMap<>();
        map.put("status", "Paused");

        Map<String, Object> eventMap = new HashMap<>();
        eventMap.put("event", "paused");
        eventMap.put("createdAt", System.currentTimeMillis());
        String orgKey = DataUtils.getOrganization(context);

        clientOrgRef(context).child(orgKey).child("taskProgress").child(nugget.getKey()).child(getUserUid(context))
                .child(Integer.toString(taskIndex)).child("events").push().setValue(eventMap);

        clientOrgRef(context).child(orgKey).child("taskProgress").child(nugget.getKey()).child(getUserUid(context))
                .child(Integer.toString(taskIndex)).updateChildren(map, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    taskSource.setError(databaseError.toException());
                } else {
                    taskSource.setResult(databaseReference);
                }
            }
        });
        return taskSource.getTask();
    }

    public static Task markTaskAsStarted(Context context, final Nugget nugget, int taskIndex) {
        // Sets status "In Progress", not "Started" as the shared variant does.
        TaskCompletionSource taskSource = new TaskCompletionSource();
        Map<String, Object> map = new HashMap<>();
        map.put("status", "In Progress");
        Map<String, Object> eventMap = new HashMap<>();
        eventMap.put("event", "started");
        eventMap.put("createdAt", System.currentTimeMillis());
        String orgKey = DataUtils.getOrganization(context);

        clientOrgRef(context).child(orgKey).child("taskProgress").child(nugget.getKey()).child(getUserUid(context))
                .child(Integer.toString(taskIndex)).child("events").push().setValue(eventMap);

        clientOrgRef(context).child(orgKey).child("taskProgress").child(nugget.getKey()).child(getUserUid(context))
                .child(Integer.toString(taskIndex)).updateChildren(map, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    taskSource.setError(databaseError.toException());
                } else {
                    taskSource.setResult(databaseReference);
                }
            }
        });
        return taskSource.getTask();
    }

    public static void markTaskListAsSeen(Context context, Nugget nugget) {
        // Sets every sub-task index from 0 to tasks.size() - 1 to "Seen" with the device time.
        // updateChildren replaces any status already there and leaves the other fields.
        String orgKey = DataUtils.getOrganization(context);
        for (int i = 0; i < nugget.getPayload().getTasks().size(); i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("createdAt", System.currentTimeMillis());
            map.put("status", "Seen");
            clientOrgRef(context).child(orgKey).child("taskProgress").child(nugget.getKey()).child(getUserUid(context)).child(Integer.toString(i))
                    .updateChildren(map);
        }
    }

    public static String md5(String s) {
        // Hex MD5 of the string's bytes in the platform default charset. The result is always 32
        // lowercase hex characters, two per byte, or "" if MD5 is unavailable.
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns a signed byte into 0 to 255, so byte -1 becomes 255,
                // written "ff".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // Pads single-digit values: byte 10 gives "a", which is padded to "0a".
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * auth
     */
    public static Task postAuthRequest(final String code, final String phnNumber) {
        // There is no context parameter, and the default FirebaseDatabase instance is used rather
        // than the SDK's app. The code and phone are queued under authRequest/request, and the
        // task resolves with the KNInstanceCredentials written at authRequest/response/<key>.
        final TaskCompletionSource taskSource = new TaskCompletionSource();

        Map<String, Object> map = new HashMap<>();
        map.put("code", code);
        map.put("phone", phnNumber);

        DatabaseReference authRef = FirebaseDatabase.getInstance().getReference().child("authRequest").child("request").push();

        String authReqKey = authRef.getKey();

        authRef.setValue(map);

        //now listen to path /authRequest/response/$key
        FirebaseDatabase.getInstance()
                .getReference()
                .child("authRequest")
                .child("response")
                .child(authReqKey)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError error) {
                        taskSource.trySetError(error.toException());
                    }

                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        if (snapshot != null && snapshot.getValue() != null) {
                            KNInstanceCredentials knInstanceCredentials = snapshot.getValue(KNInstanceCredentials.class);
                            taskSource.setResult(knInstanceCredentials);
                        }
                    }
                });

        return taskSource.getTask();
    }

    /*
     * Method to mark consumption for a child nugget, recording its parent's id.
     */
    public static void recordChildConsumptionEvent(Context context, Nugget nugget) {
        // parentId comes from nugget.getId(), a field separate from the key used as nuggetId. The
        // timestamp is server time, and no feed flag is set.
        if (KnowNuggetsSDK.getInstance().getAppInstance(context) != null) {
            DatabaseReference logRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference();
            final Date date = new Date();
            String organization = DataUtils.getOrganization(context);
            Map<String, Object> authReq = new HashMap<>();
            authReq.put("nuggetId", nugget.getKey());
            authReq.put("parentId", nugget.getId());
            authReq.put("userId", getUserUid(context));
            authReq.put("event", "consumed");
            authReq.put("timestamp", ServerValue.TIMESTAMP);
            authReq.put("nuggetType", nugget.getClassificationType());
            authReq.put("organization", organization);
            authReq.put("subType", nugget.getType());
            logRef.child("analyticsRequest")
                    .push()
                    .setValue(authReq);

            LogInstrumentation.d("analyticsRequest", "consumption" + authReq);
        }
    }

    /**
     * Method to mark the consumption of a nugget without a session
     *
     * @param nugget the nugget consumed
     */
    public static void recordConsumptionEventWithoutSession(Context context, Nugget nugget) {
        // Records the same event as recordConsumptionEvent, but with the device time, and it
        // leaves the feed's nuggetConsumed flag untouched.
        if (KnowNuggetsSDK.getInstance().getAppInstance(context) != null) {
            DatabaseReference logRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference();
            final Date date = new Date();
            String organization = DataUtils.getOrganization(context);
            Map<String, Object> authReq = new HashMap<>();
            authReq.put("nuggetId", nugget.getKey());
            authReq.put("userId", getUserUid(context));
            authReq.put("event", "consumed");
            authReq.put("timestamp", date.getTime());
            authReq.put("nuggetType", nugget.getClassificationType());
            authReq.put("organization", organization);
            authReq.put("subType", nugget.getType());
            logRef.child("analyticsRequest")
                    .push()
                    .setValue(authReq);
        }
    }

    /**
     * analytics
     */
    public static void recordMediaPauseEvent(Context context, String nuggetKey, int time) {
        // The first two records, at analytics/pauseEvents/nuggets/<key>/<uid> and
        // users/<uid>/<key>, omit nuggetId and userId because their paths hold them. setValue
        // converts the map at call time, so the ids added afterwards reach only the organization
        // record.
        Map<String, Object> authReq = new HashMap<>();
        authReq.put("pausedAt", time);
        authReq.put("createdAt", System.currentTimeMillis());
        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("analytics")
                .child("pauseEvents").child("nuggets").child(nuggetKey).child(getUserUid(context)).push().setValue(authReq);

        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("analytics")
                .child("pauseEvents").child("users").child(getUserUid(context)).child(nuggetKey).push().setValue(authReq);

        authReq.put("nuggetId", nuggetKey);
        authReq.put("userId", getUserUid(context));

        String organization = "";

        // The organization comes from the cached profile or from shared preferences. With neither,
        // the empty string is used as the path segment.
        if (currentUser != null)
            organization = currentUser.getOrganization();
        else if (getUserFromSharedPrefs(context) != null)
            organization = getUserFromSharedPrefs(context).getOrganization();

        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("analytics")
                .child("pauseEvents").child("organizations").child(organization).push().setValue(authReq);
    }

    public static void recordMediaPlayEvent(Context context, String nuggetKey, int time) {
        // Play counterpart: records playedFrom in the same three places as recordMediaPauseEvent,
        // with the same id handling.
        Map<String, Object> authReq = new HashMap<>();
        authReq.put("playedFrom", time);
        authReq.put("createdAt", System.currentTimeMillis());

        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("analytics")
                .child("playEvents").child("nuggets").child(nuggetKey).child(getUserUid(context)).push().setValue(authReq);

        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("analytics")
                .child("playEvents").child("users").child(getUserUid(context)).child(nuggetKey).push().setValue(authReq);

        authReq.put("nuggetId", nuggetKey);
        authReq.put("userId", getUserUid(context));

        String organization = "";
        if (currentUser != null)
            organization = currentUser.getOrganization();
        else if (getUserFromSharedPrefs(context) != null)
            organization = getUserFromSharedPrefs(context).getOrganization();

        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("analytics")
                .child("playEvents").child("organizations").child(organization).push().setValue(authReq);
    }


    public static void recordMediaStopEvent(Context context, String nuggetKey, int time) {
        // Stop counterpart: records stoppedAt in the same three places, with the ids added only to
        // the organization record.
        Map<String, Object> authReq = new HashMap<>();
        authReq.put("stoppedAt", time);
        authReq.put("createdAt", System.currentTimeMillis());

        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("analytics")
                .child("stopEvents").child("nuggets").child(nuggetKey).child(getUserUid(context)).push().setValue(authReq);

        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("analytics")
                .child("stopEvents").child("users").child(getUserUid(context)).child(nuggetKey).push().setValue(authReq);

        authReq.put("nuggetId", nuggetKey);
        authReq.put("userId", getUserUid(context));

        String organization = "";
        if (currentUser != null)
            organization = currentUser.getOrganization();
        else if (getUserFromSharedPrefs(context) != null)
            organization = getUserFromSharedPrefs(context).getOrganization();

        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("analytics")
                .child("stopEvents").child("organizations").child(organization).push().setValue(authReq);
    }

    public static String recordNuggetOpenEvent(Context context, String nuggetKey, String source) {
        // Database writes happen only for a signed-in user, detected through the "foo" fallback of
        // getUserUid. AnalyticsHelper.logNuggetOpened runs either way and supplies the return
        // value.
        AnalyticsHelper analyticsHelper = new AnalyticsHelper(context);

        if (!getUserUid(context).equals("foo")) {
            Map<String, Object> authReq = new HashMap<>();
            authReq.put("createdAt", System.currentTimeMillis());
            authReq.put("source", source);

            FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("analytics")
                    .child("nuggetOpenEvents").child("nuggets").child(nuggetKey).child(getUserUid(context)).push().setValue(authReq);

            FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("analytics")
                    .child("nuggetOpenEvents").child("users").child(getUserUid(context)).child(nuggetKey).push().setValue(authReq);

            authReq.put("nuggetId", nuggetKey);
            authReq.put("userId", getUserUid(context));
        }
        return analyticsHelper.logNuggetOpened(nuggetKey, source);
    }

    /**
     * record that user has received a nugget
     *
     * @param context the context where the event occurs
     * @param nugget  the nugget in context
     */
    public static void recordReceptionEvent(Context context, final Nugget nugget) {
        // Device-time received event. It lacks the senderId handling of
        // recordReceptionEventForFeed and the success log.
        if (KnowNuggetsSDK.getInstance().getAppInstance(context) != null) {
            DatabaseReference logRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference();
            final Date date = new Date();
            String organization = DataUtils.getOrganization(context);
            Map<String, Object> authReq = new HashMap<>();
            authReq.put("nuggetId", nugget.getKey());
            authReq.put("userId", getUserUid(context));
            authReq.put("event", "received");
            authReq.put("timestamp", date.getTime());
            authReq.put("organization", organization);
            authReq.put("subType", nugget.getType());
            authReq.put("nuggetType", nugget.getClassificationType());

            logRef.child("analyticsRequest")
                    .push()
                    .setValue(authReq);
        }
    }

    public static void recordSlideshowOpenEvent(Context context, String nuggetKey, int position) {
        // The given position is stored as openedAt. The record is written to the same three places
        // as the media events.
        Map<String, Object> authReq = new HashMap<>();
        authReq.put("openedAt", position);
        authReq.put("createdAt", System.currentTimeMillis());

        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("analytics")
                .child("slideshowOpenEvents").child("nuggets").child(nuggetKey).child(getUserUid(context)).push().setValue(authReq);

        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("analytics")
                .child("slideshowOpenEvents").child("users").child(getUserUid(context)).child(nuggetKey).push().setValue(authReq);

        authReq.put("nuggetId", nuggetKey);
        authReq.put("userId", getUserUid(context));

        String organization = "";
        if (currentUser != null)
            organization = currentUser.getOrganization();
        else if (getUserFromSharedPrefs(context) != null)
            organization = getUserFromSharedPrefs(context).getOrganization();

        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("analytics")
                .child("slideshowOpenEvents").child("organizations").child(organization).push().setValue(authReq);
    }

    public static void recordStartAnalytics(Context context, Nugget nugget) {
        // Started event with the device time. parentId is included only when the nugget carries a
        // non-empty course id.
        if (KnowNuggetsSDK.getInstance().getAppInstance(context) != null) {
            DatabaseReference logRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference();
            final Date date = new Date();
            String organization = DataUtils.getOrganization(context);
            Map<String, Object> authReq = new HashMap<>();
            authReq.put("nuggetId", nugget.getKey());
            authReq.put("userId", getUserUid(context));
            authReq.put("event", "started");
            authReq.put("timestamp", date.getTime());
            authReq.put("nuggetType", nugget.getClassificationType());
            authReq.put("organization", organization);
            authReq.put("subType", nugget.getType());
            if (nugget.getCourseId() != null && !nugget.getCourseId().isEmpty()) {
                authReq.put("parentId", nugget.getCourseId());
            }
            logRef.child("analyticsRequest")
                    .push()
                    .setValue(authReq);

            LogInstrumentation.d("startAnalytics", "" + authReq);
        }
    }

    /**
     * to record event where nugget tasks are completed by a user
     */
    public static void recordTaskCompletionEvent(Context context, String taskId) {
        // Queues a taskCompletionRequest with the task id and the user; completion is not reported
        // back.
        Map<String, Object> authReq = new HashMap<>();
        authReq.put("taskId", taskId);
        authReq.put("userId", getUserUid(context));

        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference()
                .child("taskCompletionRequest")
                .push()
                .setValue(authReq);
    }

    /**
     * Requests removal of the bookmark on the given nugget for the current user
     */
    public static Task removeBookmark(Context context, Nugget nugget) {
        final TaskCompletionSource taskSource = new TaskCompletionSource();

        Map<String, Object> authReq = new HashMap<>();
        authReq.put("nuggetId", nugget.getKey());
        authReq.put("userId", getUserUid(context));
        authReq.put("task", "removeBookmark");

        // Uses the same bookmarkRequest queue as addBookmark, told apart by the task field.
        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference()
                .child("bookmarkRequest")
                .push()
                .setValue(authReq, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        if (databaseError != null) {
                            taskSource.setError(databaseError.toException());
                        } else {
                            taskSource.setResult(databaseReference);
                        }
                    }
                });
        return taskSource.getTask();
    }

    public static void storeGamificationPoint(Context context, HashMap<String, Object> values){
        // Writes the values as JSON to the file that getGamificationPoint reads.
        Gson gson = new GsonBuilder().create();
        String json = gson == null ? gson.toJson(values) : GsonInstrumentation.toJson(gson, values);
        String dbkey = PrefsStore.getStringPref(context, "Knownuggets", "current_db_key", "");
        LogInstrumentation.d("sharedPref", "gamificationPoint: " + json);
        // The file is <current_db_key>Knownuggets, so each database key keeps its own points.
        PrefsStore.putStringPref(context, dbkey+"Knownuggets", "gamification_point", json);

    }

    public static void removeNuggetFromFeed(Context context, Nugget nugget) {
        // Deletes the nugget's entry from the user's feed for its classification.
        final String organization = DataUtils.getOrganization(context);
        Helper.clientOrgRef(context).child(organization).child("userFeed").child(Helper.getUserUid(context)).child(nugget.getClassificationType())
                .child(nugget.getKey()).removeValue();
    }

    public static void removeNugget(Context context, Nugget nugget, String clientClassificationKey) {
        // Deletes the organization's copy of the nugget under the given classification. A null or
        // empty key skips the call.
        if (nugget.getKey() != null && !nugget.getKey().isEmpty()) {
            String organization = DataUtils.getOrganization(context);
            Helper.clientOrgRef(context).child(organization).child("nuggets").child(clientClassificationKey)
                    .child(nugget.getKey()).removeValue();
        }
    }

    public static void removeChatPref(Context context) {
        // Clears the whole CHAT_DRAFT_MESSAGE file, then passes the same name to
        // PrefsStore.clearCheckInProject. Any exception is printed.
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("CHAT_DRAFT_MESSAGE", Context.MODE_PRIVATE).edit();
            editor.clear();
            editor.apply();
            PrefsStore.clearCheckInProject(context, "CHAT_DRAFT_MESSAGE");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void removeTaskFromCompletedList(Context context, Nugget nugget){
        // Reverses addTaskToCompletedList.
        String organization = DataUtils.getOrganization(context);
        Helper.clientOrgRef(context).child(organization).child("completedTasks").child(Helper.getUserUid(context))
                .child(nugget.getKey()).removeValue();
    }

    public static void removeGamificationPoint(Context context) {
        // Removes only gamification_point from the prefixed file and leaves its other keys.
        try {
            String dbkey = PrefsStore.getStringPref(context, "Knownuggets", "current_db_key", "");
            LogInstrumentation.d("sharedPref", "gettingKey");
            SharedPreferences.Editor editor = context.getSharedPreferences(dbkey + "Knownuggets", Context.MODE_PRIVATE).edit();
            editor.remove("gamification_point");
            editor.apply();
            PrefsStore.clearCheckInProject(context, "gamification_point");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void removeFinishedNewTaskFromCompletedList(Context context, Nugget nugget){
        // Removes the per-user finishedNewTasks entry written by addNewTaskToCompletedList;
        // location-role entries are not touched.
        String organization = DataUtils.getOrganization(context);
        Helper.clientOrgRef(context).child(organization).child("finishedNewTasks").child(Helper.getUserUid(context))
                .child(nugget.getKey()).removeValue();
    }

    public static Task respondToMcqMultiQuestion(Context context, String quizId, int questionNo, ArrayList<String> list, String sdkType, final String sectionID, final String parentID){
        // Queues one multi-answer response under quizResponseRequest and resolves with "" once the
        // write succeeds, or faults with its error. The user comes from the context-free
        // getUserUid.
        DatabaseReference qZResponseReqRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("quizResponseRequest").push();
        final String organization = DataUtils.getOrganization(context);

        final TaskCompletionSource task = new TaskCompletionSource();

        HashMap<String, Object> request = new HashMap<>();
        request.put("quizId", quizId);
        request.put("user", Helper.getUserUid());
        request.put("question", questionNo);
        request.put("response", list);
        request.put("organization", organization);
        request.put("nuggetType", sdkType);
        request.put("sectionID", sectionID);
        // A blank parentID is stored as null. The database does not keep null values, so the key
        // is left out.
        if (parentID!=null)
            request.put("parentId",parentID.trim().isEmpty()?null:parentID);

        qZResponseReqRef.setValue(request).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                task.setResult("");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                task.setError(e);
            }
        });

        return task.getTask();
    }

    public static Task respondToQuestion(Context context, String nuggetKey, ArrayList<HashMap<String, Object>> userAnswersList, String sdkType,final String sectionID, final String parentID){
        // Queues all answers of a nugget at once under newQuizResponseRequest, with a server-time
        // createdAt.
        DatabaseReference qZResponseReqRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("newQuizResponseRequest").push();
        final String organization = DataUtils.getOrganization(context);

        final TaskCompletionSource task = new TaskCompletionSource();

        HashMap<String, Object> request = new HashMap<>();
        request.put("quizId", nuggetKey);
        request.put("user", Helper.getUserUid(context));
        request.put("answers", userAnswersList);
        request.put("organization", organization);
        request.put("nuggetType", sdkType);
        request.put("sectionID",sectionID );

        if (parentID!=null)
            request.put("parentId",parentID.trim().isEmpty()?null:parentID);

        request.put("createdAt", ServerValue.TIMESTAMP);
        qZResponseReqRef.setValue(request).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                task.setResult("");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                task.setError(e);
            }
        });

        return task.getTask();
    }

    public static Task respondToQuiz(Context context, Nugget nugget, ArrayList<HashMap<String, Object>> userAnswersList, String sdkType, final String parentID){
        // Like respondToQuestion, but keyed by the nugget, with the user's selected language and
        // no sectionID.
        DatabaseReference qZResponseReqRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("newQuizResponseRequest").push();
        final String organization = DataUtils.getOrganization(context);

        final TaskCompletionSource task = new TaskCompletionSource();

        HashMap<String, Object> request = new HashMap<>();
        request.put("quizId", nugget.getKey());
        request.put("user", Helper.getUserUid(context));
        request.put("organization", organization);
        request.put("nuggetType", sdkType);
        request.put("createdAt", ServerValue.TIMESTAMP);
        request.put("lang",nugget.getUserSelectedLang());
        request.put("answers", userAnswersList);

        if (parentID!=null)
            request.put("parentId",parentID.trim().isEmpty()?null:parentID);

        LogInstrumentation.d("surveyResponse",request+"");

        qZResponseReqRef.setValue(request).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                task.setResult("");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                task.setError(e);
            }
        });

        return task.getTask();
    }

    public static void setPayloadMap(HashMap<String, Object> nuggetMap, Nugget nugget) {
        // Copies the raw payload map onto the nugget's payload when it is present and is itself a
        // map. Null arguments make this a no-op. nugget.getPayload() must not be null.
        if (nuggetMap != null && nugget != null) {

            if (nuggetMap.containsKey("payload") && nuggetMap.get("payload") instanceof HashMap) {
                nugget.getPayload().setPayloadMap((HashMap<String, Object>) nuggetMap.get("payload"));
            }
        }
    }

    public static void setPreferredLanguage(Context context, String language) {
        // Stores the language at users/<uid>/preferences/prefLang, inside the node that
        // getPreferences reads.
        String organization = DataUtils.getOrganization(context);
        Helper.clientOrgRef(context).child(organization).child("users").child(Helper.getUserUid(context)).child("preferences")
                .child("prefLang").setValue(language);
    }

    public static Task setUserFeedListener(Context context, String classificationType, String nuggetKey) {
        // Listens on userFeed/all/<classification>/<nuggetKey>, a node shared by all users, and
        // resolves with the first FeedItem found. A missing entry cancels the task. The listener
        // stays attached, and later changes are ignored once the task is completed.
        LogInstrumentation.d("Helper", "userFeedListener added");
        String organization = DataUtils.getOrganization(context);
        Query feedReference = Helper.clientOrgRef(context).child(organization).child("userFeed").child("all")
                .child(classificationType).child(nuggetKey);
        feedReference.keepSynced(true);
        final TaskCompletionSource source = new TaskCompletionSource();
        feedReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists() && dataSnapshot.getValue() != null) {
                    try {
                        if (!source.getTask().isCompleted()) {
                            source.setResult(dataSnapshot.getValue(FeedItem.class));
                            return;
                        }
                    } catch (Exception e) {
                        if (!source.getTask().isCompleted()) {
                            source.setError(e);
                        }
                    }
                } else if (!source.getTask().isCompleted()) {
                    source.setCancelled();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                source.setCancelled();
            }
        });
        return source.getTask();
    }

    public static void uploadLog(byte[] data) {
        // The storage bucket comes from the options of the app looked up by name here, while
        // storage and database use KnowNuggetsSDK's app.
        FirebaseOptions firebaseOptions = FirebaseApp.getInstance("knownuggets").getOptions();
        final Date date = new Date();

        if (KnowNuggetsSDK.getInstance().getFirebaseApp() == null)
            return;

        // The object path is logs/<uid>/<millis>.log, so each upload gets its own file.
        final StorageReference storageReference = FirebaseStorage
                .getInstance(KnowNuggetsSDK.getInstance().getFirebaseApp())
                .getReferenceFromUrl("gs://" + firebaseOptions.getStorageBucket())
                .child("logs")
                .child(Helper.getUserUid())
                .child(Long.toString(date.getTime()) + ".log");

        // The continuation chains getDownloadUrl after the upload. The database record is written
        // only when both steps succeed, and a failure is ignored.
        storageReference.putBytes(data)
                .onSuccessTask(new SuccessContinuation<UploadTask.TaskSnapshot, Uri>() {
                    @Override
                    public com.google.android.gms.tasks.Task<Uri> then(UploadTask.TaskSnapshot taskSnapshot) {
                        return storageReference.getDownloadUrl();
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri downloadUri) {
                        String downloadUrl = downloadUri.toString();
                        HashMap<String, Object> dataMap = new HashMap<>();
                        // The record under logRecords/<uid> uses the same millis as the file name.
                        dataMap.put("createdAt", date.getTime());
                        dataMap.put("downloadUrl", downloadUrl);
                        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getFirebaseApp()).getReference().child("logRecords")
                                .child(Helper.getUserUid()).push().setValue(dataMap);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                    }
                });
    }

    public static void resolve(final Context context, String userId) {
        // Loads the user profile and the organization details into the static cache. A null
        // organization or a missing app returns early.
        final String organization = DataUtils.getOrganization(context);
        if ( (organization==null) || (KnowNuggetsSDK.getInstance().getAppInstance(context)==null) ) {
            return;
        }
        Query usersReference = Helper.clientOrgRef(context).child(organization).child("users").child(userId);
        usersReference.keepSynced(true);
        // This value listener stays attached, but only a delivery while currentUser is null sets
        // it. Later changes are ignored, and any exception is swallowed.
        usersReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    if (Helper.currentUser == null) {
                        Helper.currentUser = dataSnapshot.getValue(User.class);
                        Helper.currentUser.setKey(dataSnapshot.getKey());
                        // The raw map is kept beside the mapped User, for fields the class does
                        // not declare.
                        Helper.currentUser.setUserMap((HashMap<String, Object>) dataSnapshot.getValue());
                        if (currentUser != null) saveUser(context, Helper.currentUser);
                    }
                } catch (Exception rex) {
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });

        Query organizationDetailRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("clientOrganizations")
                .child(organization)
                .child("details");

        organizationDetailRef.keepSynced(true);
        // The details are read once and saved to preferences for
        // getUserOrganizationFromSharedPrefs.
        organizationDetailRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    currentOrganization = dataSnapshot.getValue(Organization.class);
                    if (currentOrganization != null)
                        saveUserOrganization(context, currentOrganization);
                } catch (Exception rex) {
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    public static void setLikeListener(final Context context, final TextView textView, final ImageView imageView, final Feed feed) {
        // Attaches two persistent listeners that keep the card current. The nugget's likes counter
        // updates textView, and the user's like marker sets the favorite icon and feed.setLiked.
        // Neither listener is removed here. A null feed or nugget returns early.
        if (feed == null || feed.getNugget() == null)
            return;
        Nugget nugget = feed.getNugget();

        String organization = DataUtils.getOrganization(context);
        Helper.clientOrgRef(context).child(organization).child("nuggets").child(nugget.getClassificationType())
                .child(nugget.getKey()).child("likes").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (textView != null && dataSnapshot.getValue() != null) {
                    Long count = (Long) dataSnapshot.getValue();
                    // A negative counter is not shown; the text keeps its previous value.
                    if (count >= 0)
                        textView.setText(((Long) dataSnapshot.getValue()).toString());
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

        //Favorite
        Query userLikeReference = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference()
                .child("likes").child(nugget.getKey()).child(Helper.getUserUid(context));
        userLikeReference.keepSynced(true);
        userLikeReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                LogInstrumentation.d("liked", dataSnapshot.getValue() + "");
                if (dataSnapshot.getValue() != null) {
                    Helper.setFavoriteIcon(context, imageView, true);
                    feed.setLiked(true);
                } else {
                    Helper.setFavoriteIcon(context, imageView, false);
                    feed.setLiked(false);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    public static void setCommentListener(final Context context, final TextView textView, final Nugget nugget) {
        // Keeps textView in step with the nugget's comments counter, the one postComment
        // increments for courses. The listener stays attached.
        String organization = DataUtils.getOrganization(context);
        DatabaseReference reference = Helper.clientOrgRef(context).child(organization).child("nuggets")
                .child(nugget.getClassificationType()).child(nugget.getKey()).child("comments");

        reference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (textView != null && dataSnapshot.getValue() != null)
                    textView.setText(((Long) dataSnapshot.getValue()).toString());
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    public static void saveUserOrganization(final Context context, final Organization organization) {
        // Stores the organization as JSON under USERORGANIZATION in the unprefixed KN_PREFS file.
        SharedPreferences.Editor editor = context.getSharedPreferences("KN_PREFS", Context.MODE_PRIVATE).edit();
        editor.putString("USERORGANIZATION", GsonInstrumentation.toJson(new Gson(), organization));
        editor.apply();
    }

    public static void saveGCPkeyInPref(Context context, String gcpKey) {
        // Also updates the static gcpKey at once. apply() persists to disk asynchronously, so a
        // reader of the file may briefly see the old value.
        SharedPreferences.Editor editor = context.getSharedPreferences("KN_PREFS", Context.MODE_PRIVATE).edit();
        editor.putString("knGcpKey", gcpKey);
        Helper.gcpKey = gcpKey;
        editor.apply();
    }

    /**
     * Uploads an image for a sub-task, then records bucket, type, size, URL and server time under
     * taskProgress/<nuggetId>/<uid>/<subTaskPos>/images, where getProgressImagesOfSubTask reads
     * them. Resolves with the download URL.
     */
    @Deprecated
    public static Task uploadImageToSubTask(Context context, String nuggetId, byte[] data, int subTaskPos, String imageType) {
        final TaskCompletionSource source = new TaskCompletionSource();

        final FirebaseOptions firebaseOptions = KnowNuggetsSDK.getInstance().getAppInstance(context).getOptions();

        // Any imageType containing "gif" gets a .gif name; all others are named .jpeg.
        String extension = (!imageType.contains("gif")) ? ".jpeg" : ".gif";

        if (currentUser == null)
            currentUser = getUserFromSharedPrefs(context);
        // The name joins the nugget id, the sub-task position and a random UUID, so repeated
        // uploads for one sub-task never overwrite each other.
        final StorageReference reference = FirebaseStorage
                .getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                .getReferenceFromUrl("gs://" + firebaseOptions.getStorageBucket())
                .child(currentUser.getOrganization())
                .child(Helper.getUserUid(context))
                .child(nuggetId + "_progress_" + Integer.toString(subTaskPos) + UUID.randomUUID().toString() + extension);

        reference.putBytes(data)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        source.setError(e);
                    }
                })
                .onSuccessTask(new SuccessContinuation<UploadTask.TaskSnapshot, Uri>() {
                    @Override
                    public com.google.android.gms.tasks.Task<Uri> then(UploadTask.TaskSnapshot taskSnapshot) {
                        return reference.getDownloadUrl();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        source.setError(e);
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri downloadUri) {
                        String downloadUrl = downloadUri.toString();
                        HashMap<String, Object> dataMap = new HashMap<>();
                        dataMap.put("bucket", firebaseOptions.getStorageBucket());
                        dataMap.put("contentType", imageType);
                        dataMap.put("size", data.length);
                        dataMap.put("url", downloadUrl);
                        dataMap.put("createdAt", ServerValue.TIMESTAMP);
                        String organization = DataUtils.getOrganization(context);
                        Helper.clientOrgRef(context).child(organization).child("taskProgress")
                                .child(nuggetId).child(Helper.getUserUid(context)).child(Integer.toString(subTaskPos)).child("images").push().setValue(dataMap);
                        source.setResult(downloadUrl);
                    }
                });
        return source.getTask();
    }

    public static Task updateRemark(Context context, Nugget nugget, int subTaskPos, String progress, String remark) {
        // Merges progress and remark into the sub-task entry and leaves other fields alone.
        // Resolves with the reference, or faults with the write error.
        final TaskCompletionSource source = new TaskCompletionSource();

        HashMap<String, Object> taskProgressMap = new HashMap<>();
        taskProgressMap.put("progress", progress);
        taskProgressMap.put("remark", remark);
        String organization = DataUtils.getOrganization(context);
        Helper.clientOrgRef(context).child(organization).child("taskProgress").child(nugget.getKey())
                .child(Helper.getUserUid(context)).child(Integer.toString(subTaskPos))
                .updateChildren(taskProgressMap, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError error, DatabaseReference reference) {
                        if (error != null) {
                            source.setError(error.toException());
                            return;
                        }
                        source.setResult(reference);
                    }
                });
        return source.getTask();
    }

    /**
     * Here remark is stored under "progress" and responseForm under "remark". The TaskCompletionSource is
     * never returned, so callers get no completion signal.
     */
    public static void updateRemarkWithoutInternet(Context context, Nugget nugget, int subTaskPos, String remark, String responseForm) {
        TaskCompletionSource source = new TaskCompletionSource();

        HashMap<String, Object> smsTaskProgressMap = new HashMap<>();
        smsTaskProgressMap.put("progress", remark);
        smsTaskProgressMap.put("remark", responseForm);
        String organization = DataUtils.getOrganization(context);
        Helper.clientOrgRef(context).child(organization).child("taskProgress").child(nugget.getKey())
                .child(Helper.getUserUid(context)).child(Integer.toString(subTaskPos)).updateChildren(smsTaskProgressMap);
    }

    public static Task userPresentInGroup(Context context, String groupId){
        // Resolves true when groupMembers/<groupId>/<uid> has a value, and false otherwise. An
        // empty organization resolves false without a read. The listener stays attached, and the
        // isCompleted checks stop later changes from setting a second result.
        final String organization = DataUtils.getOrganization(context);
        final TaskCompletionSource source = new TaskCompletionSource();
        if (organization!=null && !organization.isEmpty()) {
            Query groupMembersReference = Helper.clientOrgRef(context).child(organization).child("groupMembers")
                    .child(groupId).child(getUserUid(context));

            groupMembersReference.keepSynced(true);
            groupMembersReference.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot!=null && dataSnapshot.getValue()!=null){
                        if (!source.getTask().isCompleted()) {
                            source.setResult(true);
                        }
                    }else{
                        if (!source.getTask().isCompleted()) {
                            source.setResult(false);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    source.trySetError(error.toException());
                }
            });
        }else{
            source.setResult(false);
        }

        return source.getTask();
    }

    public static Task updateSharedTaskProgress(final Context context, final Nugget nugget, final int subTaskPos, final String progress) {
        // Sets the shared progress and, only after that succeeds, mirrors it to
        // nuggets/tasklist/<key>/progress. Resolves true on success and on failure, so callers
        // cannot tell the two apart.
        final TaskCompletionSource source = new TaskCompletionSource();

        final String organization = DataUtils.getOrganization(context);
        Helper.clientOrgRef(context).child(organization).child("sharedTaskProgress").child(nugget.getKey()).child(Integer.toString(subTaskPos))
                .child("progress").setValue(progress)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Helper.clientOrgRef(context).child(organization).child("nuggets").child("tasklist").child(nugget.getKey()).child("progress").setValue(progress);
                        source.setResult(true);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        source.setResult(true);
                    }
                });

        return source.getTask();
    }

    public static void uploadSharedTaskRemarkImages(final Context context, final Nugget nugget, final int subTaskPos, final String progress, final String remark, final List<byte[]> images, final String imageType) {

        // Uploads all images through addImages, then runs HistoryRemarksSaver only if every upload
        // succeeded. onSuccessTask passes it the list of URLs in image order.
        Task addImageTask = Helper.addImages(context, nugget, images);

        final HistoryRemarksSaver historyRemarksSaver = new HistoryRemarksSaver(context, nugget, subTaskPos, progress, remark);

        addImageTask.onSuccessTask(historyRemarksSaver);
    }
}
