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
import com.renrirel.knownuggetssdk.DatabaseErrorInfo;
import com.renrirel.knownuggetssdk.ServerValues;
import com.renrirel.knownuggetssdk.ValueListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.a_2;
import com.google.firebase.storage.E_2;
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
import counters.CommentCounter;
import com.renrirel.knownuggetssdk.modelClasses.KNInstanceCredentials;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import tasks.Task2;
import com.renrirel.knownuggetssdk.TaskSource;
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
     * Shared across the whole process; postComment reads it first and falls back to the user
     * stored in shared preferences when it is null.
     */
    public static User currentUser;
    public static Organization currentOrganization;
    public static String cachedDbKey;

    /**
     * All organization data lives under "clientOrganizations", resolved against the SDK's app
     * instance for this context.
     */
    public static DatabaseReference clientOrgRef(Context ctx) {
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(ctx));
        return firebaseDatabase.f().K("clientOrganizations");

    }

    /**
     * Same root as the Context overload, but resolved by the name of a Firebase app, for callers
     * that have no Context.
     */
    public static DatabaseReference clientOrgRef(String appName) {
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.d(FirebaseApp.p(appName));
        return firebaseDatabase.f().K("clientOrganizations");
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
        // The returned task completes only from the listener below; nothing in this method
        // completes it directly.
        final TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        HashMap<String, Object> reqParams = new HashMap<>();
        // createdAt is the device clock at request time, not a server timestamp.
        reqParams.put("createdAt", System.currentTimeMillis());
        reqParams.put("badge", badge);
        reqParams.put("skip", skip);
        // The caller's take value is sent under the key "length".
        reqParams.put("length", take);
        reqParams.put("organization", DataUtils.getOrganization(context));
        DatabaseReference requestRef = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("leaderboardRequest").K("request").N();
        // This key is captured before the write so the response can be looked up under the same
        // key.
        final String key = requestRef.L();

        requestRef.R(reqParams);

        // The response is expected at leaderboardRequest/response/<key>, mirroring the request key
        // above.
        DatabaseReference responseRef = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("leaderboardRequest").K("response").K(key);

        responseRef.d(new ValueListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // An empty response node leaves the task pending; the listener keeps waiting for a
                // later change that carries data.
                if (dataSnapshot.h() != null) {
                    LeaderboardResponse response = dataSnapshot.i(LeaderboardResponse.class);
                    if (response != null) {
                        taskCompletionSource.d(response.getResults());
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseErrorInfo databaseError) {
                taskCompletionSource.f(databaseError.h());
            }
        });
        return taskCompletionSource.a();
    }//end of leaderboard method

    /**
     * Loads every group in the organization and keeps only those whose members include the current
     * user.
     */
    public static Task<ArrayList<Group>> getMyGroups(Context context) {
        final TaskCompletionSource<ArrayList<Group>> taskCompletionSource = new TaskCompletionSource<>();
        final ArrayList<Group> groups = new ArrayList<>();

        String orgId = DataUtils.getOrganization(context);
        Query query = clientOrgRef(context).K(orgId).K("groups");
        query.q(true);
        query.c(new ValueListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.h() != null) {
                    // Each child is one group keyed by its id; the key is copied onto the model
                    // because it is not part of the stored value.
                    for (DataSnapshot ds : dataSnapshot.d()) {
                        Group group = ds.i(Group.class);
                        if (group != null) {
                            group.setKey(ds.f());
                            // Member ids are taken from the child keys under "members", not from
                            // their values, so only the keys matter for membership.
                            List<String> memberIds = new ArrayList<>();
                            for (DataSnapshot member : ds.b("members").d()) {
                                memberIds.add(member.f());
                            }
                            group.setMemberIds(memberIds);
                            // only groups the current user belongs to
                            if (group.getMemberIds().contains(Helper.getUserUid(context))) {
                                groups.add(group);
                            }
                        }
                    }
                }
                // Completes even when no group matched or the node is empty, giving an empty list
                // rather than an error.
                taskCompletionSource.d(groups);
            }

            @Override
            public void onCancelled(DatabaseErrorInfo databaseError) {
                taskCompletionSource.f(databaseError.h());
            }
        });

        return taskCompletionSource.a();
    }

    /**
     * Returns null when the SDK has no Firebase app yet or nobody is signed in, so callers must
     * check for null.
     */
    public static FirebaseUser getUser() {
        if ((KnowNuggetsSDK.getInstance().getFirebaseApp() != null) &&
                (FirebaseAuth.getInstance(KnowNuggetsSDK.getInstance().getFirebaseApp()).g() != null)) {
            return FirebaseAuth.getInstance(KnowNuggetsSDK.getInstance().getFirebaseApp()).g();
        }

        return null;
    }

    /**
     * Any exception while resolving the app instance is swallowed and reported as no user.
     */
    public static FirebaseUser getUser(Context context) {
        try {
            if ((FirebaseAuth.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).g() != null)) {
                return FirebaseAuth.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).g();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Falls back to the literal "foo" when there is no app, no signed-in user, or an exception;
     * callers that build database paths from this value will then address a node named "foo".
     */
    public static String getUserUid() {
        try {
            if ((KnowNuggetsSDK.getInstance().getFirebaseApp() != null) && (FirebaseAuth.getInstance(KnowNuggetsSDK.getInstance().getFirebaseApp()).g() != null)) {
                String str = FirebaseAuth.getInstance(KnowNuggetsSDK.getInstance().getFirebaseApp()).g().N1();
                return str;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "foo";
    }

    /**
     * Context-based variant with the same "foo" fallback as the no-argument version.
     */
    public static String getUserUid(Context context) {
        try {
            if ((FirebaseAuth.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).g() != null)) {
                String str = FirebaseAuth.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).g().N1();
                return str;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "foo";
    }

    /**
     * Never fails: every error, missing record or parse problem resolves to an empty User, so
     * callers cannot tell "not found" from "failed".
     */
    public static Task<User> getUser(Context context, final String userId) {

        final TaskCompletionSource<User> userTaskCompletionSource = new TaskCompletionSource<>();

        // A null or empty id is answered at once with an empty User, without touching the
        // database.
        if (userId == null || userId.isEmpty()) {
            userTaskCompletionSource.d(new User());
            return userTaskCompletionSource.a();
        }

        String orgId = DataUtils.getOrganization(context);
        final DatabaseReference ref = clientOrgRef(context).K(orgId).K("users").K(userId);
        ref.q(true);
        ref.d(new ValueListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The listener is removed on its first callback, so this behaves as a one-shot
                // read.
                ref.w(this);
                if (dataSnapshot.h() != null) {
                    try {
                        User user = dataSnapshot.i(User.class);
                        if (user != null) {
                            // The database key is copied onto the model because it is not part of
                            // the stored value.
                            user.setKey(dataSnapshot.f());
                        }
                        userTaskCompletionSource.d(user);
                    } catch (Exception e) {
                        userTaskCompletionSource.d(new User());
                    }
                } else {
                    userTaskCompletionSource.d(new User());
                }
            }

            @Override
            public void onCancelled(DatabaseErrorInfo databaseError) {
                try {
                    // If the task already has a result, setting another would throw, so this
                    // returns early.
                    if (userTaskCompletionSource.a().v()) {
                        return;
                    }
                    userTaskCompletionSource.d(new User());
                } catch (Exception e) {
                    // Guards the fallback result the same way, so a second completion is never
                    // attempted.
                    if (!userTaskCompletionSource.a().v()) {
                        userTaskCompletionSource.d(new User());
                    }
                }

            }
        });
        return userTaskCompletionSource.a();
    }



    /**
     * Despite the parameter name, memberId is used as a group key under "groups", and at most one
     * group is returned.
     */
    public static Task<ArrayList<Group>> getMyGroups(Context context, String memberId) {
        final TaskCompletionSource<ArrayList<Group>> taskCompletionSource = new TaskCompletionSource<>();
        final ArrayList<Group> groups = new ArrayList<>();

        String orgId = DataUtils.getOrganization(context);
        final DatabaseReference ref = clientOrgRef(context).K(orgId).K("groups").K(memberId);
        ref.q(true);
        ref.d(new ValueListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Listener is detached on the first callback so later changes do not try to
                // complete the task again.
                ref.w(this);

                if (dataSnapshot != null && dataSnapshot.h() != null) {

                    Group group = dataSnapshot.i(Group.class);
                    group.setKey(dataSnapshot.f());
                    groups.add(group);

                }
                taskCompletionSource.d(groups);
            }

            @Override
            public void onCancelled(DatabaseErrorInfo databaseError) {
                taskCompletionSource.f(databaseError.h());
            }
        });

        return taskCompletionSource.a();
    }


    /**
     * Reads the course definition from the organization's nuggets, not from the user's feed;
     * groupId is not used.
     */
    public static Task<MyCourses> getCourseUnderUserFeedWithCancellationToken(Context context, final String courseId,
                                                                              final String groupId, final CancellationToken cancellationToken) {
        String orgId = DataUtils.getOrganization(context);
        final DatabaseReference ref = clientOrgRef(context).K(orgId).K("nuggets").K("course").K(courseId);

        LogHelper.debug("Helper", "DBRef - getCourseUnderUserFeedWithCancellationToken() : " + ref.toString());
        final TaskCompletionSource<MyCourses> taskCompletionSource = new TaskCompletionSource<>();


        // This listener is never detached here, so later changes also reach it; the cancellation
        // check below is applied on each call.
        ref.c(new ValueListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // When the token is cancelled the callback does nothing, and the task stays
                // incomplete.
                if (cancellationToken == null || !cancellationToken.a()) {
                    if (dataSnapshot.h() != null) {
                        try {
                            MyCourses courses = dataSnapshot.i(MyCourses.class);
                            // Invalid or unparsable courses resolve to null instead of failing, so
                            // callers must null-check the result.
                            if (EntityValidators.isValidCourse(courses)) {
                                courses.setKey(dataSnapshot.f());
                                taskCompletionSource.d(courses);
                            } else {
                                taskCompletionSource.d(null);
                            }
                        } catch (Exception e) {
                            taskCompletionSource.d(null);
                        }
                    } else {
                        taskCompletionSource.d(null);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseErrorInfo databaseError) {
                // A task already completed by onDataChange would throw on a second completion;
                // that case is ignored.
                try {
                    taskCompletionSource.f(databaseError.h());
                } catch (IllegalStateException e) {
                    return;
                }
            }
        });
        return taskCompletionSource.a();
    }

    /**
     * Writes a "received" analytics event; the timestamp is the device clock, unlike the
     * consumption and acknowledge events.
     */
    public static void recordReceptionEventForFeed(Context context, Nugget nugget) {
        LogInstrumentation.d("onNewNuggetShared", "record recep in");
        // Without an app instance for this context nothing is written and no error is raised.
        if (KnowNuggetsSDK.getInstance().getAppInstance(context) != null) {
            DatabaseReference rootRef = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f();
            Date currDate = new Date();
            HashMap<String, Object> analyticsRequest = new HashMap<>();
            analyticsRequest.put("nuggetId", nugget.getKey());
            analyticsRequest.put("userId", Helper.getUserUid(context));
            analyticsRequest.put("event", "received");
            analyticsRequest.put("timestamp", currDate.getTime());
            analyticsRequest.put("subType", nugget.getType());
            analyticsRequest.put("nuggetType", nugget.getClassificationType());
            analyticsRequest.put("organization", DataUtils.getOrganization(context));

            rootRef.K("analyticsRequest").N().R(analyticsRequest).addOnSuccessListener(new OnSuccessListener() {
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

    /**
     * Writes a "consumed" analytics event with a server-side timestamp, then marks the nugget as
     * consumed.
     */
    public static void recordConsumptionEvent(Context context, Nugget nugget) {
        if (KnowNuggetsSDK.getInstance().getAppInstance(context) != null) {
            DatabaseReference rootRef = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f();
            Date currDate = new Date();
            String org = DataUtils.getOrganization(context);
            HashMap<String, Object> analyticsRequest = new HashMap<>();
            analyticsRequest.put("nuggetId", nugget.getKey());
            analyticsRequest.put("userId", Helper.getUserUid(context));
            analyticsRequest.put("event", "consumed");
            analyticsRequest.put("timestamp", ServerValues.timestamp);
            analyticsRequest.put("nuggetType", nugget.getClassificationType());
            analyticsRequest.put("organization", org);
            analyticsRequest.put("subType", nugget.getType());

            rootRef.K("analyticsRequest").N().R(analyticsRequest);
            // Called right after the event write is issued, without waiting for that write to
            // finish.
            Helper.markNuggetAsConsumed(context, nugget);
            LogInstrumentation.d("analyticsRequest", "consumption" + analyticsRequest);
        }
    }

    public static void recordAcknowledge(Context context, Nugget nugget) {
        // Requires an app instance, a nugget and a signed-in user; if any is missing the event is
        // silently skipped.
        if ((KnowNuggetsSDK.getInstance().getAppInstance(context) != null) && (nugget != null) && (Helper.getUser(context) != null)) {
            DatabaseReference rootRef = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f();
            HashMap<String, Object> analyticsRequest = new HashMap<>();
            analyticsRequest.put("nuggetId", nugget.getKey());
            analyticsRequest.put("userId", Helper.getUserUid(context));
            analyticsRequest.put("event", "agreed");
            analyticsRequest.put("timestamp", ServerValues.timestamp);
            analyticsRequest.put("nuggetType", nugget.getClassificationType());
            analyticsRequest.put("subType", nugget.getType());
            analyticsRequest.put("organization", DataUtils.getOrganization(context));

            rootRef.K("analyticsRequest").N().R(analyticsRequest);
        }
    }

    /**
     * Posts a plain nugget comment, not a course comment.
     */
    public static Task<DatabaseReference> postComment(Context context, final Nugget nugget, final String commentText) {
        return postComment(context, nugget, commentText, false);
    }

    /**
     * Writes the comment and, depending on isForCourse, either queues an "addComment" request or
     * increments the nugget's comment counter directly.
     */
    public static Task<DatabaseReference> postComment(Context context, final Nugget nugget, final String commentText, final boolean isForCourse) {
        final TaskCompletionSource<DatabaseReference> taskCompletionSource = new TaskCompletionSource<>();
        String id = DataUtils.getOrganization(context);
        DatabaseReference commentRef = clientOrgRef(context).K(id).K("comments").K(nugget.getKey()).N();
        // The in-memory user is preferred; shared preferences are only read when it is null.
        User user = Helper.currentUser;
        if (user == null) {
            user = Helper.getUserFromSharedPrefs(context);
        }
        if (!isForCourse) {
            HashMap<String, Object> commentRequest = new HashMap<>();
            commentRequest.put("nuggetId", nugget.getKey());
            commentRequest.put("userId", Helper.getUserUid(context));
            commentRequest.put("userName", user.getFirstName() + " " + user.getLastName());
            commentRequest.put("task", "addComment");
            commentRequest.put("organization", id);
            commentRequest.put("nuggetType", nugget.getClassificationType());
            FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("commentRequest").N().R(commentRequest);
        } else {
            HashMap<String, Object> commentRequest = new HashMap<>();
            // The counter is incremented on the server, so concurrent comments from several
            // clients are all counted.
            commentRequest.put("comments", ServerValues.increment(1l));

            clientOrgRef(context).K(id).K("nuggets")
                    .K(nugget.getClassificationType()).K(nugget.getKey()).V(commentRequest);
        }

        // The comment record is written in both branches; only its extra bookkeeping differs.
        HashMap<String, Object> commentMap = new HashMap<>();
        commentMap.put("userId", Helper.getUserUid(context));
        commentMap.put("userName", user.getFirstName() + " " + user.getLastName());
        commentMap.put("comment", commentText);
        // The creation time comes from the server, not the device, so ordering does not depend on
        // device clocks.
        commentMap.put("createdAt", ServerValues.timestamp);
        commentMap.put("nuggetType", nugget.getClassificationType());


        // The task completes from this callback: failure when an error is reported, otherwise the
        // written reference.
        commentRef.T(commentMap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseErrorInfo databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    taskCompletionSource.c(databaseError.h());
                } else {
                    taskCompletionSource.d(databaseReference);
                }
            }
        });

        return taskCompletionSource.a();
    }

    /**
     * Writes a checkOut attendance event for the signed-in user, with a device-clock timestamp and
     * no beacon data.
     */
    public static void checkOut(Context mContext, double latitude, double longitude, String addressText) {
        Date date = new Date();
        HashMap<String, Object> checkInMap = new HashMap<>();
        HashMap<String, Object> locationMap = new HashMap<>();
        locationMap.put("latitude", latitude);
        locationMap.put("longitude", longitude);
        locationMap.put("address", addressText);
        checkInMap.put("event", "checkOut");
        checkInMap.put("location", locationMap);
        checkInMap.put("createdAt", date.getTime());


        FirebaseDatabase firebaseDatabase = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(mContext));
        firebaseDatabase.f().K("attendanceEvents").K(Helper.getUserUid(mContext)).N().R(checkInMap);

    }


    /**
     * Richer checkOut: records beacon ranging, the nearest beacon and the project, on behalf of
     * reassignedUser when one is given.
     */
    public static void checkOut(Context context, double latitude, double longitude, final String locationName,
                                final String projectName, ArrayList<String> beaconsRangingList, KBeacon nearestBeacon,
                                boolean isPlaceNameIsCurrentLocation, User reassignedUser) {

        // With a reassigned user, the event is stored under that user's key instead of the
        // signed-in user's id.
        String userId = reassignedUser == null ? Helper.getUserUid(context) : reassignedUser.getKey();
        Date date = new Date();
        HashMap<String, Object> checkInMap = new HashMap<>();
        HashMap<String, Object> locationMap = new HashMap<>();
        HashMap<String, Object> nearestBeaconMap = new HashMap<>();
        locationMap.put("latitude", latitude);
        locationMap.put("longitude", longitude);
        locationMap.put("address", locationName);

        // Marks the location as inaccurate when the place name came from the current location.
        if (isPlaceNameIsCurrentLocation) {
            locationMap.put("inaccurate", true);
        }

        // beaconsRangingList must not be null; an empty list is stored as the string "None".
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
                checkInMap.put("createdAt", ServerValues.timestamp);

            } else {
                // Beacons were ranged but none was nearest, so the field holds the string "None"
                // instead of a map.
                checkInMap.put("beaconNearMe", "None");
                checkInMap.put("beaconsRanging", beaconsRangingList);
                checkInMap.put("event", "checkOut");
                checkInMap.put("project", projectName);
                checkInMap.put("location", locationMap);
                checkInMap.put("createdAt", ServerValues.timestamp);

            }
        } else {
            checkInMap.put("beaconsRanging", "None");
            checkInMap.put("event", "checkOut");
            checkInMap.put("project", projectName);
            checkInMap.put("location", locationMap);
            checkInMap.put("createdAt", ServerValues.timestamp);

        }

        FirebaseDatabase firebaseDatabase = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context));
        firebaseDatabase.f().K("attendanceEvents").K(userId).N().R(checkInMap);
    }

    /**
     * Returns every shift location, active or not; the active-only filter is in the overload
     * without a token.
     */
    public static Task<List<ShiftLocation>> getShiftLocation(Context context, final CancellationToken cancellationToken) {
        final TaskCompletionSource<List<ShiftLocation>> taskCompletionSource = new TaskCompletionSource<>();
        final List<ShiftLocation> shiftLocationList = new ArrayList<>();
        String organization = DataUtils.getOrganization(context);

        final DatabaseReference ref = clientOrgRef(context).K(organization).K("shifts").K("locations");
        ref.q(true);
        ref.d(new ValueListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                /**************Removing the listener************************/
                ref.w(this);

                // A cancelled token is reported as a cancelled task rather than left incomplete.
                if (cancellationToken != null && cancellationToken.a()) {
                    taskCompletionSource.b();
                } else {
                    if (dataSnapshot.h() != null) {
                        for (DataSnapshot ds : dataSnapshot.d()) {
                            ShiftLocation shiftLocation = ds.i(ShiftLocation.class);
                            if (shiftLocation != null) {
                                shiftLocation.setKey(ds.f());
                                // The raw child value is kept alongside the parsed model so fields
                                // the model does not map are still available.
                                shiftLocation.setShiftLocationMap((HashMap) ds.h());
                                shiftLocationList.add(shiftLocation);
                            }
                        }
                    }
                    taskCompletionSource.d(shiftLocationList);
                }
            }

            @Override
            public void onCancelled(DatabaseErrorInfo databaseError) {
                taskCompletionSource.f(databaseError.h());
            }
        });

        return taskCompletionSource.a();
    }

    /**
     * Returns only active shift locations; inactive ones are dropped.
     */
    public static Task<List<ShiftLocation>> getShiftLocation(Context context) {
        final TaskCompletionSource<List<ShiftLocation>> taskCompletionSource = new TaskCompletionSource<>();
        final List<ShiftLocation> shiftLocationList = new ArrayList<>();
        String organization = DataUtils.getOrganization(context);
        final DatabaseReference ref = clientOrgRef(context).K(organization).K("shifts").K("locations");
        ref.q(true);
        ref.d(new ValueListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                /**************Removing the listener************************/
                ref.w(this);

                if (dataSnapshot.h() != null) {
                    for (DataSnapshot ds : dataSnapshot.d()) {
                        ShiftLocation shiftLocation = ds.i(ShiftLocation.class);
                        if (shiftLocation != null) {
                            if (shiftLocation.isActive()) {
                                shiftLocation.setKey(ds.f());
                                shiftLocation.setShiftLocationMap((HashMap) ds.h());
                                shiftLocationList.add(shiftLocation);
                            }
                        }
                    }
                }
                taskCompletionSource.d(shiftLocationList);

            }

            @Override
            public void onCancelled(DatabaseErrorInfo databaseError) {
                // Avoids completing a task that already has a result, which would throw.
                if (!taskCompletionSource.a().v()) {
                    taskCompletionSource.f(databaseError.h());
                }
            }
        });

        return taskCompletionSource.a();
    }

    /**
     * Reads from the user's own feed: "myCourses" (any case) selects userFeed, any other status
     * selects completedFeed.
     */
    public static Task<MyCourses> getCourseUnderUserFeedWithCancellationToken(Context context, final String courseId, final String groupId,
                                                                              final CancellationToken cancellationToken, final String courseStatus) {


        final TaskCompletionSource<MyCourses> taskCompletionSource = new TaskCompletionSource<>();

        // With no signed-in user the returned task never completes.
        if (getUser(context) == null) {
            return taskCompletionSource.a();
        }

        String orgId = DataUtils.getOrganization(context);

        final DatabaseReference ref;

        // courseStatus must not be null, or this call throws before any read.
        if (courseStatus.equalsIgnoreCase("myCourses")) {

            ref = clientOrgRef(context).K(orgId).K("userFeed").K(getUserUid(context)).K("course").K(courseId);
            ref.q(true);
        } else {
            ref = clientOrgRef(context).K(orgId).K("completedFeed").K(getUserUid(context)).K("course").K(courseId);
            ref.q(true);
        }

        ref.d(new ValueListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                /**************Removing the listener************************/
                ref.w(this);
                // A cancelled token leaves the task incomplete; the listener is already detached
                // above.
                if (cancellationToken != null && cancellationToken.a()) {
                    return;
                }
                if (dataSnapshot.h() != null) {
                    try {
                        MyCourses courses = dataSnapshot.i(MyCourses.class);
                        // Invalid or unparsable courses resolve to null, as in the other overload.
                        if (EntityValidators.isValidCourse(courses)) {
                            courses.setKey(dataSnapshot.f());
                            taskCompletionSource.d(courses);
                        } else {
                            taskCompletionSource.d(null);
                        }
                    } catch (Exception e) {
                        taskCompletionSource.d(null);
                    }

                } else {
                    taskCompletionSource.d(null);
                }

            }

            @Override
            public void onCancelled(DatabaseErrorInfo databaseError) {
                try {
                    taskCompletionSource.f(databaseError.h());
                } catch (IllegalStateException e) {
                    return;
                }
            }
        });

        return taskCompletionSource.a();
    }

    //region Leaderboard
    /**
     * Posts a leaderboard request and returns a task that completes with the results of its response.
     */
    public static B5.f_2 getLeaderboard(Context context, int skipCount, int maxLength) {
        // The returned task completes only once a response node with parsed content appears under
        // leaderboardRequest/response/<push key>; a null snapshot or a payload that fails to parse
        // leaves the task pending.
        final B5.g_2 taskSource = new B5.g_2();

        HashMap<String, Object> timestampNow = new HashMap<>();
        timestampNow.put("createdAt", System.currentTimeMillis());

        // Organization falls back to the stored user when no user is cached; if neither exists,
        // the request is sent without an organization field.
        if (currentUser != null) {
            timestampNow.put("organization", currentUser.getOrganization());
        } else {
            if (Helper.getUserFromSharedPrefs(context) != null) {
                timestampNow.put("organization", Helper.getUserFromSharedPrefs(context).getOrganization());
            }
        }

        timestampNow.put("skip",skipCount);
        timestampNow.put("length", maxLength);

        // The push key of this request is the correlation id: the response is read from the
        // matching key under leaderboardRequest/response, so both paths must keep using the same
        // key.
        final com.google.firebase.database.b_2 newLeaderboardRequestPush = com.google.firebase.database.c_2.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("leaderboardRequest").K("request").N();

        final String leaderboardKey = newLeaderboardRequestPush.L();

        // The request is written before the response listener is attached, and the listener reads
        // the key taken from this same push reference.
        newLeaderboardRequestPush.R(timestampNow);

        final Mb.i_2 eventListener = new Mb.i_2() {
            @Override
            public void onDataChange(a_2 dataSnapshot) {
                if (dataSnapshot.h() != null) {
                    final OverallLeaderboardResponse response = (OverallLeaderboardResponse) dataSnapshot.i(OverallLeaderboardResponse.class);
                        if (response != null) {
                            taskSource.d(response.getResults());
                        }

                }
            }

            @Override
            public void onCancelled(Mb.b_2 databaseError) {
                // A task completes only once; this check avoids trying to fail a task that the
                // data callback has already resolved.
                if (!taskSource.a().v()) {
                    taskSource.f(databaseError.h());
                }
            }
        };

        com.google.firebase.database.c_2.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("leaderboardRequest").K("response").K(leaderboardKey).d(eventListener);
        return taskSource.a();
    }
    //endregion

    public static void recordConsumptionEvent(Context context, Nugget nugget, String startNuggetKey) {
        if (KnowNuggetsSDK.getInstance().getAppInstance(context) != null) {
            final com.google.firebase.database.b_2 ref = com.google.firebase.database.c_2.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f();
            Date now = new Date();
            String organization = DataUtils.getOrganization(context);
            HashMap<String, Object> timestampNow = new HashMap<>();
            timestampNow.put("nuggetId", nugget.getKey());
            timestampNow.put("userId", getUserUid(context));
            timestampNow.put("event", "consumed");
            // This is the device clock, unlike recordAcknowledge, which uses the Mb.g_2.a value
            // for its timestamp.
            timestampNow.put("timestamp", now.getTime());
            timestampNow.put("nuggetType", nugget.getClassificationType());
            timestampNow.put("organization", organization);
            timestampNow.put("parentId", startNuggetKey);
            timestampNow.put("subType", nugget.getType());

            final com.google.firebase.database.b_2 newCardPush = ref.K("analyticsRequest").N();
            newCardPush.R(timestampNow);

            LogInstrumentation.d("analyticsRequest", "consumption" + timestampNow);

            // now also make consumption of nugget for feed....
            clientOrgRef(context).K(organization).K("userFeed").K(getUserUid(context)).K("course").K(startNuggetKey)
                    .K("progress").K(nugget.getKey()).K("status").R("completed");

            clientOrgRef(context).K(organization).K("userFeed").K(getUserUid(context)).K("course").K(startNuggetKey)
                    .K("refreshedAt").R(new Date().getTime());
        }
    }

    /**
     * A null nugget skips every write. The course progress entry gets agreedAt, and the agreed
     * analytics event is pushed separately.
     */
    public static void recordAcknowledge(Context context, Nugget nugget, String startNuggetKey) {
        if (KnowNuggetsSDK.getInstance().getAppInstance(context) != null && nugget != null) {
            final com.google.firebase.database.b_2 ref = com.google.firebase.database.c_2.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f();

            HashMap<String, Object> timestampNow = new HashMap<>();
            timestampNow.put("nuggetId", nugget.getKey());
            timestampNow.put("userId", getUserUid(context));
            timestampNow.put("event", "agreed");
            timestampNow.put("timestamp", Mb.g_2.a);
            timestampNow.put("nuggetType", nugget.getClassificationType());
            timestampNow.put("parentId", startNuggetKey);
            timestampNow.put("subType", nugget.getType());
            timestampNow.put("organization", DataUtils.getOrganization(context));
            final com.google.firebase.database.b_2 newCardPush = ref.K("analyticsRequest").N();
            newCardPush.R(timestampNow);

            String organization = DataUtils.getOrganization(context);
            clientOrgRef(context).K(organization).K("userFeed").K(getUserUid(context)).K("course").K(startNuggetKey)
                    .K("progress").K(nugget.getKey()).K("agreedAt").R(Mb.g_2.a);
        }
    }

    public static void recordReceptionEventForFeed(Context context, Nugget nugget, String senderId) {
        LogInstrumentation.d("onNewNuggetShared", "record recep in");
        if (KnowNuggetsSDK.getInstance().getAppInstance(context) != null) {
            final com.google.firebase.database.b_2 ref = com.google.firebase.database.c_2.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f();
            Date now = new Date();

            HashMap<String, Object> timestampNow = new HashMap<>();
            timestampNow.put("nuggetId", nugget.getKey());
            // A non-empty sender is recorded as the event user; otherwise the current user is
            // used.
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
            final com.google.firebase.database.b_2 newCardPush = ref.K("analyticsRequest").N();
            newCardPush.R(timestampNow).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    LogInstrumentation.d("onNewNuggetShared", "record recep success");
                }
            });

        }
    }

    /**
     * Reads the user once. The task fails if parsing throws and fails without an exception when
     * the node has no value; a cancelled read fails the task with the database error.
     */
    public static B5.f_2 getUser(String orgKey, Context context) {
        String organization = DataUtils.getOrganization(context);
        final com.google.firebase.database.g_2 ref = clientOrgRef(context).K(organization).K("users").K(orgKey);

        final B5.g_2 taskSource = new B5.g_2();

        final Mb.i_2 eventListener = new Mb.i_2() {
            @Override
            public void onDataChange(a_2 dataSnapshot) {
                if (dataSnapshot.h() != null) {
                    User user = null;
                    try {
                        user = (User) dataSnapshot.i(User.class);
                        if (user != null) {
                            // The snapshot key is copied onto the user because the key is the node
                            // name and is not part of the node's value.
                            user.setKey(dataSnapshot.f());
                        }
                        taskSource.d(user);
                    } catch (DatabaseException e) {
                        taskSource.c(e);
                    } catch (NullPointerException e) {
                        taskSource.c(e);
                    }
                } else {
                    // no user data
                    taskSource.b();
                }

            }

            @Override
            public void onCancelled(Mb.b_2 databaseError) {
                // The failure is ignored if the task has already completed.
                try {
                    taskSource.f(databaseError.h());
                } catch (IllegalStateException e) {

                }
            }
        };

        ref.c(eventListener);

        return taskSource.a();
    }

    /**
     * Writes a checkOut attendance event with placeholder image data and then uploads the photo;
     * once the download URL is known, the image node is overwritten with the real URL, bucket,
     * type and size. The returned task gets the URL on success and the upload exception on upload
     * failure. If the URL lookup fails, the task never completes.
     */
    public static B5.f_2 checkOut(Context context, double latitude, double longitude, String address, byte[] data,
                                               String project, ArrayList<String> beacons, KBeacon userNearMeBeaconSelected,
                                               boolean changedLocation, User impersonatingUser, String department) {
        // currentUser must be non-null before the storage path is built below, because its
        // organization becomes a path segment.
        if (currentUser == null) {
            currentUser = getUserFromSharedPrefs(context);
        }
        // Attendance user is the current user or the impersonated user
        String attendanceUserKey;
        if (impersonatingUser == null) {
            attendanceUserKey = getUserUid(context);
        } else {
            attendanceUserKey = impersonatingUser.getKey();
        }


        final B5.g_2 taskSource = new B5.g_2();

        final com.google.firebase.m_2 firebaseApp = KnowNuggetsSDK.getInstance().getAppInstance(context).r();
        final com.google.firebase.database.b_2 ref = com.google.firebase.database.c_2.d(KnowNuggetsSDK.getInstance().getAppInstance(context))
                .f().K("attendanceEvents").K(attendanceUserKey).N();
        // The event key also names the uploaded file (<key>.jpg), which links the photo to its
        // database record.
        final String attendanceEventKey = ref.L();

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
        imageMap.put("bucket", firebaseApp.h());
        imageMap.put("contentType", "image/jpeg");

        // beaconsRanging is the list when it has entries and the string "None" when it is empty;
        // beaconNearMe is only set when beacons are present, as a detail map or "None".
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
                taskMap.put("createdAt", Mb.g_2.a);
                taskMap.put("image", imageMap);
                taskMap.put("department",department);
            }else {
                taskMap.put("beaconNearMe", "None");
                taskMap.put("beaconsRanging", beacons);
                taskMap.put("event", "checkOut");
                taskMap.put("project", project);
                taskMap.put("location", locationMap);
                taskMap.put("createdAt", Mb.g_2.a);
                taskMap.put("image", imageMap);
                taskMap.put("department",department);
            }

        } else {
            taskMap.put("beaconsRanging", "None");
            taskMap.put("event", "checkOut");
            taskMap.put("project", project);
            taskMap.put("location", locationMap);
            taskMap.put("createdAt", Mb.g_2.a);
            taskMap.put("image", imageMap);
            taskMap.put("department",department);
        }

        // The event is written before the upload starts, so the later image write goes to an
        // existing event key.
        ref.R(taskMap);

        final com.google.firebase.storage.i_2 ref2 = com.google.firebase.storage.c_2.f(KnowNuggetsSDK.getInstance().getAppInstance(context))
                .l("gs://" + firebaseApp.h())
                .a(currentUser.getOrganization())
                .a(getUserUid(context))
                .a(attendanceEventKey + ".jpg");

        ref2.p(data).addOnSuccessListener(new OnSuccessListener<E_2.b_2>() {
            @Override
            public void onSuccess(E_2.b_2 uploadTask) {
                ref2.f().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri url) {
                        final String url2 = url.toString();
                        final HashMap<String, Object> imageData = new HashMap<>();
                        imageData.put("bucket", firebaseApp.h());
                        imageData.put("contentType", "image/jpeg");
                        // data is captured by the callback, so the stored size is the byte length
                        // of the uploaded array.
                        imageData.put("size", data.length);
                        imageData.put("url", url2);

                        com.google.firebase.database.c_2.d(KnowNuggetsSDK.getInstance().getAppInstance(context))
                                .f().K("attendanceEvents").K(attendanceUserKey).K(attendanceEventKey).K("image").R(imageData);

                        taskSource.d(url2);
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                taskSource.c(e);
            }
        });

        return taskSource.a();
    }

    static void showStatusViews(Context context, ImageView imParent, TextView title, boolean isAuthor) {
        setStatusIcon(context, imParent, title, isAuthor);
    }

    public static B5.f_2 addBookmark(Context context, Nugget nugget) {
        final B5.g_2 taskSource = new B5.g_2();
        HashMap<String, Object> timestampNow = new HashMap<>();
        timestampNow.put("nuggetId", nugget.getKey());
        timestampNow.put("userId", getUserUid(context));
        timestampNow.put("task", "addBookmark");

        final com.google.firebase.database.b_2 ref = com.google.firebase.database.c_2.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f()
                .K("bookmarkRequest").N();
        ref.T(timestampNow, new com.google.firebase.database.b_2.d_2() {
            @Override
            public void onComplete(Mb.b_2 databaseError, com.google.firebase.database.b_2 databaseReference) {
                if (databaseError != null) {
                    taskSource.c(databaseError.h());
                } else {
                    taskSource.d(databaseReference);
                }
            }
        });
        return taskSource.a();
    }

    /**
     * Starts one upload per image at the same time and returns the combined task from B5.f_2.H; an
     * empty list still produces a combined task with no uploads.
     */
    public static B5.f_2 addImages(final Context context, final Nugget nugget, List<byte[]> images) {

        ArrayList<B5.f_2> tasks = new ArrayList<>();
        for (byte[] image : images) {
            tasks.add(getUploadTask(context, nugget, image));
        }

        return B5.f_2.H(tasks);
    }

    /**
     * Nuggets with a location role are moved from the role's open feed to its completed feed; all
     * others are recorded in the user's finishedNewTasks list.
     */
    public static void addNewTaskToCompletedList(Context context, Nugget nugget) {
        String organization = DataUtils.getOrganization(context);
        final com.google.firebase.database.b_2 ref;

        if (nugget.getKnLocationRoleId() != null && !nugget.getKnLocationRoleId().isEmpty()) {
            ref = clientOrgRef(context).K(organization).K("locationRoleCompletedFeed").K(nugget.getKnLocationRoleId())
                    .K("tasks").K(nugget.getKey());
            clientOrgRef(context).K(organization).K("locationRoleFeed").K(nugget.getKnLocationRoleId()).K("tasks")
                    .K(nugget.getKey()).O();
        } else {
            ref = clientOrgRef(context).K(organization).K("finishedNewTasks").K(getUserUid(context)).K(nugget.getKey());
        }

        HashMap<String, Object> data = new HashMap<>();
        data.put("author", nugget.getAuthor());
        data.put("classificationType", "tasks");
        data.put("createdAt", Mb.g_2.a);
        data.put("consumedAt", Mb.g_2.a);
        ref.R(data);
    }

    /**
     * The returned task resolves to TRUE on both success and failure, so callers cannot tell
     * whether the remark was stored.
     */
    public static B5.f_2 addRemark(Context context, Nugget nugget, int taskCount, String progressData, String remarksData) {
        final B5.g_2 taskSource = new B5.g_2();
        String organization = DataUtils.getOrganization(context);
        // Each remark gets its own push key under the task index, so entries build up as a history
        // and earlier ones are not overwritten.
        final com.google.firebase.database.b_2 ref = clientOrgRef(context).K(organization).K("taskProgress").K(nugget.getKey())
                .K(getUserUid(context)).K(Integer.toString(taskCount)).K("historyRemarks").N();

        HashMap<String, Object> payloadMap = new HashMap<>();
        payloadMap.put("progress", progressData);
        payloadMap.put("remarks", remarksData);
        payloadMap.put("createdAt", new Date().getTime());
        payloadMap.put("userId", getUserUid(context));

        ref.R(payloadMap)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        taskSource.d(Boolean.TRUE);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        taskSource.d(Boolean.TRUE);
                    }
                });

        return taskSource.a();
    }

    /**
     * Same write as addRemark, but it returns nothing; the local write is queued by the database
     * client, and the task source is never read.
     */
    public static void addRemarkWithoutInternet(Context context, Nugget nugget, int taskCount, String progressData, String remarksData) {
        final B5.g_2 taskSource = new B5.g_2();
        String organization = DataUtils.getOrganization(context);
        final com.google.firebase.database.b_2 ref = clientOrgRef(context).K(organization).K("taskProgress").K(nugget.getKey())
                .K(getUserUid(context)).K(Integer.toString(taskCount)).K("historyRemarks").N();

        HashMap<String, Object> payloadMap = new HashMap<>();
        payloadMap.put("progress", progressData);
        payloadMap.put("remarks", remarksData);
        payloadMap.put("createdAt", new Date().getTime());
        payloadMap.put("userId", getUserUid(context));

        ref.R(payloadMap)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        taskSource.d(Boolean.TRUE);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        taskSource.d(Boolean.TRUE);
                    }
                });
    }

    public static B5.f_2 addSharedTaskLaborDetails(Context context, Nugget nugget, int tasCount,
                                                          String timeStamp, List<TaskLaborType> laborList) {
        final B5.g_2 taskSource = new B5.g_2();
        String organization = DataUtils.getOrganization(context);
        // Labor history for shared tasks is keyed by nugget, task index and the caller's timestamp
        // string with no user segment, so writes with the same timestamp overwrite each other.
        final com.google.firebase.database.b_2 ref = clientOrgRef(context).K(organization).K("sharedTaskProgress").K(nugget.getKey())
                .K(Integer.toString(tasCount)).K("historyLabor").K(timeStamp);

        HashMap<String, Object> payloadMap = new HashMap<>();
        payloadMap.put("lastUpdatedAt", new Date().getTime());
        payloadMap.put("updatedBy", getUserUid(context));

        HashMap<String, String> map = new HashMap<>();
        // Counts are stored as strings keyed by labor type; a repeated key keeps the last count.
        for(TaskLaborType laborType : laborList) {
            map.put(laborType.getKey(), String.valueOf(laborType.getCount()));
        }
        payloadMap.put("values", map);
        ref.R(payloadMap)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        taskSource.d(Boolean.TRUE);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        taskSource.d(Boolean.TRUE);
                    }
                });

        return taskSource.a();
    }

    public static B5.f_2  addSharedTaskRemark(Context context, Nugget nugget, int taskCount, String progressData, String remarksData) {
        final B5.g_2 taskSource = new B5.g_2();
        String organization = DataUtils.getOrganization(context);
        final com.google.firebase.database.b_2 ref = clientOrgRef(context).K(organization).K("sharedTaskProgress").K(nugget.getKey())
                .K(Integer.toString(taskCount)).K("historyRemarks").N();

        HashMap<String, Object> payloadMap = new HashMap<>();
        // progress is left out when null and remarks when empty; remarksData must not be null, or
        // isEmpty throws.
        if (progressData != null) {
            payloadMap.put("progress", progressData);
        }
        if (!remarksData.isEmpty()) {
            payloadMap.put("remarks", remarksData);
        }
        payloadMap.put("createdAt", new Date().getTime());
        payloadMap.put("userId", getUserUid(context));

        ref.R(payloadMap)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        taskSource.d(Boolean.TRUE);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        taskSource.d(Boolean.TRUE);
                    }
                });

        return taskSource.a();
    }

    public static B5.f_2 addTaskLaborDetails(Context context, Nugget nugget, int tasCount,
                                                           String timeStamp, List<TaskLaborType> laborList) {
        final B5.g_2 taskSource = new B5.g_2();
        String organization = DataUtils.getOrganization(context);
        // Same layout as the shared version, but keyed per user:
        // taskProgress/<nugget>/<uid>/<index>/historyLabor/<timeStamp>.
        final com.google.firebase.database.b_2 ref = clientOrgRef(context).K(organization).K("taskProgress").K(nugget.getKey())
                .K(getUserUid(context)).K(Integer.toString(tasCount)).K("historyLabor").K(timeStamp);

        HashMap<String, Object> payloadMap = new HashMap<>();
        payloadMap.put("lastUpdatedAt", new Date().getTime());
        payloadMap.put("updatedBy", getUserUid(context));

        HashMap<String, String> map = new HashMap<>();
        for(TaskLaborType laborType : laborList) {
            map.put(laborType.getKey(), String.valueOf(laborType.getCount()));
        }
        payloadMap.put("values", map);
        ref.R(payloadMap)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        taskSource.d(Boolean.TRUE);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        taskSource.d(Boolean.TRUE);
                    }
                });

        return taskSource.a();
    }

    public static void addTaskToCompletedList(Context context, Nugget nugget) {
        String organization = DataUtils.getOrganization(context);

        final com.google.firebase.database.b_2 ref = clientOrgRef(context).K(organization).K("completedTasks")
                .K(getUserUid(context)).K(nugget.getKey());
        HashMap<String, Object> data = new HashMap<>();
        data.put("author", nugget.getAuthor());
        data.put("classificationType", nugget.getClassificationType());
        data.put("createdAt", Mb.g_2.a);
        data.put("refreshedAt", Mb.g_2.a);
        data.put("consumedAt", Mb.g_2.a);
        ref.R(data);
    }

    /**
     * These are three separate writes rather than one atomic update, so a reader can see the tasks
     * list before published and type are set.
     */
    public static void addTasksToNugget(Context context, String nuggetId, List<String> taskList) {
        com.google.firebase.database.c_2.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f()
                .K("nuggets").K(nuggetId).K("payload").K("tasks").R(taskList);

        com.google.firebase.database.c_2.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f()
                .K("nuggets").K(nuggetId).K("published").R(true);

        com.google.firebase.database.c_2.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f()
                .K("nuggets").K(nuggetId).K("type").R("tasklist");
    }


    public static void addUserToGroup(String groupKey) {
        HashMap<String, Object> request = new HashMap<>();
        List<String> users = new ArrayList<>();
        // The request always carries a one-element list holding only the current user.
        users.add(getUserUid());
        request.put("group", groupKey);
        request.put("users", users);
        // Without a Firebase app, nothing is written and the call returns quietly. The request map
        // built above is discarded.
        if(KnowNuggetsSDK.getInstance().getFirebaseApp() == null) {
            return;
        }
        DatabaseReference mDatabaseReference = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getFirebaseApp()).f();
        mDatabaseReference.K("addUsersToGroup").N().R(request);
    }


    static void setFavoriteIcon(Context context, ImageView favorite, boolean isFavoriteYet) {
        applyFavoriteIcon(context, favorite, isFavoriteYet);
    }



    /**
     * Binding the card calls unlikeNugget with the given count view.
     */
    static void bindNuggetCard(Context context, Nugget nuggets, TextView likeCount) {
        unlikeNugget(context, nuggets, likeCount);
    }

    public static bolts.Task checkIn(Context context, double lat, double longt, String locationName, final byte[] data) {

        final TaskCompletionSource<String> taskSource = new TaskCompletionSource<>();
        final FirebaseOptions firebaseOptions = KnowNuggetsSDK.getInstance().getAppInstance(context).r();
        DatabaseReference mDatabaseReference = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f();
        DatabaseReference attRef = mDatabaseReference.K("attendanceEvents").K(getUserUid(context)).N();
        final String eventId = attRef.L();
        // currentUser is filled from shared prefs on first use, because its organization is needed
        // for the storage path. If prefs hold no user either, the path build below throws.
        if (currentUser == null) {
            currentUser = Helper.getUserFromSharedPrefs(context);
        }

        String storageUrl = "gs://" + firebaseOptions.h();

        FirebaseStorage storage = FirebaseStorage.f(KnowNuggetsSDK.getInstance().getAppInstance(context));
        // Photos are stored as <organization>/<uid>/<eventId>.jpg. The event key therefore names
        // both the database record and the file.
        final StorageReference storageRef = storage.l(storageUrl).a(currentUser.getOrganization()).a(Helper.getUserUid(context)).a(eventId + ".jpg");
        storageRef.p(data)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        taskSource.c(e);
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
                        // The attendance record is written only after the photo URL is known. The
                        // task then resolves with that URL.
                        final String photoUrl = uri.toString();
                        Date d = new Date();
                        Map<String, Object> attEvent = new HashMap<>();
                        Map<String, Object> location = new HashMap<>();
                        Map<String, Object> imageData = new HashMap<>();

                        location.put("latitude", lat);
                        location.put("longitude", longt);
                        location.put("address", locationName);

                        imageData.put("bucket", firebaseOptions.h());
                        imageData.put("contentType", "image/jpeg");
                        imageData.put("size", data.length);
                        imageData.put("url", photoUrl);


                        attEvent.put("event", "checkIn");
                        attEvent.put("location", location);
                        attEvent.put("createdAt", d.getTime());
                        attEvent.put("image", imageData);


                        attRef.R(attEvent);
                        taskSource.d(photoUrl);
                    }
                }).addOnFailureListener(
                new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        taskSource.c(e);
                    }
                });

        return taskSource.a();
    }

    public static bolts.Task checkInOld(final Context context, final double lat, final double longt, final String locationName, final byte[] data, final String projectName, final ArrayList<String> beacon, final KBeacon beaconNearMe, final boolean gpsIsInaccurate) {

        final TaskCompletionSource<String> taskSource = new TaskCompletionSource<>();
        final FirebaseOptions firebaseOptions = KnowNuggetsSDK.getInstance().getAppInstance(context).r();
        DatabaseReference mDatabaseReference = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f();
        DatabaseReference attRef = mDatabaseReference.K("attendanceEvents").K(getUserUid(context)).N();
        final String eventId = attRef.L();
        // Same fallback as in checkIn: the storage path below needs currentUser's organization.
        if (currentUser == null) {
            currentUser = Helper.getUserFromSharedPrefs(context);
        }

        String storageUrl = "gs://" + firebaseOptions.h();

        FirebaseStorage storage = FirebaseStorage.f(KnowNuggetsSDK.getInstance().getAppInstance(context));
        final StorageReference storageRef = storage.l(storageUrl).a(currentUser.getOrganization()).a(Helper.getUserUid(context)).a(eventId + ".jpg");
        UploadTask uploadTask = storageRef.p(data);
        uploadTask.addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                // The photo URL is fetched only after the upload succeeds. The event is written
                // and the task completed only when that second call succeeds.
                storageRef.f().addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Uri>() {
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


                        // "inaccurate" is only present when true. Readers must treat a missing key
                        // as accurate.
                        if (gpsIsInaccurate)
                            location.put("inaccurate", true);

                        imageData.put("bucket", firebaseOptions.h());
                        imageData.put("contentType", "image/jpeg");
                        imageData.put("size", data.length);
                        imageData.put("url", photoUrl);

                        // Three event shapes are written. With ranged beacons and a nearest
                        // beacon, its details go under "beaconNearMe". With ranged beacons but no
                        // nearest one, the string "None" is used. With no ranged beacons,
                        // "beaconsRanging" is "None" and "beaconNearMe" is left out. beacon must
                        // be non-null, because size() is called on it.
                        if (beacon.size() > 0 && beaconNearMe != null) {

                            bNM.put("beaconName", beaconNearMe.getName());
                            bNM.put("beaconPlace", beaconNearMe.getPlaceName());
                            bNM.put("beaconID", beaconNearMe.getId());

                            attEvent.put("beaconNearMe", bNM);
                            attEvent.put("beaconsRanging", beacon);
                            attEvent.put("event", "checkIn");
                            attEvent.put("project", projectName);
                            attEvent.put("location", location);
                            // The server fills in createdAt here, while checkIn uses the device
                            // clock through d.getTime().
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

                        attRef.R(attEvent);
                        taskSource.d(photoUrl);
                    }
                });

            }
        }).addOnFailureListener(
                new com.google.android.gms.tasks.OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {

                        // A failed upload still records the check-in, using a placeholder image
                        // URL and an "error" note. The task is then failed with the upload
                        // exception, so callers see an error even though the attendance event was
                        // written.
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

                        attRef.R(attEvent);
                        taskSource.c(e);
                    }
                });

        return taskSource.a();
    }

    public static bolts.Task checkSharedTaskIsShared(Context context, Nugget n, int position) {

        final TaskCompletionSource<Boolean> taskSource = new TaskCompletionSource<>();
        final String org = DataUtils.getOrganization(context);
        DatabaseReference mDatabaseReference = Helper.clientOrgRef(context).K(org).K("sharedTaskProgress");

        DatabaseReference taskRef = mDatabaseReference.K(n.getKey()).K(Integer.toString(position)).K(Helper.getUserUid(context));
        taskRef.c(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The task resolves true whenever this user has any progress entry under the
                // nugget and position, whatever its content.
                if (dataSnapshot.c())
                    taskSource.d(true);
                else
                    taskSource.d(false);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return taskSource.a();
    }

    public static bolts.Task checkTaskIsShared(Context context, Nugget n) {

        final TaskCompletionSource<Boolean> taskSource = new TaskCompletionSource<>();
        final String org = DataUtils.getOrganization(context);
        DatabaseReference mDatabaseReference = Helper.clientOrgRef(context).K(org).K("taskProgress");

        DatabaseReference taskRef = mDatabaseReference.K(n.getKey()).K(Helper.getUserUid(context));
        taskRef.c(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Existence alone decides the result. Database errors fail the task with the
                // error's value.
                if (dataSnapshot.c())
                    taskSource.d(true);
                else
                    taskSource.d(false);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                taskSource.f(databaseError.h());
            }
        });
        return taskSource.a();
    }

    // Counts runs of letters; a letter in the last position closes a word.
    public static int countWords(String text) {
        // Walks the text once. Example: "ab cd" counts 1 at the space and 1 at the final 'd',
        // giving 2. "hi." counts at the '.'. A single letter "a" is both first and last, so it
        // gives 1. An empty string skips the loop and returns 0.
        int lastIndex = text.length() - 1;
        int wordCount = 0;
        boolean inWord = false;
        for (int i = 0; i < text.length(); i++) {
            // The i != lastIndex guard sends a closing letter to the third branch, so a word that
            // ends the text is still counted.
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

        if (isActive) {
            statusIcon.setImageResource(Drawables.statusOnIcon);
        } else {
            statusIcon.setImageResource(Drawables.statusOffIcon);
        }

    }

    public static bolts.Task fetchGcpKey(final Context context) {
        final TaskCompletionSource<String> taskSource = new TaskCompletionSource<>();
        getGCPKey(context).i(new Continuation() {
            @Override
            public Object then(bolts.Task task) {
                // Every outcome except a non-null result falls back to "know": cancellation,
                // failure, or a null value. In each case the same value is also stored in prefs,
                // so the task always completes with a non-null string.
                if (task.u()) {
                    taskSource.d("know");
                    saveGCPkeyInPref(context, "know");
                } else if (task.w()) {
                    // The failure message is read but not used, so failures are handled exactly
                    // like cancellation.
                    if (task.r() != null && task.r().getMessage() != null) {
                        String message = task.r().getMessage();
                    }
                    taskSource.d("know");
                    saveGCPkeyInPref(context, "know");
                } else {
                    if (task.s() != null) {
                        taskSource.d((String) task.s());
                        saveGCPkeyInPref(context, (String) task.s());
                    } else {
                        taskSource.d("know");
                        saveGCPkeyInPref(context, "know");
                    }
                }
                return null;
            }
        });
        return taskSource.a();
    }


    public static String formatMillis(long millis) {
        StringBuilder b = new StringBuilder(20);


        String sign = "";
        // Long.MIN_VALUE has no positive counterpart, and Math.abs returns it unchanged.
        if (millis < 0) {
            sign = "-";
            millis = Math.abs(millis);
        }
        // The sign is written before the hour field, and the magnitude is used from here on.
        // Example: -3723000 ms gives 1 hour, 2 minutes and 3 seconds, with "-" in front. Hours are
        // not wrapped at 24, so long spans keep growing the first field.
        appendPaddedNumber(b, sign, 0, millis / (60 * 60 * 1000));
        // Minutes and seconds are taken modulo 60, so each stays in 0..59 and gets a width of 2.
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
        UUID uuid = UUID.randomUUID();
        long l1 = uuid.getMostSignificantBits();
        long l2 = uuid.getLeastSignificantBits();
        // Both halves of the UUID are written in base 36 and may carry a leading '-' when
        // negative. The result holds two signed numbers joined by '-', so it cannot be split on
        // '-' reliably.
        return (Long.toString(l1, 36) + "-" + Long.toString(l2, 36));
    }

    public static bolts.Task getACLgroups(final Context context) {
        final TaskCompletionSource<ArrayList<String>> taskSource = new TaskCompletionSource<>();
        final ArrayList<String> aclGroup = new ArrayList<>();
        String org = DataUtils.getOrganization(context);
        final DatabaseReference aclRef = Helper.clientOrgRef(context).K(org).K("users").K(getUserUid(context)).K("adminGroupAcl");
        aclRef.q(true);
        aclRef.d(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The listener detaches itself on the first callback, so the ACL is read once and
                // later changes are not followed.
                aclRef.w(this);
                // A missing node resolves with an empty list. A list value is copied into aclGroup
                // before resolving.
                if (dataSnapshot.h() != null) {
                    if (dataSnapshot.h() instanceof ArrayList) {
                        aclGroup.addAll((ArrayList<String>) dataSnapshot.h());
                        taskSource.d(aclGroup);
                    }
                } else taskSource.d(aclGroup);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                aclRef.w(this);
                taskSource.f(databaseError.h());
            }
        });
        return taskSource.a();
    }

    public static bolts.Task getAllFeedItems() {

        final List<FeedItem> nuggetList = new ArrayList<>();
        final TaskCompletionSource<List<FeedItem>> taskSource = new TaskCompletionSource<>();


        // Without a Firebase app, the task resolves at once with an empty list, so callers never
        // wait on a database read.
        if (KnowNuggetsSDK.getInstance().getFirebaseApp() == null) {
            taskSource.d(nuggetList);
            return taskSource.a();
        }

        DatabaseReference mDatabaseReference = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getFirebaseApp()).f();
        final Query mDiscussionReference = mDatabaseReference.K("feed").K(Helper.getUserUid());

        mDiscussionReference.q(true);
        // Children are read in createdAt order, and that order is kept in the returned list.
        mDiscussionReference.t("createdAt").c(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot != null && dataSnapshot.h() != null) {
                    Iterable<DataSnapshot> nuggets = dataSnapshot.d();
                    for (DataSnapshot n : nuggets) {
                        // Boolean children are skipped because they cannot map to FeedItem. Items
                        // without a classification type are also dropped.
                        if (n.h() != null && n.h().getClass() != Boolean.class) {
                            FeedItem nugget = n.i(FeedItem.class);
                            if (nugget != null && nugget.getClassificationType() != null) {
                                // The snapshot key is copied onto the item, since it is not part
                                // of the mapped fields.
                                nugget.setKey(n.f());
                                nuggetList.add(nugget);
                            }
                        }


                    }

                    taskSource.d(nuggetList);
                } else {
                    taskSource.d(nuggetList);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        return taskSource.a();
    }

    public static bolts.Task createNugget(Context context, String name, String notes, String classType, boolean isPrivate, final List<String> tags) {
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
        nugget.put("likes", 0);
        nugget.put("name", name);
        nugget.put("notes", notes);
        nugget.put("type", classType);
        nugget.put("private", isPrivate);
        nugget.put("tags", tags);
        nugget.put("preferences", preferences);

        // A text-only nugget is marked published only when it has notes. Empty notes leave
        // "published" unset.
        if (classType.equals("text-only") && notes.length() > 0) {
            nugget.put("published", true);
        }

        // Only tasklists get classificationType and a deadline at the end of today. Other types
        // get the announcement thumbnails.
        if (classType.equals("tasklist")) {
            nugget.put("classificationType", classType);
            nugget.put("miniThumbnail", "https://firebasestorage.googleapis.com/v0/b/app-bucket.example/o/asset%2FTasks.png?alt=media&token=DOWNLOAD_TOKEN%22");
            nugget.put("thumbnail", "https://firebasestorage.googleapis.com/v0/b/app-bucket.example/o/asset%2FTasks.png?alt=media&token=DOWNLOAD_TOKEN%22");
            nugget.put("deadline", DateTimeUtils.getEndOfToday());
        } else {
            nugget.put("miniThumbnail", "https://firebasestorage.googleapis.com/v0/b/app-bucket.example/o/asset%2FAnnouncements.png?alt=media&token=DOWNLOAD_TOKEN%E2%80%9C");
            nugget.put("thumbnail", "https://firebasestorage.googleapis.com/v0/b/app-bucket.example/o/asset%2FAnnouncements.png?alt=media&token=DOWNLOAD_TOKEN%E2%80%9C");
        }

        // This overwrites the authorName set earlier and adds organization. When no user is in
        // memory, the values come from shared prefs, which are read again for each field.
        if (currentUser != null) {
            nugget.put("authorName", currentUser.getFirstName(false) + " " + currentUser.getLastName(false));
            nugget.put("organization", currentUser.getOrganization());
        } else if (Helper.getUserFromSharedPrefs(context) != null) {
            nugget.put("authorName", Helper.getUserFromSharedPrefs(context).getFirstName(false) + " " + Helper.getUserFromSharedPrefs(context).getLastName(false));
            nugget.put("organization", Helper.getUserFromSharedPrefs(context).getOrganization());
        }

        // The tag update request is written before the nugget and is not awaited. It goes out even
        // if the nugget write fails.
        Map<String, Object> updateTags = new HashMap<>();
        updateTags.put("tags", tags);
        updateTags.put("createdAt", d.getTime());
        DatabaseReference tagsRef = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context))
                .f()
                .K("tagUpdateRequest");
        tagsRef.N().R(updateTags);

        DatabaseReference nuggetRef = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("nuggets").N();
        // The key is read before the write, so the task can resolve with it once the write
        // completes without error.
        final String key = nuggetRef.L();
        nuggetRef.T(nugget, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                // A database error fails the task. Otherwise the task resolves with the new
                // nugget's key.
                if (databaseError != null)
                    taskSource.c(databaseError.h());
                else {
                    taskSource.d(key);
                }
            }
        });

        return taskSource.a();
    }

    public static bolts.Task createUserFeed(Context context, final String nuggetKey, final String classificationType) {
        String org = DataUtils.getOrganization(context);
        final TaskCompletionSource<Void> taskSource = new TaskCompletionSource<>();
        // With no user, nothing is written and the returned task is never completed.
        if (Helper.getUser(context) == null)
            return taskSource.a();

        // The feed entry lives under organization, user, classification type and nugget key.
        // Writing again for the same nugget replaces the earlier entry.
        DatabaseReference mFeedRef = Helper.clientOrgRef(context).K(org).K("userFeed").K(Helper.getUserUid(context)).K(classificationType).K(nuggetKey);

        HashMap<String, Object> feedMap = new HashMap<>();
        feedMap.put("createdAt", System.currentTimeMillis());
        feedMap.put("author", Helper.getUserUid(context));
        feedMap.put("classificationType", classificationType);
        // Each entry gets a fresh random shareId, so repeated calls for one nugget give different
        // ids.
        feedMap.put("shareId", generateRandomString());

        // The task completes only on a successful write. No failure listener is attached.
        mFeedRef.R(feedMap).addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                taskSource.d(aVoid);
            }
        });

        return taskSource.a();
    }


    static void saveUser(Context context, User user) {
        saveUserToSharedPrefs(context, user);
    }

    /**
     * No counter is changed here. A request asking for removeSavedOffline for this nugget and user
     * is queued under saveOfflineRequest.
     */
    public static void decrementSavedOfflineCount(Context context, String noteKey) {
        HashMap<String, Object> request = new HashMap<>();
        request.put("nuggetId", noteKey);
        request.put("userId", getUserUid(context));
        request.put("task", "removeSavedOffline");
        DatabaseReference saveOfflineRef = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("saveOfflineRequest");
        saveOfflineRef.N().R(request);
    }

    /**
     * Handling a like delegates to likeNugget with the same view.
     */
    static void handleLike(Context context, Nugget nugget, TextView likeView) {
        likeNugget(context, nugget, likeView);
    }

    public static Tasks.Task2 getAllFeedItemsWithCancellationToken(final Context context, final Tasks.CancellationToken cancellationToken) {
        Query feedRef = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("feed").K(getUserUid());
        final Tasks.TaskSource feedTaskSource = new Tasks.TaskSource();
        final List<FeedItem> feedList = new ArrayList<>();
        // Keeps this path synced locally so later reads can be served from the cache.
        feedRef.q(true);
        feedRef.t("createdAt").c(new DatabaseCallbacks.ValueListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot != null && snapshot.h() != null) {
                    // Cancellation is only checked once data has arrived; an empty snapshot still
                    // completes with the empty list.
                    if (cancellationToken != null && cancellationToken.a()) {
                        feedTaskSource.b();
                        return;
                    }

                    for (DataSnapshot child : snapshot.d()) {
                        // Children holding a bare Boolean are skipped because they cannot be
                        // mapped to a FeedItem.
                        if (child.h() != null && child.h().getClass() != Boolean.class) {
                            FeedItem participatedItem = (FeedItem) child.i(FeedItem.class);

                            // Items without a classification type are left out of the result.
                            if (participatedItem != null && participatedItem.getClassificationType() != null) {
                                participatedItem.setKey(child.f());
                                feedList.add(participatedItem);
                            }
                        }
                    }
                    feedTaskSource.d(feedList);
                } else {
                    feedTaskSource.d(feedList);
                }
            }

            @Override
            public void onCancelled(DatabaseCallbacks.DatabaseErrorInfo error) {

            }
        });

        return feedTaskSource.a();
    }

    public static Tasks.Task2 getAttendanceReportList(final Context context, double date) {
        Tasks.TaskSource mySource = new Tasks.TaskSource();
        // Loaded lazily from shared preferences; if neither source has a user, the org lookup
        // below throws a NullPointerException.
        if (currentUser == null) {
            currentUser = getUserFromSharedPrefs(context);
        }
        DatabaseReference rootRef = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f();
        DatabaseReference databaseReference = rootRef.K("getAdminAttendanceRequest").K("request").N();
        Map<String, Object> map;
        // The push key of the request is read before writing so the reply can be found under
        // response/<key>.
        String key = databaseReference.L();
        map = new HashMap<>();
        map.put("org", currentUser.getOrganization());
        map.put("date", date);
        databaseReference.R(map).addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(com.google.android.gms.tasks.Task task) {
                task.isSuccessful();
            }

        });

        // The server is expected to write its reply at the matching key; this listener stays
        // attached and pushes every change into the same source.
        rootRef.K("getAdminAttendanceRequest").K("response").K(key).d(new DatabaseCallbacks.ValueListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.h() != null) {
                    // No answer is produced while the response node is still empty; the task only
                    // completes once the reply appears.
                    Map<String, Boolean> map = ((Map<String, Boolean>) dataSnapshot.h());
                    mySource.d(map);
                }
            }

            @Override
            public void onCancelled(DatabaseCallbacks.DatabaseErrorInfo databaseError) {

            }
        });
        return mySource.a();
    }

    public static Tasks.Task2 getBadge(Context context, String badgekey) {
        final Tasks.TaskSource badgeTask = new Tasks.TaskSource();
        FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("badges").K(badgekey).c(new DatabaseCallbacks.ValueListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing badge is reported as a failure, not as a null result.
                if (dataSnapshot.h() != null) {
                    final Badge badge = dataSnapshot.i(Badge.class);
                    badgeTask.d(badge);
                } else {
                    badgeTask.c(new Exception("No badge found"));
                }

            }

            @Override
            public void onCancelled(DatabaseCallbacks.DatabaseErrorInfo databaseError) {
                badgeTask.f(databaseError.h());

            }
        });

        return badgeTask.a();
    }

    public static Tasks.Task2 getBadgeScore(Context context, String badgeKey) {
        final Tasks.TaskSource taskSource = new Tasks.TaskSource();

        FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("leaderboards").K(badgeKey).K(getUserUid(context)).d(new DatabaseCallbacks.ValueListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A user with no entry on this leaderboard gets a score of 0.
                if (dataSnapshot.h() != null) {
                    Integer point = dataSnapshot.i(Integer.class);
                    taskSource.d(point);
                } else {
                    taskSource.d(0);
                }
            }

            @Override
            public void onCancelled(DatabaseCallbacks.DatabaseErrorInfo databaseError) {
                taskSource.f(databaseError.h());

            }
        });
        return taskSource.a();
    }

    public static Tasks.Task2 getBadges(Context context) {
        final Tasks.TaskSource badgeTask = new Tasks.TaskSource();
        Map<String, Object> map = new HashMap<>();
        // The cached user wins; if there is none and prefs give no user, the request goes out
        // without an organization.
        if (currentUser != null) {
            map.put("organization", currentUser.getOrganization());
        } else if (getUserFromSharedPrefs(context) != null) {
            map.put("organization", getUserFromSharedPrefs(context).getOrganization());
        }

        map.put("user", getUserUid(context));
        map.put("createdAt", System.currentTimeMillis());

        // Request and response pattern: write under request/<pushKey>, then wait under
        // response/<pushKey>.
        DatabaseReference databaseReference = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("badgeRequest").K("request").N();
        String key = databaseReference.L();
        databaseReference.R(map);
        FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("badgeRequest").K("response").K(key).d(new DatabaseCallbacks.ValueListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.h() != null) {
                    BadgeResponse badgeResponse = dataSnapshot.i(BadgeResponse.class);
                    // Nothing is delivered until the response parses, so the task waits until
                    // then.
                    if (badgeResponse != null) {
                        badgeTask.d(badgeResponse.getResults());
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseCallbacks.DatabaseErrorInfo databaseError) {

            }
        });
        return badgeTask.a();
    }

    public static Tasks.Task2 getBookmarkedItems(final Context context) {
        Query query = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("feed").K(getUserUid(context)).t("bookmarked").m(true);
        query.q(true);

        final Tasks.TaskSource taskSource = new Tasks.TaskSource();

        query.c(new DatabaseCallbacks.ValueListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    Iterable<DataSnapshot> iterable = dataSnapshot.d();
                    ArrayList<FeedItem> feedItems = new ArrayList<>();
                    for (DataSnapshot object : iterable) {
                        FeedItem feedItem = object.i(FeedItem.class);
                        // Assumes every bookmarked child maps to a FeedItem; a null mapping would
                        // throw here.
                        feedItem.setKey(object.f());
                        feedItems.add(feedItem);
                    }
                    taskSource.d(feedItems);
                } else {
                    taskSource.b();
                }
            }

            @Override
            public void onCancelled(DatabaseCallbacks.DatabaseErrorInfo databaseError) {
                taskSource.f(databaseError.h());
            }
        });


        return taskSource.a();
    }

    public static Query getBookmarksQuery(Context context) {
        return FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("feed").K(getUserUid(context)).t("bookmarked").m(true);
    }

    /**
     * Pairs comments and users by position, so users must be in the same order as comments and at
     * least as long; a shorter list throws IndexOutOfBoundsException.
     */
    public static ArrayList<CommentListItem> getCommentListItems(ArrayList<Comment> comments, ArrayList<User> users) {
        ArrayList<CommentListItem> commentListItems = new ArrayList<>();

        int count = 0;
        for (Comment comment : comments) {
            CommentListItem commentListItem = new CommentListItem(comment, users.get(count));
            commentListItems.add(commentListItem);
            count++;
        }

        return commentListItems;
    }

    public static Tasks.Task2 getCommentedUsers(Context context, ArrayList<Comment> comments) {
        ArrayList<Tasks.Task2<User>> userTaskList = new ArrayList<>();
        for (Comment comment : comments) {
            userTaskList.add(getUser(context, comment.getUserId()));
        }
        // The user lookups run in comment order, so the combined results line up with
        // getCommentListItems.
        return Tasks.Task2.H(userTaskList);
    }

    public static Tasks.Task2 getComments(final Context context, final String nuggetKey, int pageSize, long startAt) {
        final Tasks.TaskSource taskSource = new Tasks.TaskSource();
        final ArrayList<Comment> commentArrayList = new ArrayList<>();
        String org = DataUtils.getOrganization(context);
        Query databaseReference = clientOrgRef(context).K(org).K("comments").K(nuggetKey);
        Query query;
        if (startAt > 0) {
            // A later page starts at the given createdAt, inclusive, so it asks for one extra row;
            // the item at startAt was already the last of the previous page and comes back again.
            query = databaseReference.t("createdAt").e(startAt).s(pageSize + 1);
        } else {
            query = databaseReference.t("createdAt").s(pageSize);
        }
        query.q(true);
        query.d(new DatabaseCallbacks.ValueListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                LogInstrumentation.d("commentData", "" + snapshot.h());
                for (DataSnapshot comment : snapshot.d()) {
                    Comment commentObj = comment.i(Comment.class);
                    if (commentObj != null) {
                        commentObj.setKey(comment.f());
                        commentArrayList.add(commentObj);
                    }
                }
                // The listener can fire more than once, so it only sets a result while the task is
                // still open; a second result would conflict with the first.
                if (!taskSource.a().v()) {
                    taskSource.d(commentArrayList);
                }

            }

            @Override
            public void onCancelled(DatabaseCallbacks.DatabaseErrorInfo databaseError) {
                // Same guard as above, so an error after a delivered page does not try to complete
                // the task twice.
                if (!taskSource.a().v()) {
                    taskSource.f(databaseError.h());
                }

            }
        });

        return taskSource.a();
    }

    public static Tasks.Task2 getCommentsCount(final Context context, final String nuggetKey) {
        final Tasks.TaskSource taskSource = new Tasks.TaskSource();
        final ArrayList<Comment> commentArrayList = new ArrayList<>();
        String org = DataUtils.getOrganization(context);
        clientOrgRef(context).K(org).K("comments").K(nuggetKey).c(new DatabaseCallbacks.ValueListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if(snapshot!=null){
                    for (DataSnapshot comment : snapshot.d()) {
                        Comment commentObj = comment.i(Comment.class);
                        if (commentObj != null) {
                            commentObj.setKey(comment.f());
                            commentArrayList.add(commentObj);
                        }
                    }
                }

                // Fires 0 for a missing or empty node, since the list stays empty; the count
                // includes only children that map to a Comment.
                taskSource.d(commentArrayList.size());
            }

            @Override
            public void onCancelled(DatabaseCallbacks.DatabaseErrorInfo databaseError) {
                taskSource.f(databaseError.h());
            }
        });

        return taskSource.a();
    }

    public static Tasks.Task2 getCompletedTaskIds(final Context context) {
        final Tasks.TaskSource completedTasksSource = new Tasks.TaskSource();
        String org = DataUtils.getOrganization(context);
        DatabaseReference dbRef = clientOrgRef(context).K(org).K("completedTasks").K(getUserUid(context));
        LogHelper.c("Helper", "DBRef - getCompletedTaskIds() : "+dbRef.toString());
        dbRef.q(true);
        dbRef.c(new DatabaseCallbacks.ValueListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                ArrayList<String> nuggetIds = new ArrayList<>();
                ArrayList<String> authorIds = new ArrayList<>();
                if (dataSnapshot.h() != null) {
                    Iterable<DataSnapshot> dataSnapshot1 = dataSnapshot.d();
                    for (DataSnapshot data : dataSnapshot1) {
                        // Only children stored as a map with a non-null author are kept, so the
                        // two id lists stay index-aligned.
                        if (data.h() != null && data.h().getClass() == HashMap.class && data.h() != null && ((HashMap) data.h()).containsKey("author") && ((HashMap) data.h()).get("author") != null) {
                            nuggetIds.add(data.f());
                            authorIds.add((String) ((HashMap) data.h()).get("author"));
                        }
                    }
                    CompletedTaskIds completedTaskIds = new CompletedTaskIds();
                    completedTaskIds.setNuggetIds(nuggetIds);
                    completedTaskIds.setAuthorIds(authorIds);
                    completedTasksSource.d(completedTaskIds);

                } else {
                    // A user with no completed tasks gets null here, not an empty
                    // CompletedTaskIds.
                    completedTasksSource.d(null);
                }
            }

            @Override
            public void onCancelled(DatabaseCallbacks.DatabaseErrorInfo databaseError) {

            }
        });
        return completedTasksSource.a();
    }

    public static Tasks.Task2 getCompletedTasks(final Context context) {
        final Tasks.TaskSource completedTasksSource = new Tasks.TaskSource();
        FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("completedTasks").K(getUserUid(context)).c(new DatabaseCallbacks.ValueListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                final List<NuggetData> list = new ArrayList<>();
                if (dataSnapshot != null && dataSnapshot.h() != null) {
                    // A one-element array so the anonymous continuations can change the counter;
                    // it counts the nuggets whose author lookup returned nothing.
                    final int[] iteration = {0};
                    for (final DataSnapshot data : dataSnapshot.d()) {
                        final NuggetData nuggetData = new NuggetData();
                        getNugget(context, data.f(), "general").l(new Tasks.Continuation2() {
                            @Override
                            public Tasks.Task2 then(Tasks.Task2 task) {
                                // An empty type leaves the nugget unset, but the author lookup
                                // below still runs on the same nugget.
                                if (!((Nugget) task.s()).getType().equals("")) {
                                    nuggetData.setNugget((Nugget) task.s());
                                }
                                if (!((Nugget) task.s()).getAuthor().equals("")) {
                                    return getUser(((Nugget) task.s()).getAuthor(), context);
                                }
                                return null;
                            }
                        }).i(new Tasks.Continuation2() {
                            @Override
                            public Object then(Tasks.Task2 task) {
                                if (task.s() != null) {
                                    nuggetData.setAuthor((User) task.s());
                                    if (EntityValidators.e(nuggetData.getNugget()) && EntityValidators.f(nuggetData.getAuthor())) {
                                        list.add(nuggetData);
                                    }

                                    // Resolves once the kept items equal the child count minus the
                                    // nuggets whose author lookup gave null. Example: 5 children,
                                    // 1 null author, so it waits for 4 entries. An entry dropped
                                    // by the validators is never added, and then the task never
                                    // completes.
                                    if (list.size() == (dataSnapshot.e() - iteration[0])) {
                                        completedTasksSource.d(list);
                                    }
                                } else {
                                    iteration[0]++;
                                }
                                return null;
                            }
                        });
                    }
                } else {
                    completedTasksSource.d(list);
                }
            }

            @Override
            public void onCancelled(DatabaseCallbacks.DatabaseErrorInfo databaseError) {

            }
        });
        return completedTasksSource.a();
    }

    public static Tasks.Task2 getCoursesFromNugget(final Context context, final MyCourses myCourses, final Tasks.CancellationToken cancellationToken) {
        final Tasks.TaskSource taskSource = new Tasks.TaskSource();
        // A null course or key leaves the task unresolved.
        if (myCourses != null && myCourses.getKey() != null && !myCourses.getKey().isEmpty()) {
            String org = DataUtils.getOrganization(context);
            final DatabaseReference query = clientOrgRef(context).K(org).K("nuggets").K("course").K(myCourses.getKey());
            query.q(true);
            query.c(new DatabaseCallbacks.ValueListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // The listener removes itself on the first value, which makes this a one-shot
                    // read even though it was attached as a value listener.
                    query.w(this);
                    // Once cancelled, nothing is set on the task, so the caller's task stays
                    // pending.
                    if (cancellationToken == null || !cancellationToken.a()) {
                        if (dataSnapshot.h() != null) {
                            try {
                                Course course = dataSnapshot.i(Course.class);
                                if (course != null) {
                                    course.setKey(dataSnapshot.f());
                                    course.setMyCourses(myCourses);
                                    taskSource.d(course);
                                } else {
                                    taskSource.d(null);
                                }
                            } catch (Exception e) {
                                taskSource.d(null);
                            }
                        } else {
                            taskSource.d(null);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseCallbacks.DatabaseErrorInfo databaseError) {
                    // The task may already hold a result from onDataChange, so setting the error
                    // can throw; that case is ignored.
                    try {
                        taskSource.f(databaseError.h());
                    } catch (IllegalStateException e) {
                        // the task may already be completed
                    }
                }
            });

        }
        return taskSource.a();
    }

    public static DatabaseReference getDbRef(Context context) {
        return FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f();
    }

    public static Tasks.Task2 getFeedItem(Context context, String feedKey, String path) {
        String org = DataUtils.getOrganization(context);
        final DatabaseReference query = clientOrgRef(context).K(org).K("userFeed").K(getUserUid(context)).K(path).K(feedKey);
        query.q(true);
        final Tasks.TaskSource taskSource = new Tasks.TaskSource();
        query.d(new DatabaseCallbacks.ValueListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Detaches after the first snapshot so later changes to the item cannot complete
                // the same task again.
                query.w(this);
                if (dataSnapshot.h() != null) {
                    try {
                        FeedItem item = dataSnapshot.i(FeedItem.class);
                        taskSource.d(item);
                    } catch (DatabaseException ex) {
                        taskSource.c(ex);
                    } catch (NullPointerException ex) {
                        taskSource.c(ex);
                    }
                } else {
                    taskSource.d(null);
                }
            }

            @Override
            public void onCancelled(DatabaseCallbacks.DatabaseErrorInfo databaseError) {
                try {
                    // Same double-completion guard as in getCoursesFromNugget; the error is only
                    // printed.
                    taskSource.f(databaseError.h());
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
            }
        });
        return taskSource.a();
    }

    public static Tasks.Task2 getFeedItems(final Context context, int pageSize, long startAt) {
        final Tasks.TaskSource taskSource = new Tasks.TaskSource();

        Query databaseReference = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("feed").K(getUserUid(context)).t("createdAt");

        databaseReference.q(true);

        Query query;
        if (startAt > 0) {
            // Unlike getComments, no extra row is requested here, so a page started at startAt
            // holds the repeated boundary item plus pageSize - 1 new ones.
            query = databaseReference.e(startAt).s(pageSize);
        } else {
            query = databaseReference.s(pageSize);
        }
        query.c(new DatabaseCallbacks.ValueListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.h() != null) {
                    Iterable<DataSnapshot> dataSnapshotIterable = dataSnapshot.d();
                    ArrayList<FeedItem> feedItemList = new ArrayList<>();
                    for (DataSnapshot snapshot : dataSnapshotIterable) {
                        FeedItem feedItem = snapshot.i(FeedItem.class);
                        if (feedItem != null) {
                            feedItem.setKey(snapshot.f());
                            // The key is set before filtering, but only items with a
                            // classification type are returned.
                            if (feedItem.getClassificationType() != null) {
                                feedItemList.add(feedItem);
                            }

                        }
                    }
                    taskSource.d(feedItemList);
                } else {
                    taskSource.d(new ArrayList<FeedItem>());
                }
            }

            @Override
            public void onCancelled(DatabaseCallbacks.DatabaseErrorInfo databaseError) {
                taskSource.f(databaseError.h());
            }
        });
        return taskSource.a();
    }

    public static Tasks.Task2 getForceUpdate(final Context context) {
        final Tasks.TaskSource forceUpdateSource = new Tasks.TaskSource();
        String org = DataUtils.getOrganization(context);
        clientOrgRef(context).K(org).K("details").K("generalPreferences").K("isForceRelease").c(new DatabaseCallbacks.ValueListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.h() != null) {
                    // A non-Boolean value stored here would throw ClassCastException inside the
                    // callback.
                    Boolean isForce = (Boolean) dataSnapshot.h();
                    forceUpdateSource.d(isForce);
                } else {
                    forceUpdateSource.d(false);
                }

            }

            @Override
            public void onCancelled(DatabaseCallbacks.DatabaseErrorInfo databaseError) {
                forceUpdateSource.f(databaseError.h());
            }
        });

        return forceUpdateSource.a();
    }

    public static Tasks.Task2 getGCPKey(final Context context) {
        final Tasks.TaskSource taskSource = new Tasks.TaskSource();
        User user = DataUtils.getUser(context);

        if (user != null) {
            String org = user.getOrganization();
            if (org != null && !org.isEmpty()) {
                Query ref = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("config").K("GCP_API_KEY");
                ref.q(true);

                ref.c(new DatabaseCallbacks.ValueListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        if (dataSnapshot.h() != null) {
                            try {
                                // "know" is the fallback for every path: no user, no org, a
                                // missing or non-string value, or a read error.
                                String gcpKey = "know";
                                if (dataSnapshot.h() instanceof String) {
                                    gcpKey = (String) dataSnapshot.h();
                                }
                                taskSource.d(gcpKey);
                            } catch (Exception e) {
                                taskSource.d("know");
                            }
                        } else {
                            taskSource.d("know");
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseCallbacks.DatabaseErrorInfo databaseError) {
                        taskSource.g("know");
                    }
                });

            } else {
                taskSource.d("know");
            }
        } else {
            taskSource.d("know");
        }

        return taskSource.a();
    }

    public static String getGCPkeyInPref(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("KN_PREFS", Context.MODE_PRIVATE);
        if (preferences != null) {
            // An empty string means no stored key; the "know" fallback only applies when the prefs
            // object is null.
            String gcpKey = preferences.getString("knGcpKey", "");
            return gcpKey;
        }
        return "know";
    }

    public static HashMap getGamificationPoint(Context context) {
        try {
            // Gamification data is stored in a prefs file named by prefixing the current db key,
            // so each database gets its own copy.
            String dbKey = PrefsStore.j(context, "Knownuggets", "current_db_key", "");
            LogInstrumentation.d("sharedPref", "gettingKey");
            String points = PrefsStore.j(context, dbKey+"Knownuggets", "gamification_point", "");
            Gson gson = new GsonBuilder().create();
            // Any parse failure, including empty stored text, makes the method return null rather
            // than throw.
            HashMap response = gson == null ? null : GsonInstrumentation.fromJson(gson, points, HashMap.class);
            return response;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the organization's general preferences and flattens the known flags, plus an optional
     * placeholder, into one map.
     */
    public static B5.f_2 getGeneralPreferences(Context context) {

        String org = DataUtils.getOrganization(context);

        final HashMap<String, Object> map = new HashMap<>();

        final B5.g_2 taskSource = new B5.g_2();
        final DatabaseReference ref = clientOrgRef(context).K(org).K("details").K("generalPreferences");
        ref.q(true);

        ref.d(new Mb.i_2() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ref.w(this);

                // With no value at the node, the empty map is passed on, so callers get an empty
                // map rather than null.
                if(dataSnapshot.h() == null || dataSnapshot.d() == null)
                {
                    taskSource.d(map);
                }
                else
                {
                    // The cast assumes the node holds a map of child keys; any other value type
                    // throws ClassCastException inside this callback.
                    HashMap<String,Object> inMap = (HashMap<String,Object>)dataSnapshot.h();

                    // Missing keys default to false for three flags, but isSelfies defaults to
                    // null, so callers can tell an absent setting from one set to false.
                    map.put("beaconEnabled", inMap.containsKey("beaconEnabled") ? DataUtils.convertObjectToBoolean(inMap.get("beaconEnabled")) : false);
                    map.put("isSelfies", inMap.containsKey("isSelfies") ? DataUtils.convertObjectToBoolean(inMap.get("isSelfies")) : null);
                    map.put("hideAttendanceAddress", inMap.containsKey("hideAttendanceAddress") ? DataUtils.convertObjectToBoolean(inMap.get("hideAttendanceAddress")) : false);
                    map.put("allowFetchingDeviceTime", inMap.containsKey("allowFetchingDeviceTime") ? DataUtils.convertObjectToBoolean(inMap.get("allowFetchingDeviceTime")) : false);

                    if (inMap.containsKey("allowAttendanceSpecialField")) {
                        Object objectToParse = inMap.get("allowAttendanceSpecialField");

                        // The nested value is also cast to a map; only its "placeholder" entry is
                        // copied, so the result has no "placeholder" key when the nested map or
                        // that entry is absent.
                        HashMap<String,Object> specialFieldMap = (HashMap<String,Object>) inMap.get("allowAttendanceSpecialField");

                        if(specialFieldMap != null) {
                            if (specialFieldMap.containsKey("placeholder")) {
                                map.put("placeholder", specialFieldMap.get("placeholder"));
                            }
                        }
                    }

                    taskSource.d(map);
                }
            }
            @Override
            public void onCancelled(Mb.b_2 databaseError) {
            }
        });
        return taskSource.a();
    }

    /**
     * Looks up one group by key and gives null unless it exists, is not archived and passes
     * validation.
     */
    public static B5.f_2 getGroup(Context context, String groupKey) {
        final B5.g_2 taskSource = new B5.g_2();
        final String org = DataUtils.getOrganization(context);
        final DatabaseReference ref = clientOrgRef(context).K(org).K("groups").K(groupKey);
        ref.q(true);
        ref.d(new Mb.i_2() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ref.w(this);
                if (dataSnapshot.h() != null){
                    try {
                        Group group = dataSnapshot.getValue(Group.class);
                        if (group != null) {
                            // Archived groups, groups that fail validation and a missing node all
                            // give null, so callers cannot tell these cases apart.
                            if(!group.isArchived()) {
                                // The key is set before the validator runs, so the group it checks
                                // carries its node key.
                                group.setKey(dataSnapshot.f());
                                if(EntityValidators.isValidGroup(group)) {
                                    taskSource.d(group);
                                } else {
                                    taskSource.d(null);
                                }
                            } else {
                                taskSource.d(null);
                            }
                        } else {
                            taskSource.d(null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    taskSource.d(null);
                }
            }

            @Override
            public void onCancelled(Mb.b_2 databaseError) {
                ref.w(this);
                taskSource.f(databaseError.h());
            }
        });
        return taskSource.a();
    }

    public static B5.f_2 getGroupMembers(final Context context, String groupKey) {
        String org = DataUtils.getOrganization(context);
        // The timer sits in a one-element array so this method and the listener share one slot
        // whose timer can be replaced.
        Timer[] timer = new Timer[1];
        timer[0] = new Timer();
        final B5.g_2 taskSource = new B5.g_2();
        final ArrayList tasks = new ArrayList<>();
        final Query groupMembersRef = clientOrgRef(context).K(org).K("groupMembers").K(groupKey);
        groupMembersRef.q(true);
        groupMembersRef.d(new GroupMembersListener(timer, tasks, taskSource));
        return taskSource.a();
    }

    /**
     * Collects every non-archived, valid group of the organization, each with its node key.
     */
    public static B5.f_2 getGroups(Context context) {
        final B5.g_2 taskSource = new B5.g_2();
        final List<Group> groups = new ArrayList<>();
        final String org = DataUtils.getOrganization(context);
        final DatabaseReference ref = clientOrgRef(context).K(org).K("groups");
        ref.q(true);
        ref.d(new Mb.i_2() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ref.w(this);
                if (dataSnapshot.h() != null) {
                    Iterable<DataSnapshot> groupIterable = (Iterable<DataSnapshot>) dataSnapshot.d();
                    // Each entry is parsed in its own try, so one malformed group is skipped
                    // without losing the rest.
                    for (DataSnapshot ds : groupIterable) {
                        try {
                            Group group = ds.getValue(Group.class);
                            if (group != null) {
                                if(!group.isArchived()) {
                                    group.setKey(ds.f());
                                    if(EntityValidators.isValidGroup(group)) {
                                        groups.add(group);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    taskSource.d(groups);
                } else {
                    // An absent groups node still yields an empty list, never null.
                    taskSource.d(groups);
                }
            }

            @Override
            public void onCancelled(Mb.b_2 databaseError) {
                ref.w(this);
                taskSource.f(databaseError.h());
            }
        });
        return taskSource.a();
    }

    public static B5.f_2 getHotWords(Context context,String nuggetKey) {
        final B5.g_2 taskSource = new B5.g_2();
        final HotwordCollection hotwordCollection = new HotwordCollection();
        final List<Hotword> hotWords = new ArrayList<>();
        String org = DataUtils.getOrganization(context);
        // The path holds the nugget key and then the current user's uid, so hotwords are kept per
        // user for each nugget.
        DatabaseReference ref = clientOrgRef(context).K(org).K("hotwords").K(nuggetKey).K(getUserUid(context));
        ref.c(new Mb.i_2() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot != null && dataSnapshot.h() != null) {
                    Iterator<DataSnapshot> collecionIterable = ((Iterable<DataSnapshot>) dataSnapshot.d()).iterator();
                    while (collecionIterable.hasNext()) {
                        final DataSnapshot hotWord = collecionIterable.next();
                        Hotword hotword = hotWord.getValue(Hotword.class);
                        hotWords.add(hotword);
                    }
                }
                    // This runs even when the node is absent, so the result is always a
                    // collection, empty when nothing is stored.
                    hotwordCollection.setHotwords(hotWords);
                    taskSource.d(hotwordCollection);
            }

            @Override
            public void onCancelled(Mb.b_2 databaseError) {
                taskSource.f(databaseError.h());
            }
        });
        return taskSource.a();
    }

    public static B5.f_2 getLaborCategories(Context context, Nugget nugget) {
        final B5.g_2 taskSource = new B5.g_2();
        FirebaseDatabase database = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context));
        // The labour category read from the nugget is the child key, and this is read from the
        // database root, not under the client organization path.
        Query ref = database.f().K("labourCategory").K(nugget.getLabourCategory());
        ref.q(true);
        ref.c(new Mb.i_2() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                List<TaskLaborType> laborCategoryArrayList = new ArrayList<>();

                if (dataSnapshot != null && dataSnapshot.h() != null) {
                    for (final DataSnapshot category : (Iterable<DataSnapshot>) dataSnapshot.d()) {
                        TaskLaborType laborCategory = new TaskLaborType();
                        laborCategory.setKey(category.f());
                        // Each child value is cast to String, so a non-string value throws
                        // ClassCastException here.
                        laborCategory.setLaborType((String) category.h());

                        laborCategoryArrayList.add(laborCategory);
                    }
                }

                taskSource.d(laborCategoryArrayList);
            }

            @Override
            public void onCancelled(Mb.b_2 databaseError) {
                taskSource.f(databaseError.h());
            }
        });
        return taskSource.a();
    }

    public static B5.f_2 getLastAttendanceEvent(Context context, User user) {

        // A null user falls back to the signed-in user's uid.
        String uid = "";
        if(user == null) {
            uid = getUserUid(context);
        } else {
            uid = user.getKey();
        }

        final B5.g_2 taskSource = new B5.g_2();

        FirebaseDatabase database = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context));
        // Events are read under the user's uid and ordered by createdAt; the result is a list, so
        // callers pick the event out of it.
        final Query attendanceRef = database.f().K("attendanceEvents").K(uid).t("createdAt").s(1);
        attendanceRef.q(true);

        attendanceRef.c(new Mb.i_2() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                List<AttendanceEvent> events = new ArrayList<>();

                if (dataSnapshot != null && dataSnapshot.h() != null) {
                    for (DataSnapshot dr : (Iterable<DataSnapshot>) dataSnapshot.d()) {
                            AttendanceEvent attendanceEvent = dr.getValue(AttendanceEvent.class);

                            if(attendanceEvent != null) {
                                events.add(attendanceEvent);
                            }
                    }
                }

                taskSource.d(events);
            }

            @Override
            public void onCancelled(Mb.b_2 databaseError) {
                taskSource.f(databaseError.h());
            }
        });
        return taskSource.a();
    }

    public static B5.f_2 getLastCheckInEvent(Context context, User user) {

        String uid = "";
        if(user == null) {
            uid = getUserUid(context);
        } else {
            uid = user.getKey();
        }

        final B5.g_2 taskSource = new B5.g_2();

        FirebaseDatabase database = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context));
        final Query attendanceRef = database.f().K("attendanceEvents").K(uid).t("createdAt").s(1);
        attendanceRef.q(true);

        attendanceRef.c(new Mb.i_2() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                List<AttendanceEvent> events = new ArrayList<>();

                if (dataSnapshot != null && dataSnapshot.h() != null) {
                    for (DataSnapshot dr : (Iterable<DataSnapshot>) dataSnapshot.d()) {
                        AttendanceEvent attendanceEvent = dr.getValue(AttendanceEvent.class);

                        if(attendanceEvent != null) {

                            // equals is called on getEvent(), so an event with no event type
                            // throws NullPointerException here.
                            if(attendanceEvent.getEvent().equals("checkIn")) {
                                events.add(attendanceEvent);
                            } else {
                                // Events that are not check-ins are added as null entries, so
                                // callers must null-check each element of the list.
                                events.add(null);
                            }
                        }
                    }
                }

                taskSource.d(events);
            }

            @Override
            public void onCancelled(Mb.b_2 databaseError) {
                taskSource.f(databaseError.h());
            }
        });
        return taskSource.a();
    }

    public static B5.f_2 getNugget(Context context, String nuggetKey, String classificationId) {
        final String org = DataUtils.getOrganization(context);
        final DatabaseReference ref = clientOrgRef(context).K(org).K("nuggets").K(classificationId).K(nuggetKey);
        ref.q(true);
        final B5.g_2 taskSource = new B5.g_2();
        LogInstrumentation.d("Helper", ref.toString());
        FileLogger.writeLog("Helper" + ref.toString());

        ref.c(new Mb.i_2() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot != null) {
                    try {
                        Nugget nugget = dataSnapshot.getValue(Nugget.class);
                        // The raw map is read next to the typed Nugget so that setPayloadMap
                        // receives the snapshot's fields.
                        HashMap<String, Object> dataMap = (HashMap<String, Object>) dataSnapshot.h();
                        Helper.setPayloadMap(dataMap,nugget);
                        if(nugget != null) {
                            nugget.setKey(dataSnapshot.f());
                        }

                        taskSource.d(nugget);
                    }
                    catch (DatabaseException e) {
                        taskSource.c(e);
                    }
                    catch(NullPointerException npe)
                    {
                        taskSource.c(npe);
                    }
                }
                else {
                    taskSource.b();
                }
            }

            @Override
            public void onCancelled(Mb.b_2 databaseError) {
                try {
                    taskSource.f(databaseError.h());
                }catch (IllegalStateException ise){
                }
            }
        });
        return taskSource.a();
    }

    public static B5.f_2 getNuggetId(final Context context, final String nuggetId) {
        final String org = DataUtils.getOrganization(context);
        final B5.g_2 taskSource = new B5.g_2();
        final DatabaseReference ref = clientOrgRef(context).K(org).K("nuggetAlias").K(nuggetId);
        ref.q(true);

        // The listener below is still attached after this early result, and each of its callbacks
        // tests the task before setting a result.
        if (nuggetId == null || nuggetId.isEmpty()) {
            taskSource.d(null);
        }

        ref.d(new Mb.i_2() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ref.w(this);
                if(dataSnapshot.h() != null && dataSnapshot.d() != null) {
                    NuggetAlias nuggetAlias = dataSnapshot.getValue(NuggetAlias.class);
                    if(!taskSource.a().u())
                        taskSource.d(nuggetAlias);
                }
                else{
                    if(!taskSource.a().u())
                        taskSource.d(null);
                }
            }

            @Override
            public void onCancelled(Mb.b_2 databaseError) {
                if(!taskSource.a().u())
                    taskSource.g(null);
            }
        });
        return taskSource.a();
    }

    public static B5.f_2 getNuggetWithCancellationToken(final Context context, final String nuggetKey, final String classificationId, final B5.c_2 cancellationToken) {
        final String org = DataUtils.getOrganization(context);
        final DatabaseReference ref = clientOrgRef(context).K(org).K("nuggets").K(classificationId).K(nuggetKey);

        ref.q(true);
        LogHelper.logError("Helper", "DBRef - getNuggetWithCancellationToken() : " + ref.toString());
        final B5.g_2 taskSource = new B5.g_2();
        ref.d(new Mb.i_2() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ref.w(this);

                // When the token is set, the callback returns without giving the task any result.
                if(cancellationToken != null && cancellationToken.a())
                {
                    return;
                }

                if (dataSnapshot.h() != null) {
                    try {
                        Nugget nugget = dataSnapshot.getValue(Nugget.class);
                        if(nugget != null) {
                            nugget.setKey(dataSnapshot.f());
                        }

                        taskSource.d(nugget);
                    } catch (Exception e) {
                        // Any parse failure gives null, just as a missing node does.
                        taskSource.d(null);
                    }
                } else {
                    taskSource.d(null);
                }
            }

            @Override
            public void onCancelled(Mb.b_2 databaseError) {
                try {
                    taskSource.f(databaseError.h());
                }catch (IllegalStateException ise){
                }
            }
        });
        return taskSource.a();
    }

    public static B5.f_2 getNuggets(Context context, ArrayList<Hit> hits) {
        LogInstrumentation.d("Helper", "getNuggets: Count = " + String.valueOf(hits.size()));
        FileLogger.writeLog("Helper" + String.valueOf(hits.size()));
        ArrayList<B5.f_2> tasks = new ArrayList<>();
        for (Hit hit : hits) {
            LogInstrumentation.d("Helper", "getNuggets: nuggetId = " + hit.get_id());
            FileLogger.writeLog("HelpergetNuggets: nuggetId = " + hit.get_id());
            tasks.add(getNugget(context, hit.get_id(), hit.getClassificationType()));
        }
        // There is one getNugget call per hit, and the tasks are combined in the same order as the
        // hits.
        return B5.f_2.H(tasks);
    }

    public static B5.f_2 getOrganization(Context context) {
        final B5.g_2 taskSource = new B5.g_2();
        final String org = DataUtils.getOrganization(context);
        DatabaseReference orgDetailsRef = clientOrgRef(context).K(org).K("details");
        orgDetailsRef.c(new Mb.i_2() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Organization organization = dataSnapshot.getValue(Organization.class);
                taskSource.d(organization);
            }

            @Override
            public void onCancelled(Mb.b_2 databaseError) {
                taskSource.f(databaseError.h());
            }
        });
        return taskSource.a();
    }

    public static B5.f_2 getPlaylist(final Context context, final String playlistId, final B5.c_2 cancellationToken) {
        final B5.g_2 taskSource = new B5.g_2();

        final String org = DataUtils.getOrganization(context);

        // Both the playlist id and the organization are written into the request.
        Map<String , String > getPlaylistMap = new HashMap<>();
        getPlaylistMap.put("playlistId", playlistId);
        getPlaylistMap.put("organization", org);

        FirebaseDatabase database = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context));
        DatabaseReference request = database.f().K("getPlaylist").K("request").N();
        // The key read from the new request node is reused as the response child key, so the
        // listener watches the response that matches this request.
        String dbKey = request.L();
        request.R(getPlaylistMap);
        final DatabaseReference response = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("getPlaylist").K("response").K(dbKey);

        response.d(new Mb.i_2() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // When the token is set, the callback returns before the snapshot is read.
                if(cancellationToken != null && cancellationToken.a()) {
                    return;
                }

                if(dataSnapshot != null && dataSnapshot.h() != null) {
                    if(!taskSource.a().v()) {
                        PlaylistResponse playListResponse = dataSnapshot.getValue(PlaylistResponse.class);
                        taskSource.d(playListResponse);
                    }
                }
            }

            @Override
            public void onCancelled(Mb.b_2 databaseError) {

            }
        });

        return taskSource.a();
    }

    public static B5.f_2 getPreferences(Context context) {
        final B5.g_2 taskSource = new B5.g_2();
        String org = DataUtils.getOrganization(context);
        Query ref = clientOrgRef(context).K(org).K("users").K(getUserUid(context)).K("preferences");
        ref.q(true);
        ref.c(new Mb.i_2() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.h() != null) {
                    Preferences preferences = dataSnapshot.getValue(Preferences.class);
                    taskSource.d(preferences);
                } else {
                    taskSource.d(null);
                }
            }

            @Override
            public void onCancelled(Mb.b_2 databaseError) {
                taskSource.f(databaseError.h());
            }
        });

        return taskSource.a();
    }

    public static B5.f_2 getProgressImagesOfSubTask(Context context, String progressKey, int stageNumber) {
        final B5.g_2 taskSource = new B5.g_2();

        final List<TaskImage> taskImages = new ArrayList<>();

        final String org = DataUtils.getOrganization(context);

        // The stage number becomes a path segment through its decimal text, so stage 2 reads the
        // child "2".
        final Query taskImagesRef = clientOrgRef(context).K(org).K("taskProgress").K(progressKey).K(getUserUid(context)).K(Integer.toString(stageNumber)).K("images");
        taskImagesRef.q(true);

        taskImagesRef.c(new Mb.i_2() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot != null && dataSnapshot.h() != null) {
                    for (DataSnapshot taskImage : (Iterable<DataSnapshot>) dataSnapshot.d()) {
                        ImageItem imageItem = taskImage.getValue(ImageItem.class);
                        if (imageItem != null) {
                            TaskImage taskImageObj = new TaskImage();
                            taskImageObj.setUrl(imageItem.getUrl());
                            // Only the url and createdAt are carried over into each TaskImage.
                            taskImageObj.setCreatedAt(imageItem.getCreatedAt());
                            taskImages.add(taskImageObj);
                        }
                    }
                }
                taskSource.d(taskImages);
            }

            @Override
            public void onCancelled(Mb.b_2 databaseError) {
                taskSource.f(databaseError.h());
            }
        });

        return taskSource.a();
    }

    /**
     * Lists the names of the organization's projects that are not deleted.
     */
    public static B5.f_2 getProjectNames(Context context, final B5.c_2 cancellationToken) {

        final B5.g_2 taskSource = new B5.g_2();
        final List<String> projectsList = new ArrayList<>();
        final String organization = DataUtils.getOrganization(context);
        final DatabaseReference ref = clientOrgRef(context).K(organization).K("projects");
        ref.q(true);
        ref.d(new Mb.i_2() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ref.w(this);

                // Cancellation is checked before the snapshot is read, so a cancelled call builds
                // no list.
                if(cancellationToken != null && cancellationToken.a()) {
                    taskSource.b();
                    return;
                }

                if (dataSnapshot.h() != null) {
                    Iterable<DataSnapshot> projectIterable = (Iterable<DataSnapshot>) dataSnapshot.d();
                        for (DataSnapshot ds : projectIterable) {
                                Project project = ds.getValue(Project.class);

                            // Deleted projects are left out, and only the names of the others are
                            // returned.
                            if(project != null && !project.isIsDeleted()) {
                                projectsList.add(project.getName());
                            }
                    }
                }
                taskSource.d(projectsList);
            }

            @Override
            public void onCancelled(Mb.b_2 databaseError) {
                taskSource.f(databaseError.h());
            }
        });
        return taskSource.a();
    }

    /**
     * Lists the organization's projects that are not deleted, as full Project objects.
     */
    public static B5.f_2 getProjects(Context context, final B5.c_2 cancellationToken) {
        final B5.g_2 taskSource = new B5.g_2();
        final List<Project> projectsList = new ArrayList<>();
        final String organization = DataUtils.getOrganization(context);
        final DatabaseReference ref = clientOrgRef(context).K(organization).K("projects");
        ref.q(true);
        ref.d(new Mb.i_2() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ref.w(this);

                if(cancellationToken != null && cancellationToken.a()) {
                    taskSource.b();
                    return;
                }

                if (dataSnapshot.h() != null) {
                    Iterable<DataSnapshot> projectIterable = (Iterable<DataSnapshot>) dataSnapshot.d();
                    for (DataSnapshot ds : projectIterable) {
                        // Each project is parsed in its own try, so one malformed entry is skipped
                        // without losing the others.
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
                taskSource.d(projectsList);
            }

            @Override
            public void onCancelled(Mb.b_2 databaseError) {
                taskSource.f(databaseError.h());
            }
        });
        return taskSource.a();
    }

    public static Task2 getRecentChatMessage(Context context, String chatId) {
        Tasks.TaskSource<RecentChat> taskSource = new Tasks.TaskSource<>();

        String userid = getUserUid(context);
        String orgKey = DataUtils.getOrganization(context);

        Query reference = clientOrgRef(context)
                .K(orgKey)
                .K("chat")
                .K("recentContacts")
                .K(userid)
                .K(chatId);
        reference.q(true);
        reference.c(new DatabaseCallbacks.ValueListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.h() != null) {
                    RecentChat data = dataSnapshot.i(RecentChat.class);
                    taskSource.d(data);
                } else {
                    // A missing recent-chat entry resolves with null rather than failing.
                    taskSource.d(null);
                }
            }

            @Override
            public void onCancelled(DatabaseCallbacks.DatabaseErrorInfo databaseError) {
            }
        });

        return taskSource.a();
    }

    public static Task2 getRecentChatUser(final Context context, String taskId) {
        final Tasks.TaskSource<RecentChatData> taskSource = new Tasks.TaskSource<>();


        String orgKey = DataUtils.getOrganization(context);

        // The taskId argument is used as the user key under the organization's users node.
        Query reference = clientOrgRef(context)
                .K(orgKey)
                .K("users")
                .K(taskId);
        reference.q(true);

        reference.c(new DatabaseCallbacks.ValueListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.h() != null) {
                    try {
                        User user = dataSnapshot.i(User.class);
                        // A user counts as reachable by chat when it has a non-empty phone or its
                        // hasPhone flag is set. Any other case resolves with an empty
                        // RecentChatData rather than failing.
                        if ((user != null && !user.getPhone().isEmpty()) || user.isHasPhone()) {
                            user.setKey(dataSnapshot.f());
                            RecentChatData recentChatData = new RecentChatData();
                            recentChatData.setUser(user);
                            recentChatData.setType("user");
                            recentChatData.setRecentChatId(user.getKey());
                            taskSource.d(recentChatData);
                        } else {
                            RecentChatData data = new RecentChatData();
                            taskSource.d(data);
                        }
                    } catch (Exception e) {
                        RecentChatData data = new RecentChatData();
                        taskSource.d(data);
                        e.printStackTrace();
                    }
                } else {
                    RecentChatData data = new RecentChatData();
                    taskSource.d(data);
                }
            }

            @Override
            public void onCancelled(DatabaseCallbacks.DatabaseErrorInfo databaseError) {
                // The error is set only if the task is not already complete, so a late cancel does
                // not overwrite a delivered result.
                if (!taskSource.a().v()) {
                    taskSource.f(databaseError.h());
                }
            }
        });

        return taskSource.a();
    }

    public static Task2<List<FeedListItem>> getRelatedNuggets(Context context, String nuggetId) {

        TaskSource<List<FeedListItem>> taskSource = new TaskSource<>();

        HashMap<String, Object> nuggetItem = new HashMap<>();
        nuggetItem.put("nuggetId", nuggetId);
        nuggetItem.put("userId", Helper.getUserUid(context));

        // A fresh key is generated under relatedNuggets/request. The response is then read from
        // relatedNuggets/response under that same key, so both paths must share it.
        String key = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("relatedNuggets")
                .K("request").N().L();
        Query fetchRef = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("relatedNuggets")
                .K("response")
                .K(key);
        fetchRef.q(true);

        final List<FeedListItem> feedItemList = new ArrayList<>();
        fetchRef.d(new DatabaseCallbacks.ValueListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.h() != null) {
                    RelatedNuggetsResponse response = dataSnapshot.i(RelatedNuggetsResponse.class);
                    if (response != null && response.getCount() > 0) {
                        int i = 0;
                        for (Nugget nugget : response.getNuggets()) {
                            FeedListItem item = new FeedListItem();
                            item.setNugget(nugget);
                            // Authors are paired with nuggets by position. The response must list
                            // them in the same order and with at least as many authors as nuggets.
                            User user = response.getAuthors().get(i);
                            item.setAuthor(user);
                            feedItemList.add(item);
                            i++;
                        }
                    }
                    // The list is delivered only when a response value exists. A zero count still
                    // resolves, with an empty list.
                    taskSource.d(feedItemList);
                }
            }

            @Override
            public void onCancelled(DatabaseCallbacks.DatabaseErrorInfo databaseError) {
                taskSource.f(databaseError.h());
            }
        });
        return taskSource.a();
    }

    public static Task2<TaskRemark> getRemark(Context context, Nugget nugget, final int index) {

        final TaskSource<TaskRemark> taskSource = new TaskSource<>();
        String orgKey = DataUtils.getOrganization(context);

        DatabaseReference progressRef = clientOrgRef(context).K(orgKey)
                .K("taskProgress")
                .K(nugget.getKey())
                .K(Helper.getUserUid(context))
                .K(Integer.toString(index));

        progressRef.c(new DatabaseCallbacks.ValueListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The task is resolved only when a value exists at this index. No other branch
                // sets a result.
                if (dataSnapshot != null && dataSnapshot.h() != null) {
                    TaskRemark data = dataSnapshot.i(TaskRemark.class);
                    taskSource.d(data);
                }
            }

            @Override
            public void onCancelled(DatabaseCallbacks.DatabaseErrorInfo databaseError) {
                taskSource.f(databaseError.h());
            }
        });

        return taskSource.a();
    }

    public static Task2<List<HistoryRemark>> getRemarks(final Context context, Nugget nugget, int index) {
        final Tasks.TaskSource<List<HistoryRemark>> taskSource = new Tasks.TaskSource<>();

        String orgKey = DataUtils.getOrganization(context);

        Query reference = clientOrgRef(context).K(orgKey)
                .K("taskProgress")
                .K(nugget.getKey())
                .K(getUserUid(context))
                .K(Integer.toString(index))
                .K("historyRemarks");
        reference.q(true);

        reference.c(new DatabaseCallbacks.ValueListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.h() != null) {
                    List<HistoryRemark> data = new ArrayList<>();
                    for (DataSnapshot taskDataSnapshot : dataSnapshot.d()) {
                        data.add(taskDataSnapshot.i(HistoryRemark.class));
                    }
                    // Children arrive in stored order. Reversing puts the last stored remark
                    // first.
                    Collections.reverse(data);
                    taskSource.d(data);
                } else {
                    // A missing node resolves with null, not an empty list, so callers must check
                    // for null.
                    taskSource.d(null);
                }
            }

            @Override
            public void onCancelled(DatabaseCallbacks.DatabaseErrorInfo databaseError) {
                taskSource.f(databaseError.h());
            }
        });

        return taskSource.a();
    }

    public static Task2<List<FeedItem>> getSavedOfflineItems(Context context) {
        TaskSource<List<FeedItem>> taskSource = new TaskSource<>();
        OfflineDbHelper offlineDbHelper = new OfflineDbHelper(context);
        // Only the keys come from the offline store. Each FeedItem carries just its key, and the
        // task is resolved before returning.
        List<String> keys = offlineDbHelper.getSavedItemKeys();
        List<FeedItem> feedItems = new ArrayList<>();
        for (String key : keys) {
            FeedItem feedItem = new FeedItem();
            feedItem.setKey(key);
            feedItems.add(feedItem);
        }
        taskSource.d(feedItems);
        return taskSource.a();
    }

    public static Task2<SharedHistoryRemarkWrapper> getSharedHistoryRemarks(final Context context, Nugget nugget, int index) {
        final Tasks.TaskSource<SharedHistoryRemarkWrapper> taskSource = new Tasks.TaskSource<>();

        String orgKey = DataUtils.getOrganization(context);

        Query reference = clientOrgRef(context).K(orgKey)
                .K("sharedTaskProgress")
                .K(nugget.getKey())
                .K(Integer.toString(index))
                .K("historyRemarks");
        reference.q(true);

        reference.c(new DatabaseCallbacks.ValueListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.h() != null) {

                    List<HistoryRemark> sharedHistoryRemarks = new ArrayList<>();
                    List<TaskImage> sharedHistoryRemarkImages = new ArrayList<>();
                    List<String> remarkUserIds = new ArrayList<>();
                    List<String> imageUserIds = new ArrayList<>();

                    for (DataSnapshot taskDataSnapshot : dataSnapshot.d()) {
                        HistoryRemark historyRemark = taskDataSnapshot.i(HistoryRemark.class);
                        // Entries that fail to map to HistoryRemark are skipped, so they add
                        // nothing to any of the four lists.
                        if (historyRemark != null) {
                            historyRemark.setKey(taskDataSnapshot.f());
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
                    // Remarks and their user ids are reversed together, so index i in both lists
                    // still refers to the same remark, newest stored entry first.
                    Collections.reverse(sharedHistoryRemarks);
                    Collections.reverse(remarkUserIds);
                    SharedHistoryRemarkWrapper sharedHistoryRemarkWrapper = new SharedHistoryRemarkWrapper();
                    sharedHistoryRemarkWrapper.setSharedHistoryRemarks(sharedHistoryRemarks);
                    // Images and imageUserIds stay in stored order and get one entry per image.
                    // For example, remark A with two images and remark B with one give images [A1,
                    // A2, B1] and user ids [A, A, B].
                    sharedHistoryRemarkWrapper.setTaskImages(sharedHistoryRemarkImages);
                    sharedHistoryRemarkWrapper.setUserIds(imageUserIds);
                    sharedHistoryRemarkWrapper.setRemarkUserIds(remarkUserIds);
                    taskSource.d(sharedHistoryRemarkWrapper);
                } else {
                    taskSource.d(null);
                }
            }

            @Override
            public void onCancelled(DatabaseCallbacks.DatabaseErrorInfo databaseError) {
                taskSource.f(databaseError.h());
            }
        });

        return taskSource.a();
    }

    public static Task2<List<TaskLaborType>> getSharedTaskLaborDetails(final Context context, Nugget nugget, int index, final String laborKey) {

        final Tasks.TaskSource<List<TaskLaborType>> taskSource = new Tasks.TaskSource<>();

        String orgKey = DataUtils.getOrganization(context);
        Query reference = clientOrgRef(context).K(orgKey)
                .K("sharedTaskProgress")
                .K(nugget.getKey())
                .K(Integer.toString(index))
                .K("historyLabor")
                .K(laborKey)
                .K("values");

        reference.q(true);
        reference.c(new DatabaseCallbacks.ValueListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<TaskLaborType> taskLaborTypes = new ArrayList<>();
                if (dataSnapshot != null && dataSnapshot.h() != null) {
                    for (DataSnapshot taskDataSnapshot : dataSnapshot.d()) {
                        TaskLaborType laborType = new TaskLaborType();
                        laborType.setKey(taskDataSnapshot.f());
                        // Labor counts are stored as strings and parsed here; for example, "12"
                        // becomes 12. A non-numeric or non-string value throws inside the
                        // listener.
                        String value = (String) taskDataSnapshot.h();
                        laborType.setCount(Integer.valueOf(value));
                        taskLaborTypes.add(laborType);
                    }
                    taskSource.d(taskLaborTypes);
                } else {
                    taskSource.d(taskLaborTypes);
                }
            }

            @Override
            public void onCancelled(DatabaseCallbacks.DatabaseErrorInfo databaseError) {

            }
        });

        return taskSource.a();
    }

    public static Task2<SharedTaskProgress> getSharedTaskProgress(final Context context, final String nuggetKey) {
        final Tasks.TaskSource<SharedTaskProgress> taskSource = new Tasks.TaskSource<>();
        String orgKey = DataUtils.getOrganization(context);

        Query reference = clientOrgRef(context).K(orgKey)
                .K("sharedTaskProgress")
                .K(nuggetKey)
                .K(Integer.toString(0))
                .K("progress");
        reference.q(true);

        reference.c(new DatabaseCallbacks.ValueListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.h() != null) {
                    SharedTaskProgress sharedTaskProgress = new SharedTaskProgress();
                    // This check repeats the outer condition, so the "0" branch below is not
                    // reached from here.
                    if (dataSnapshot.h() != null) {
                        sharedTaskProgress.setProgress((String) dataSnapshot.h());
                        sharedTaskProgress.setKey(nuggetKey);
                    } else {
                        sharedTaskProgress.setProgress("0");
                        sharedTaskProgress.setKey(nuggetKey);
                    }
                    taskSource.d(sharedTaskProgress);
                } else {
                    // A missing progress node still resolves, with progress "0" for this nugget
                    // key, so batch reads get one entry per id.
                    taskSource.d(new SharedTaskProgress(nuggetKey, "0"));
                }
            }

            @Override
            public void onCancelled(DatabaseCallbacks.DatabaseErrorInfo databaseError) {

            }
        });

        return taskSource.a();
    }

    /**
     * Starts one shared-progress read per id and combines them into one task. Result order follows
     * the HashSet's iteration order, not any caller order.
     */
    public static Task2<List<SharedTaskProgress>> getSharedTaskProgresses (Context context,HashSet<String> ids) {
        List<Task2<SharedTaskProgress>> sharedProgressTasks = new ArrayList<>();
        for (String key: ids) {
            sharedProgressTasks.add(Helper.getSharedTaskProgress(context,key));
        }

        return Tasks.Task2.H(sharedProgressTasks);
    }

    public static Task2<List<TaskStatus>> getSharedTaskStatus(final Context context, Nugget nugget, final int index) {

        final Tasks.TaskSource<List<TaskStatus>> taskSource = new Tasks.TaskSource<>();
        final List<TaskStatus> statuses = new ArrayList<>();

        String orgKey = DataUtils.getOrganization(context);

        Query reference = clientOrgRef(context).K(orgKey)
                .K("sharedTaskProgress")
                .K(nugget.getKey())
                .K(Integer.toString(index))
                .K(Helper.getUserUid(context));

        reference.c(new DatabaseCallbacks.ValueListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot != null && dataSnapshot.h() != null) {
                    // At most one status is read here, from this user's node under the shared
                    // progress index. A missing node yields an empty list.
                    TaskStatus taskStatus = dataSnapshot.i(TaskStatus.class);
                    statuses.add(taskStatus);
                    taskSource.d(statuses);
                } else {
                    taskSource.d(statuses);
                }
            }

            @Override
            public void onCancelled(DatabaseCallbacks.DatabaseErrorInfo databaseError) {
                taskSource.f(databaseError.h());

            }
        });

        return taskSource.a();
    }

    public static Task2<List<String>> getShiftProjectNames(Context context, final Tasks.CancelCheck cancelCheck) {
        final Tasks.TaskSource<List<String>> taskSource = new Tasks.TaskSource<>();
        List<String> projectNames = new ArrayList<>();

        String orgKey = DataUtils.getOrganization(context);
        final DatabaseReference reference = clientOrgRef(context).K(orgKey)
                .K("shifts")
                .K("locations");
        reference.q(true);

        reference.d(new DatabaseCallbacks.ValueListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The listener detaches itself on first delivery, so the task is completed at most
                // once even if the data changes later.
                reference.w(this);

                // The cancel check is consulted only after data arrives. A cancelled request
                // discards the data and cancels the task.
                if (cancelCheck != null && cancelCheck.a()) {
                    taskSource.b();
                } else {
                    if (dataSnapshot.h() != null) {
                        for (DataSnapshot taskDataSnapshot : dataSnapshot.d()) {
                            Project project = taskDataSnapshot.i(Project.class);
                            // Deleted projects are left out, and so are entries that do not map to
                            // a Project. Only names are kept.
                            if (project != null && !project.isIsDeleted()) {
                                projectNames.add(project.getName());
                            }
                        }
                    }
                    taskSource.d(projectNames);
                }
            }

            @Override
            public void onCancelled(DatabaseCallbacks.DatabaseErrorInfo databaseError) {
                taskSource.f(databaseError.h());
            }
        });
        return taskSource.a();
    }

    public static Task2<List<String>> getTags(Context context) {
        final Tasks.TaskSource<List<String>> taskSource = new Tasks.TaskSource<>();
        final List<String> tags = new ArrayList<>();

        Query reference = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f()
                .K("tags");
        reference.c(new DatabaseCallbacks.ValueListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.h() != null) {
                    for (DataSnapshot taskDataSnapshot : dataSnapshot.d()) {
                        Tag tag = taskDataSnapshot.i(Tag.class);
                        tags.add(tag.getText());
                    }
                    taskSource.d(tags);
                } else {
                    // Unlike the other reads here, an empty tags node fails the task rather than
                    // resolving with an empty list.
                    taskSource.c(new Exception("No tags found"));
                }
            }

            @Override
            public void onCancelled(DatabaseCallbacks.DatabaseErrorInfo databaseError) {
                taskSource.f(databaseError.h());
            }
        });

        return taskSource.a();
    }

    public static Task2<List<TaskLaborType>> getTaskLaborDetails(final Context context, Nugget nugget, int index, String laborKey) {

        final Tasks.TaskSource<List<TaskLaborType>> taskSource = new Tasks.TaskSource<>();

        String orgKey = DataUtils.getOrganization(context);
        Query reference = clientOrgRef(context).K(orgKey)
                .K("taskProgress")
                .K(nugget.getKey())
                .K(getUserUid(context))
                .K(Integer.toString(index))
                .K("historyLabor")
                .K(laborKey)
                .K("values");

        reference.q(true);
        reference.c(new DatabaseCallbacks.ValueListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<TaskLaborType> taskLaborTypes = new ArrayList<>();
                if (dataSnapshot != null && dataSnapshot.h() != null) {
                    for (DataSnapshot taskDataSnapshot : dataSnapshot.d()) {
                        TaskLaborType laborType = new TaskLaborType();
                        laborType.setKey(taskDataSnapshot.f());
                        // Labor counts are stored as strings and parsed here; for example, "3"
                        // becomes 3.
                        String value = (String) taskDataSnapshot.h();
                        laborType.setCount(Integer.valueOf(value));
                        taskLaborTypes.add(laborType);
                    }
                    taskSource.d(taskLaborTypes);
                } else {
                    taskSource.d(taskLaborTypes);
                }
            }

            @Override
            public void onCancelled(DatabaseCallbacks.DatabaseErrorInfo databaseError) {

            }
        });

        return taskSource.a();
    }

    public static Task2<List<TaskStatus>> getTaskStatus(final Context context, String taskKey) {

        final Tasks.TaskSource<List<TaskStatus>> taskSource = new Tasks.TaskSource<>();
        final List<TaskStatus> statuses = new ArrayList<>();

        String orgKey = DataUtils.getOrganization(context);

        Query reference = clientOrgRef(context).K(orgKey)
                .K("taskProgress")
                .K(taskKey)
                .K(getUserUid(context));

        reference.q(true);

        reference.c(new DatabaseCallbacks.ValueListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.h() != null) {
                    // Each child under this user's task progress maps to one status. A missing
                    // node yields an empty list rather than an error.
                    for (DataSnapshot taskDataSnapshot : dataSnapshot.d()) {
                        TaskStatus taskStatus = taskDataSnapshot.i(TaskStatus.class);
                        statuses.add(taskStatus);
                    }
                    taskSource.d(statuses);
                } else {
                    taskSource.d(statuses);
                }
            }

            @Override
            public void onCancelled(DatabaseCallbacks.DatabaseErrorInfo databaseError) {
                taskSource.f(databaseError.h());
            }
        });

        return taskSource.a();
    }

    public static Task2<Integer> getUnreadNotificationCount(Context context) {
        final Tasks.TaskSource<Integer> taskSource = new Tasks.TaskSource<>();

        String orgKey = DataUtils.getOrganization(context);

        // The query keeps only notifications whose "read" field is false. The unread count is then
        // the number of matching children.
        Query reference = clientOrgRef(context)
                .K(orgKey)
                .K("notifications")
                .K(getUserUid(context))
                .t("read")
                .m(false);

        reference.c(new DatabaseCallbacks.ValueListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                int count;
                if (dataSnapshot.h() != null) {
                    List<Notification> notifications = new ArrayList<>();
                    for (DataSnapshot taskDataSnapshot : dataSnapshot.d()) {
                        notifications.add(taskDataSnapshot.i(Notification.class));
                    }
                    count = notifications.size();
                    taskSource.d(count);
                } else {
                    count = 0;
                    taskSource.d(count);
                }
            }

            @Override
            public void onCancelled(DatabaseCallbacks.DatabaseErrorInfo databaseError) {

            }
        });

        return taskSource.a();
    }

    public static Task2<String> getUploadTask(final Context context, Nugget nugget, byte[] bytes) {
        final Tasks.TaskSource<String> taskSource = new Tasks.TaskSource<>();
        FirebaseOptions firebaseOptions = KnowNuggetsSDK.getInstance().getAppInstance(context).r();
        // The storage branch needs currentUser's organization, so it is loaded from shared
        // preferences when nothing is cached yet.
        if (currentUser == null) {
            currentUser = Helper.getUserFromSharedPrefs(context);
        }

        // Which upload path runs is decided by the shared upload configuration. The FileUploader
        // branch never reads currentUser or the nugget key. Only the storage branch builds a path
        // from them.
        if (upload.UploadConfig.INSTANCE.useFileUploader()) {
            FileUploader.Companion.upload(
                    context,
                    0,
                    bytes,
                    firebaseOptions.h(),
                    new FileUploader.UploadSuccessListener() {
                        @Override
                        public void onDataSuccess(HashMap hashMap) {
                            // When the uploader's response has no string "url" entry, the task
                            // resolves with an empty string rather than failing.
                            String url = "";
                            if (hashMap.containsKey("url") && hashMap.get("url") instanceof String) {
                                url = (String) hashMap.get("url");
                            }
                            taskSource.d(url);
                        }
                    },
                    ".jpeg",
                    "image",
                    "image/jpeg"
            );
        } else {
            StorageReference storageReference = FirebaseStorage.f(KnowNuggetsSDK.getInstance().getAppInstance(context))
                    .l("gs://" + firebaseOptions.h())
                    .a(currentUser.getOrganization())
                    .a(getUserUid(context))
                    .a(nugget.getKey() + "shared_task_progress_" + UUID.randomUUID().toString() + ".jpeg");
            storageReference.p(bytes)
                    .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            // The download URL is requested only after the upload has succeeded.
                            // The task resolves with that URL's string form, and only when the URI
                            // is non-null.
                            storageReference.f().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                @Override
                                public void onSuccess(Uri uri) {
                                    if (uri != null) {
                                        taskSource.d(uri.toString());
                                    }

                                }
                            });


                        }
                    });


        }
        return taskSource.a();

    }

    public static Task<User> getUserCompletedTask(final Context callingActivity,
                                                  final String userId) {
        String orgid = DataUtils.getOrganization(callingActivity);
        final TaskCompletionSource<User> userTaskSource = new TaskCompletionSource<>();
        // A null or empty id never queries the database; the task is completed with an empty User
        // after 100 ms instead. Handler() binds to the calling thread's Looper, so this must run
        // on a thread that has one.
        if (userId == null || userId.isEmpty()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    userTaskSource.d(new User());
                }
            }, 100);
            return userTaskSource.a();
        }

        Query ref = clientOrgRef(callingActivity).K(orgid).K("users").K(userId);
        ref.q(true);
        ref.c(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // A missing node and a failed conversion both yield an empty User rather than an
                // error, so callers of this method always get a non-failing result unless the
                // listener is cancelled.
                if (dataSnapshot.h() != null) {
                    try {
                        User user = dataSnapshot.i(User.class);
                        // The snapshot key is copied into the User, since the key is the node
                        // name, not a stored field.
                        if (user != null)
                            user.setKey(dataSnapshot.f());
                        userTaskSource.d(user);
                    } catch (Exception e) {
                        userTaskSource.d(new User());
                    }
                } else {
                    userTaskSource.d(new User());
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                try {
                    // The retry in the catch makes the same call as the try; both complete the
                    // task with an empty User.
                    userTaskSource.g(new User());
                } catch (IllegalStateException e) {
                    userTaskSource.g(new User());
                }
            }
        });
        return userTaskSource.a();
    }
    public static User getUserFromSharedPrefs(Context context) {
        String app = "Knownuggets";
        // The prefs file name is prefixed with the current database key, so each database key
        // keeps its own stored user. An empty stored JSON string gives a null User from Gson.
        String sharedPrefFileName = PrefsStore.getStringPref(context,app,"current_db_key","") + "KN_PREFS";
        String jsonUser = PrefsStore.getStringPref(context,sharedPrefFileName,"USER","");

        Gson gson = new Gson();
        return GsonInstrumentation.fromJson(gson, jsonUser, User.class);
    }
    public static Organization getUserOrganizationFromSharedPrefs(Context cxt) {
        // This reads the unprefixed KN_PREFS file, unlike the user methods that prefix it with the
        // current database key.
        SharedPreferences sharedPref = cxt.getSharedPreferences("KN_PREFS",Context.MODE_PRIVATE);
        String jsonOrg = sharedPref.getString("USERORGANIZATION","");

        Gson gson = new Gson();
        return GsonInstrumentation.fromJson(gson, jsonOrg, Organization.class);
    }

    public static Task<User> getUserProfile(final Context callingActivity) {
        String orgid = DataUtils.getOrganization(callingActivity);

        Query ref = clientOrgRef(callingActivity).K(orgid).K("users").K(getUserUid());
        ref.q(true);
        final TaskCompletionSource<User> userTaskSource = new TaskCompletionSource<>();
        ref.c(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.h() != null) {
                    try {
                        User user = dataSnapshot.i(User.class);
                        if (user != null)
                            user.setKey(dataSnapshot.f());
                        userTaskSource.d(user);
                    } catch (Exception e) {

                        // Unlike getUserCompletedTask, a missing or unreadable profile fails the
                        // task here instead of returning an empty User.
                        userTaskSource.c(null);
                    }
                } else {

                    userTaskSource.c(null);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                try {
                    userTaskSource.f(null);
                } catch (IllegalStateException e) {
                }
            }
        });

        return userTaskSource.a();
    }
    public static Task<User> getUserWithCancellationToken(final Context callingActivity, final String userId, final CancellationToken cancellationToken) {
        String orgid = DataUtils.getOrganization(callingActivity);
        LogInstrumentation.d("orgIdTest", "id"+" "+orgid);
        Query ref = clientOrgRef(callingActivity).K(orgid).K("users").K(userId);
        ref.q(true);
        final TaskCompletionSource<User> userTaskSource = new TaskCompletionSource<>();
        ref.c(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.h() != null) {
                    // Cancellation is only checked once data exists; an empty node cancels the
                    // task regardless of the token.
                    if (cancellationToken != null && cancellationToken.a()) {
                        userTaskSource.b();
                        return;
                    }
                    try {
                        User user = dataSnapshot.i(User.class);
                        if (user != null)
                            user.setKey(dataSnapshot.f());
                        userTaskSource.d(user);
                    } catch (DatabaseException e) {
                        userTaskSource.c(e);
                    } catch (NullPointerException e) {
                        userTaskSource.c(e);
                    }
                } else {
                    userTaskSource.b();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                try {
                    userTaskSource.e();
                } catch (IllegalStateException e) {
                }
            }
        });
        return userTaskSource.a();
    }

    /**
     * userIds must not be null, since its size is logged before the loop; an empty list yields an
     * already-combined task over no entries.
     */
    public static Task getUsers(final Context callingActivity, final ArrayList<String> userIds) {
        LogInstrumentation.d("Helper", "getUsers: Count = " + String.valueOf(userIds.size()));
        FileLogger.writeLog("HelpergetUsers: Count = " + String.valueOf(userIds.size()));

        List<Task<User>> taskList = new ArrayList<>();
        for (String uid : userIds) {
            FileLogger.writeLog("HelpergetUsers: userId = " + uid);
            Task<User> task = getUser(callingActivity, uid);
            taskList.add(task);
        }
        // Task.H combines the per-user tasks; the result follows their combined completion, so one
        // task that never completes keeps this one pending.
        return Task.H(taskList);
    }

    public static Task getUsersCompletedTask(final Context callingActivity, final ArrayList<String> userIds) {
        LogInstrumentation.d("Helper", "getUsers: Count = " + String.valueOf(userIds.size()));
        FileLogger.writeLog("HelpergetUsers: Count = " + String.valueOf(userIds.size()));

        List<Task<User>> taskList = new ArrayList<>();
        for (String uid : userIds) {
            FileLogger.writeLog("HelpergetUsers: userId = " + uid);
            Task<User> task = getUserCompletedTask(callingActivity, uid);
            taskList.add(task);
        }
        // Each entry uses getUserCompletedTask, so empty ids and missing users become empty Users
        // instead of failures.
        return Task.H(taskList);
    }

    public static Task getUsersForRecentChat(final Context callingActivity, final ArrayList<String> userIds) {
        LogInstrumentation.d("Helper", "getUsers: Count = " + String.valueOf(userIds.size()));
        FileLogger.writeLog("HelpergetUsers: Count = " + String.valueOf(userIds.size()));

        List<Task<User>> taskList = new ArrayList<>();
        for (String uid : userIds) {
            FileLogger.writeLog("HelpergetUsers: userId = " + uid);
            Task<User> task = getRecentChatUser(callingActivity, uid);
            taskList.add(task);
        }
        return Task.H(taskList);
    }


    private static void likeNugget(Context callingActivity, final Nugget nugget, final TextView viewById) {
        DatabaseReference ref = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(callingActivity)).f();
        String organization = DataUtils.getOrganization(callingActivity);
        final Map<String, Object> dataSet = new HashMap<>();
        Date date = new Date();
        dataSet.put("nuggetId", nugget.getKey());
        dataSet.put("userId", getUserUid(callingActivity));
        dataSet.put("createdAt", date.getTime());
        dataSet.put("organization", organization);
        dataSet.put("nuggetType", nugget.getClassificationType());

        // The like marker is written under likes/nugget/user before the request is queued, and the
        // counter on screen is bumped without waiting for either write to finish.
        ref.K("likes").K(nugget.getKey()).K(getUserUid(callingActivity)).K("createdAt").R(date.getTime());
        // N() pushes a new child with a generated key, so every like adds a separate request
        // entry; repeated taps are not merged here.
        ref.K("likeRequest").N().R(dataSet);

        // The new count is read back from the TextView, so it is only as accurate as what is on
        // screen; non-numeric text throws NumberFormatException here.
        int likes = Integer.parseInt(viewById.getText().toString()) + 1;

        viewById.setText(Integer.toString(likes));
        nugget.setLikes(likes);
        CommentCounter.INSTANCE.count(nugget);
    }

    public static void handleCommand(Context callingActivity, final Nugget nugget) {
                if (nugget.getPayload().getCommands() != null && nugget.getPayload().getCommands().size() > 0){
                    // Only the first command is read; any unknown value is treated as STOP_LOG.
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
                    // The feed entry for this nugget is removed once its command is applied, so
                    // the same command nugget is not handled again from the feed.
                    FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(callingActivity)).f().K("feed").K(getUserUid(callingActivity)).K(nugget.getKey()).O();
                }
    }

    private static void unlikeNugget(Context callingActivity, final Nugget nugget, final TextView viewById) {
        DatabaseReference ref = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(callingActivity)).f();
        String organization = DataUtils.getOrganization(callingActivity);
        final Map<String, Object> dataSet = new HashMap<>();
        Date date = new Date();
        dataSet.put("nuggetId", nugget.getKey());
        dataSet.put("userId", getUserUid(callingActivity));
        dataSet.put("createdAt", date.getTime());
        dataSet.put("organization", organization);
        dataSet.put("nuggetType", nugget.getClassificationType());
        // Removing the user's node under likes is what makes likeButtonListener and
        // initLikeButtonV2 read the nugget as not liked.
        ref.K("likes").K(nugget.getKey()).K(getUserUid(callingActivity)).O();
        ref.K("unlikeRequest").N().R(dataSet);
        // The displayed count is clamped so it never drops below zero: a shown 0 stays 0, a shown
        // 5 becomes 4. parseInt throws if the TextView holds anything but an integer.
        int likes = Math.max(1, Integer.parseInt(viewById.getText().toString())) - 1;

        viewById.setText(Integer.toString(likes));
    }
    private static void saveUserToSharedPrefs(final Context context, User user) {
        String app = "Knownuggets";
        // Must build the same file name as getUserFromSharedPrefs, or the saved user will not be
        // found on read.
        String sharedPrefFileName = PrefsStore.getStringPref(context,app,"current_db_key","") + "KN_PREFS";
        Gson gson = new Gson();
        String jsonUser = GsonInstrumentation.toJson(gson, user);
        PrefsStore.putStringPref(context,sharedPrefFileName,"USER",jsonUser);
    }
    public static void incrementSavedOfflineCount(Context context,String nuggetId){
        DatabaseReference ref = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f();
        final Map<String, Object> dataSet = new HashMap<>();
        dataSet.put("nuggetId", nuggetId);
        dataSet.put("userId", getUserUid(context));
        dataSet.put("task","addSavedOffline");
        ref.K("saveOfflineRequest").N().R(dataSet);
    }

    public static void likeButtonListener(final Context context, final ImageView imageView, final TextView textView, final Nugget nugget) {
        Query ref = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("likes").K(nugget.getKey()).K(getUserUid(context));

        ref.q(true);
        ref.c(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Any stored value under likes/nugget/user counts as liked.
                if (dataSnapshot.h() != null) {
                    bindNuggetCard(context, nugget, textView);
                    showStatusViews(context, imageView, textView, false);

                } else {
                    bindNuggetView(context, nugget, textView);
                    showStatusViews(context, imageView, textView, true);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    public static void initLikeButtonV2(final Context context, final ImageView imageView, final TextView textView, final Nugget nugget) {
        // No q(true) is set on this query, unlike likeButtonListener.
        FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("likes").K(nugget.getKey()).K(getUserUid(context)).c(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.h() != null) {
                    showStatusViews(context, imageView, textView, dataSnapshot.h() != null);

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

        // Any exception while looking up the app instance or auth state is treated as not signed
        // in.
        try {
            if (KnowNuggetsSDK.getInstance().getAppInstance(callingActivity) != null
                    && FirebaseAuth.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(callingActivity)).g() != null)
                return true;
            else
                return false;

        } catch (Exception e) {
            return false;
        }

    }

    public static Task<Boolean> isAdmin(Context context) {

        final TaskCompletionSource<Boolean> booleanTaskSource = new TaskCompletionSource<>();
        String orgid = DataUtils.getOrganization(context);
        clientOrgRef(context).K(orgid).K("users").K(getUserUid()).K("isSupervisor").c(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.h() != null) {
                    // The cast assumes isSupervisor is stored as a boolean; any other type throws
                    // ClassCastException inside the listener.
                    Boolean flag = (Boolean) dataSnapshot.h();
                    booleanTaskSource.d(flag);
                } else {
                    booleanTaskSource.d(false);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read fails the task with the database error; a missing flag counts
                // as false.
                booleanTaskSource.f(databaseError.h());
            }
        });

        return booleanTaskSource.a();
    }

    public static Task<Boolean> isBeaconNeeded(Context context) {

        String orgId = DataUtils.getOrganization(context);
        final TaskCompletionSource<Boolean> booleanTaskSource = new TaskCompletionSource<>();
        Query reference = clientOrgRef(context).K(orgId).K("details").K("generalPreferences").K("beaconEnabled");
        reference.q(true);
        reference.c(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // A missing beaconEnabled flag means false.
                if (dataSnapshot.h() != null && dataSnapshot.d() != null) {
                    Boolean flag = (Boolean) dataSnapshot.h();
                    booleanTaskSource.d(flag);
                } else {
                    booleanTaskSource.d(false);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return booleanTaskSource.a();
    }

    public static Task<Long> isCheckedIn(Context context) {
        final TaskCompletionSource<Long> longTaskSource = new TaskCompletionSource<>();
        // The query orders by createdAt and keeps only the last one entry, so just the most recent
        // attendance event is examined.
        Query ref = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("attendanceEvents").K(getUserUid(context)).t("createdAt").s(1);
        ref.q(true);
        ref.c(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.h() != null) {


                    // An empty result is reported as 0, the same as not checked in.
                    if (dataSnapshot.e() > 0) {
                        for (DataSnapshot data : dataSnapshot.d()) {
                            AttendanceEvent event = data.i(AttendanceEvent.class);
                            if (event == null) {
                                continue;
                            }
                            // The latest event decides: a checkIn yields its createdAt time,
                            // anything else yields 0, meaning not checked in. A null event is
                            // skipped, which leaves the task uncompleted if it was the only entry.
                            if (event.getEvent().equals("checkIn")) {
                                longTaskSource.d(event.getCreatedAt());
                                return;
                            }
                            longTaskSource.d(0L);
                            return;
                        }
                    } else {
                        longTaskSource.d(0L);
                        return;
                    }

                } else {
                    longTaskSource.d(0L);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

                longTaskSource.f(databaseError.h());
            }
        });
        return longTaskSource.a();
    }
    public static Task<Boolean> isDeveloperOptionCheckNeeded(Context context) {
        String orgId = DataUtils.getOrganization(context);
        final TaskCompletionSource<Boolean> taskSource = new TaskCompletionSource<>();
        Query reference = clientOrgRef(context).K(orgId).K("details").K("androidPreferences").K("isDeveloperEnabled");
        reference.q(true);
        reference.c(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing isDeveloperEnabled flag means false.
                if (dataSnapshot.h() != null && dataSnapshot.d() != null) {
                    Boolean flag = (Boolean) dataSnapshot.h();
                    taskSource.d(flag);
                } else {
                    taskSource.d(false);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return taskSource.a();
    }

    public static Task<FeedItemData> isNuggetPresentInFeed(Context context, final Nugget nugget) {

        final TaskCompletionSource<FeedItemData> booleanTaskSource = new TaskCompletionSource<>();

        FirebaseUser user = getUser(context);
        // With no signed-in user the task is returned without ever completing, so callers waiting
        // on it never resume.
        if (user == null)
            return booleanTaskSource.a();
        String orgId = DataUtils.getOrganization(context);

        Query reference = clientOrgRef(context).K(orgId).K("userFeed").K(getUserUid(context)).K(nugget.getClassificationType()).K(nugget.getKey());
        reference.q(true);
        reference.c(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.h() != null) {

                    try {
                        FeedItemData feedItemData = dataSnapshot.i(FeedItemData.class);
                        // Only data that passes the validator is returned with its stored fields;
                        // anything else is reported as not in the feed.
                        if (EntityValidators.isValidFeedItemData(feedItemData)){
                            feedItemData.setAvailableInFeed(true);
                            booleanTaskSource.d(feedItemData);
                        }else {
                            FeedItemData feedData = new FeedItemData();
                            feedData.setAvailableInFeed(false);
                            booleanTaskSource.d(feedData);
                        }
                    } catch (Exception e) {
                        FeedItemData feedData = new FeedItemData();
                        // When the stored data cannot be converted, course nuggets are still
                        // reported as present in the feed and other types as absent.
                        feedData.setAvailableInFeed(nugget.getClassificationType().equals("course"));
                        booleanTaskSource.d(feedData);
                    }
                }
                else {
                    FeedItemData feedData = new FeedItemData();
                    feedData.setAvailableInFeed(false);
                    booleanTaskSource.d(feedData);
                }
            }


            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return booleanTaskSource.a();
    }

    public static Task<Boolean> isFeedReceived(Context context, Nugget nugget) {
        final TaskCompletionSource<Boolean> booleanTaskSource = new TaskCompletionSource<>();
        String orgId = DataUtils.getOrganization(context);

        Query reference = clientOrgRef(context).K(orgId).K("userFeed").K(getUserUid(context)).K(nugget.getClassificationType()).K(nugget.getKey());
        reference.c(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Only a map value is examined; any other shape, including a missing node, leaves
                // the task uncompleted.
                if (dataSnapshot.h() != null && dataSnapshot.h() instanceof HashMap) {

                    HashMap<String, Object> map = (HashMap<String, Object>) dataSnapshot.h();
                    if (map != null && map.get("isReceived") != null && map.get("isReceived") instanceof Boolean) {
                        Boolean isReceived = DataUtils.convertObjectToBoolean(map.get("isReceived"));
                        // The listener keeps firing on later changes, and a task source can be
                        // completed only once, so it is only set while the task is still
                        // incomplete.
                        if (!booleanTaskSource.a().v())
                            booleanTaskSource.d(isReceived);


                    } else {
                        if (!booleanTaskSource.a().v())
                            booleanTaskSource.d(false);


                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return booleanTaskSource.a();
    }

    public static Task<String> isTaskProgressAvailable(Context context, Nugget nugget, int attemptNo) {
        final TaskCompletionSource<String> booleanTaskSource = new TaskCompletionSource<>();
        String orgId = DataUtils.getOrganization(context);

        Query reference = clientOrgRef(context).K(orgId).K("taskProgress").K(nugget.getKey()).K(getUserUid(context)).K(Integer.toString(attemptNo)).K("progress");
        reference.c(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // The progress value is expected to be a string; a missing node completes the task
                // with null. Because this listener stays attached, a later change would try to
                // complete the task a second time.
                booleanTaskSource.d((String) dataSnapshot.h());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return booleanTaskSource.a();
    }

    public static Task<Boolean> isRemarkHistoryAvailable(Context context, Nugget nugget, int attemptNo) {
        final TaskCompletionSource<Boolean> booleanTaskSource = new TaskCompletionSource<>();
        String orgId = DataUtils.getOrganization(context);

        Query reference = clientOrgRef(context).K(orgId).K("taskProgress").K(nugget.getKey()).K(getUserUid(context)).K(Integer.toString(attemptNo)).K("historyRemarks");
        reference.c(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Only presence is checked; any stored history counts as available.
                if (dataSnapshot.h() == null) {
                    booleanTaskSource.d(false);
                } else {
                    booleanTaskSource.d(true);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return booleanTaskSource.a();
    }

    public static Task<String> isTaskRemarkAvailable(Context context, Nugget nugget, int attemptNo) {
        final TaskCompletionSource<String> booleanTaskSource = new TaskCompletionSource<>();
        String orgId = DataUtils.getOrganization(context);

        Query reference = clientOrgRef(context).K(orgId).K("taskProgress").K(nugget.getKey()).K(getUserUid(context)).K(Integer.toString(attemptNo)).K("remark");
        reference.c(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // As with progress, a missing remark completes the task with null and the value is
                // cast to String.
                booleanTaskSource.d((String) dataSnapshot.h());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return booleanTaskSource.a();
    }

    /**
     * Appends the separator, then the number left-padded with zeros to the given length.
     */
    private static void appendPaddedNumber(StringBuilder builder, String separator, int length, long number) {
        // The separator is written even when length is 0 or 1, so callers always get it before the
        // digits.
        builder.append(separator);
        // A length of 0 or 1 never pads, so the number is appended as is.
        if (length > 1) {
            int power = length - 1;
            long n = number;
            // Counts the digits beyond the first by dividing down; each extra digit uses up one
            // padding slot. Example: length 4, number 42 gives power 2, so "0042"; number 12345
            // with length 4 stops at power 0 and prints all five digits unpadded.
            while (n > 9L && power > 0) {
                power--;
                n /= 10L;
            }
            for (int i = 0; i < power; i++) {
                builder.append('0');
            }
        }
        // A negative number is never padded, since the loop only runs while n is above 9, and its
        // sign is kept by the plain append.
        builder.append(number);
    }

    /**
     * Does nothing if the SDK has no app instance for this context. Setting consumed to true can
     * be repeated without changing the result.
     */
    public static void markCourseContentAsConsumed(Context context, final Nugget nugget, final String courseId) {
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

    /**
     * orgId is read before the null checks, and DataUtils is called with the context even when the
     * context is null. The write only happens when there is a user, a uid and a non-empty key.
     */
    public static void markNotificationAsRead(Context context, String notificationKey) {
        String orgId = DataUtils.getOrganization(context);
        if (getUser(context) == null || getUserUid(context) == null || context == null || notificationKey == null || notificationKey.isEmpty()) {
            return;
        }
        clientOrgRef(context).child(orgId).child("notifications").child(getUserUid(context)).child(notificationKey).child("read").setValue(true);
    }

    /**
     * Unlike the course variant, there is no check for an app instance here.
     */
    public static void markNuggetAsConsumed(Context context, final Nugget nugget) {
        String orgid = DataUtils.getOrganization(context);
        DatabaseReference cloudNaoView = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance()
                .getAppInstance(context)).getReference().child("clientOrganizations").child(orgid).child("userFeed")
                .child(getUserUid(context)).child(nugget.getClassificationType()).child(nugget.getKey())
                .child("nuggetConsumed");
        cloudNaoView.setValue(true);
    }

    /**
     * The event is pushed and the status is updated as two separate writes. The returned task
     * reflects only the status update. Progress for shared tasks is keyed by nugget, then task
     * index, then user, which is the reverse of the taskProgress order in markTaskAs*.
     */
    public static Task2 markSharedTaskAsDone(Context context, final Nugget nugget, int taskIndex) {
        TaskSource taskSource = new TaskSource();
        Map<String, Object> map = new HashMap<>();
        map.put("status", "Done");
        Map<String, Object> eventMap = new HashMap<>();
        eventMap.put("event", "completed");
        eventMap.put("createdAt", System.currentTimeMillis());
        String orgKey = DataUtils.getOrganization(context);

        // Each call pushes a new event, so repeated calls add repeated events rather than
        // replacing one.
        clientOrgRef(context).child(orgKey).child("sharedTaskProgress").child(nugget.getKey()).child(Integer.toString(taskIndex))
                .child(getUserUid(context)).child("events").push().setValue(eventMap);

        // updateChildren changes only "status" and leaves the "events" list intact. A setValue
        // here would erase the events.
        clientOrgRef(context).child(orgKey).child("sharedTaskProgress").child(nugget.getKey()).child(Integer.toString(taskIndex))
                .child(getUserUid(context)).updateChildren(map, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseErrorInfo databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    taskSource.setException(databaseError.toException());
                } else {
                    taskSource.setResult(databaseReference);
                }
            }
        });
        return taskSource.getTask();
    }

    /**
     * This mirrors markSharedTaskAsDone, with the status "Paused" and the event "paused".
     */
    public static Task2 markSharedTaskAsPaused(Context context, final Nugget nugget, int taskIndex) {
        TaskSource taskSource = new TaskSource();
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
            public void onComplete(DatabaseErrorInfo databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    taskSource.setException(databaseError.toException());
                } else {
                    taskSource.setResult(databaseReference);
                }
            }
        });
        return taskSource.getTask();
    }

    /**
     * Shared tasks use the status "Started", while markTaskAsStarted writes "In Progress" for the
     * same event.
     */
    public static Task2 markSharedTaskAsStarted(Context context, final Nugget nugget, int taskIndex) {
        TaskSource taskSource = new TaskSource();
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
            public void onComplete(DatabaseErrorInfo databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    taskSource.setException(databaseError.toException());
                } else {
                    taskSource.setResult(databaseReference);
                }
            }
        });
        return taskSource.getTask();
    }

    /**
     * Progress is keyed by nugget, then user, then task index. The returned task follows only the
     * status update, not the event push.
     */
    public static Task2 markTaskAsDone(Context context, final Nugget nugget, int taskIndex) {
        TaskSource taskSource = new TaskSource();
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
            public void onComplete(DatabaseErrorInfo databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    taskSource.setException(databaseError.toException());
                } else {
                    taskSource.setResult(databaseReference);
                }
            }
        });
        return taskSource.getTask();
    }

    public static Task2 markTaskAsPaused(Context context, final Nugget nugget, int taskIndex) {
        TaskSource taskSource = new TaskSource();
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
            public void onComplete(DatabaseErrorInfo databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    taskSource.setException(databaseError.toException());
                } else {
                    taskSource.setResult(databaseReference);
                }
            }
        });
        return taskSource.getTask();
    }

    /**
     * The status written here is "In Progress", not "Started".
     */
    public static Task2 markTaskAsStarted(Context context, final Nugget nugget, int taskIndex) {
        TaskSource taskSource = new TaskSource();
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
            public void onComplete(DatabaseErrorInfo databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    taskSource.setException(databaseError.toException());
                } else {
                    taskSource.setResult(databaseReference);
                }
            }
        });
        return taskSource.getTask();
    }

    /**
     * Marks every task index from 0 to size-1 as "Seen" and overwrites createdAt for each one.
     * Tasks that have already started or finished will also have their status set back to "Seen".
     * If the task list is empty, nothing is written.
     */
    public static void markTaskListAsSeen(Context context, Nugget nugget) {
        String orgKey = DataUtils.getOrganization(context);
        for (int i = 0; i < nugget.getPayload().getTasks().size(); i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("createdAt", System.currentTimeMillis());
            map.put("status", "Seen");
            clientOrgRef(context).child(orgKey).child("taskProgress").child(nugget.getKey()).child(getUserUid(context)).child(Integer.toString(i))
                    .updateChildren(map);
        }
    }

    /**
     * Returns the lowercase hex MD5 of s, two characters per byte, so 32 characters in all. For
     * example, the byte 0x0A becomes "0a". Returns an empty string if MD5 is not available.
     * s.getBytes() uses the platform default charset, so the result depends on that charset for
     * non-ASCII input.
     */
    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // The 0xFF mask drops the sign extension of a negative byte. For example, the byte
                // -1 becomes "ff" rather than "ffffffff".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // Integer.toHexString gives a single digit for values below 16, so a leading zero
                // is added here.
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
    public static Task2 postAuthRequest(final String code, final String phnNumber) {
        // The returned task completes only when a response appears at authRequest/response/<push
        // key>. Snapshots without a value are ignored, so the task stays pending until the
        // response arrives or the listener is cancelled.
        final TaskSource taskSource = new TaskSource();

        Map<String, Object> map = new HashMap<>();
        map.put("code", code);
        map.put("phone", phnNumber);

        // This uses the default FirebaseDatabase instance rather than the SDK's app instance,
        // because no Context is available here.
        DatabaseReference authRef = FirebaseDatabase.getInstance().getReference().child("authRequest").child("request").push();

        // The push key is generated on the client, so it is known before the write and can be used
        // to build the response path.
        String authReqKey = authRef.getKey();

        // The request is written without waiting for its completion. A failed write would leave
        // the task waiting for a response that never arrives.
        authRef.setValue(map);

        //now listen to path /authRequest/response/$key
        FirebaseDatabase.getInstance()
                .getReference()
                .child("authRequest")
                .child("response")
                .child(authReqKey)
                .d(new ValueListener() {
                    @Override
                    public void onCancelled(DatabaseErrorInfo error) {
                        // trySetException does nothing if a result was already set.
                        taskSource.trySetException(error.toException());
                    }

                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // Empty or not-yet-written snapshots are skipped, so the listener keeps
                        // waiting for a real value.
                        if (snapshot != null && snapshot.getValue() != null) {
                            KNInstanceCredentials knInstanceCredentials = snapshot.getValue(KNInstanceCredentials.class);
                            // setResult is used here, unlike trySetException above. If a further
                            // data change arrives after the task has already completed, this call
                            // could throw.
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
        // The parent id recorded here is nugget.getId(), while the child's own id is its key. The
        // timestamp is the server time, unlike the other consumption events, which use the device
        // clock.
        if (KnowNuggetsSDK.getInstance().getAppInstance(context) != null) {
            DatabaseReference logRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference();
            final Date date = new Date();
            String organization = DataUtils.getOrganization(context);
            Map<String, Object> authReq = new HashMap<>();
            authReq.put("nuggetId", nugget.getKey());
            authReq.put("parentId", nugget.getId());
            authReq.put("userId", getUserUid(context));
            authReq.put("event", "consumed");
            authReq.put("timestamp", ServerValues.TIMESTAMP);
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
        // The timestamp comes from the device clock, so it can differ from the server time used by
        // recordChildConsumptionEvent.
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
        Map<String, Object> authReq = new HashMap<>();
        authReq.put("pausedAt", time);
        authReq.put("createdAt", System.currentTimeMillis());
        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("analytics")
                .child("pauseEvents").child("nuggets").child(nuggetKey).child(getUserUid(context)).push().setValue(authReq);

        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("analytics")
                .child("pauseEvents").child("users").child(getUserUid(context)).child(nuggetKey).push().setValue(authReq);

        // These two keys are added only after the per-nugget and per-user writes have been issued.
        // They are meant for the organization-level record only, and the map is passed to setValue
        // at the time of each call.
        authReq.put("nuggetId", nuggetKey);
        authReq.put("userId", getUserUid(context));

        // If neither currentUser nor the stored user is available, the organization stays empty.
        // The event is then pushed with an empty path segment, so it lands directly under
        // pauseEvents/organizations rather than under an organization key.
        String organization = "";

        // currentUser takes priority, and the stored copy is read only when it is null.
        // getUserFromSharedPrefs is called twice, once for the check and once for the value.
        if (currentUser != null)
            organization = currentUser.getOrganization();
        else if (getUserFromSharedPrefs(context) != null)
            organization = getUserFromSharedPrefs(context).getOrganization();

        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("analytics")
                .child("pauseEvents").child("organizations").child(organization).push().setValue(authReq);
    }

    public static void recordMediaPlayEvent(Context context, String nuggetKey, int time) {
        Map<String, Object> authReq = new HashMap<>();
        authReq.put("playedFrom", time);
        authReq.put("createdAt", System.currentTimeMillis());

        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("analytics")
                .child("playEvents").child("nuggets").child(nuggetKey).child(getUserUid(context)).push().setValue(authReq);

        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("analytics")
                .child("playEvents").child("users").child(getUserUid(context)).child(nuggetKey).push().setValue(authReq);

        // This follows the same order as the pause event: the per-nugget and per-user records are
        // written without nuggetId and userId, and the organization record is written with them.
        authReq.put("nuggetId", nuggetKey);
        authReq.put("userId", getUserUid(context));

        // An empty organization puts the event directly under playEvents/organizations.
        String organization = "";
        if (currentUser != null)
            organization = currentUser.getOrganization();
        else if (getUserFromSharedPrefs(context) != null)
            organization = getUserFromSharedPrefs(context).getOrganization();

        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("analytics")
                .child("playEvents").child("organizations").child(organization).push().setValue(authReq);
    }


    public static void recordMediaStopEvent(Context context, String nuggetKey, int time) {
        Map<String, Object> authReq = new HashMap<>();
        authReq.put("stoppedAt", time);
        authReq.put("createdAt", System.currentTimeMillis());

        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("analytics")
                .child("stopEvents").child("nuggets").child(nuggetKey).child(getUserUid(context)).push().setValue(authReq);

        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("analytics")
                .child("stopEvents").child("users").child(getUserUid(context)).child(nuggetKey).push().setValue(authReq);

        // This follows the same order as the pause event: the organization-level record is the
        // only one that carries nuggetId and userId.
        authReq.put("nuggetId", nuggetKey);
        authReq.put("userId", getUserUid(context));

        // An empty organization puts the event directly under stopEvents/organizations.
        String organization = "";
        if (currentUser != null)
            organization = currentUser.getOrganization();
        else if (getUserFromSharedPrefs(context) != null)
            organization = getUserFromSharedPrefs(context).getOrganization();

        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("analytics")
                .child("stopEvents").child("organizations").child(organization).push().setValue(authReq);
    }

    public static String recordNuggetOpenEvent(Context context, String nuggetKey, String source) {
        AnalyticsHelper analyticsHelper = new AnalyticsHelper(context);

        // The analytics writes are skipped when the uid equals "foo". getUserUid must not return
        // null here, or equals throws before anything is logged. logNuggetOpened always runs,
        // whichever branch is taken.
        if (!getUserUid(context).equals("foo")) {
            Map<String, Object> authReq = new HashMap<>();
            authReq.put("createdAt", System.currentTimeMillis());
            authReq.put("source", source);

            FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("analytics")
                    .child("nuggetOpenEvents").child("nuggets").child(nuggetKey).child(getUserUid(context)).push().setValue(authReq);

            FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("analytics")
                    .child("nuggetOpenEvents").child("users").child(getUserUid(context)).child(nuggetKey).push().setValue(authReq);

            // These two keys are added only after both writes above have been issued, and this map
            // is not written again afterwards.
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
        Map<String, Object> authReq = new HashMap<>();
        // "openedAt" stores the slide position that was passed in, not a time. The time is in
        // createdAt.
        authReq.put("openedAt", position);
        authReq.put("createdAt", System.currentTimeMillis());

        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("analytics")
                .child("slideshowOpenEvents").child("nuggets").child(nuggetKey).child(getUserUid(context)).push().setValue(authReq);

        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("analytics")
                .child("slideshowOpenEvents").child("users").child(getUserUid(context)).child(nuggetKey).push().setValue(authReq);

        // The organization-level slideshow record is the only one that gets nuggetId and userId.
        authReq.put("nuggetId", nuggetKey);
        authReq.put("userId", getUserUid(context));

        // An empty organization puts the event directly under slideshowOpenEvents/organizations.
        String organization = "";
        if (currentUser != null)
            organization = currentUser.getOrganization();
        else if (getUserFromSharedPrefs(context) != null)
            organization = getUserFromSharedPrefs(context).getOrganization();

        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("analytics")
                .child("slideshowOpenEvents").child("organizations").child(organization).push().setValue(authReq);
    }

    public static void recordStartAnalytics(Context context, Nugget nugget) {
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
            // parentId is set only when the nugget belongs to a course, so course nuggets can be
            // told apart from standalone ones.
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
    public static Task2 removeBookmark(Context context, Nugget nugget) {
        final TaskSource taskSource = new TaskSource();

        Map<String, Object> authReq = new HashMap<>();
        authReq.put("nuggetId", nugget.getKey());
        authReq.put("userId", getUserUid(context));
        authReq.put("task", "removeBookmark");

        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference()
                .child("bookmarkRequest")
                .push()
                .setValue(authReq, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseErrorInfo databaseError, DatabaseReference databaseReference) {
                        if (databaseError != null) {
                            taskSource.setException(databaseError.toException());
                        } else {
                            taskSource.setResult(databaseReference);
                        }
                    }
                });
        return taskSource.getTask();
    }

    public static void storeGamificationPoint(Context context, HashMap<String, Object> values){
        Gson gson = new GsonBuilder().create();
        // Gamification points are stored as one JSON string rather than as separate preference
        // keys.
        String json = gson == null ? gson.toJson(values) : GsonInstrumentation.toJson(gson, values);
        // The preference file name is the current db key with "Knownuggets" appended, so each db
        // key keeps its own points. With no stored key, the file is plain "Knownuggets".
        String dbkey = PrefsStore.getStringPref(context, "Knownuggets", "current_db_key", "");
        LogInstrumentation.d("sharedPref", "gamificationPoint: " + json);
        // The file name must match the one built in removeGamificationPoint, or the removal misses
        // this entry.
        PrefsStore.putStringPref(context, dbkey+"Knownuggets", "gamification_point", json);

    }

    public static void removeNuggetFromFeed(Context context, Nugget nugget) {
        final String organization = DataUtils.getOrganization(context);
        Helper.clientOrgRef(context).K(organization).K("userFeed").K(Helper.getUserUid(context)).K(nugget.getClassificationType())
                .K(nugget.getKey()).O();
    }

    public static void removeNugget(Context context, Nugget nugget, String clientClassificationKey) {
        if (nugget.getKey() != null && !nugget.getKey().isEmpty()) {
            String organization = DataUtils.getOrganization(context);
            Helper.clientOrgRef(context).K(organization).K("nuggets").K(clientClassificationKey)
                    .K(nugget.getKey()).O();
        }
    }

    public static void removeChatPref(Context context) {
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
        String organization = DataUtils.getOrganization(context);
        Helper.clientOrgRef(context).K(organization).K("completedTasks").K(Helper.getUserUid(context))
                .K(nugget.getKey()).O();
    }

    public static void removeGamificationPoint(Context context) {
        try {
            // This builds the same db-key-prefixed file name as storeGamificationPoint, so only
            // the current key's points are removed.
            String dbkey = PrefsStore.getStringPref(context, "Knownuggets", "current_db_key", "");
            LogInstrumentation.d("sharedPref", "gettingKey");
            SharedPreferences.Editor editor = context.getSharedPreferences(dbkey + "Knownuggets", Context.MODE_PRIVATE).edit();
            editor.remove("gamification_point");
            editor.apply();
            // The key is cleared twice: once from the raw SharedPreferences editor above and once
            // through PrefsStore.
            PrefsStore.clearCheckInProject(context, "gamification_point");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void removeFinishedNewTaskFromCompletedList(Context context, Nugget nugget){
        String organization = DataUtils.getOrganization(context);
        Helper.clientOrgRef(context).K(organization).K("finishedNewTasks").K(Helper.getUserUid(context))
                .K(nugget.getKey()).O();
    }

    /**
     * This sends a multi-answer MCQ response as a request record. The returned task completes with
     * an empty string on success and carries the exception on failure.
     */
    public static Tasks.Task2 respondToMcqMultiQuestion(Context context, String quizId, int questionNo, ArrayList<String> list, String sdkType, final String sectionID, final String parentID){
        DatabaseReference qZResponseReqRef = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("quizResponseRequest").N();
        final String organization = DataUtils.getOrganization(context);

        final Tasks.TaskSource task = new Tasks.TaskSource();

        HashMap<String, Object> request = new HashMap<>();
        request.put("quizId", quizId);
        request.put("user", Helper.getUserUid());
        request.put("question", questionNo);
        request.put("response", list);
        request.put("organization", organization);
        request.put("nuggetType", sdkType);
        request.put("sectionID", sectionID);
        // A parentID that is blank after trimming is sent as an explicit null under "parentId". A
        // null parentID leaves the key out of the request entirely.
        if (parentID!=null)
            request.put("parentId",parentID.trim().isEmpty()?null:parentID);

        qZResponseReqRef.R(request).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                task.d("");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                task.c(e);
            }
        });

        return task.a();
    }

    /**
     * This sends per-question answers to the same request path that respondToQuiz uses, tagged
     * with a sectionID.
     */
    public static Tasks.Task2 respondToQuestion(Context context, String nuggetKey, ArrayList<HashMap<String, Object>> userAnswersList, String sdkType,final String sectionID, final String parentID){
        DatabaseReference qZResponseReqRef = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("newQuizResponseRequest").N();
        final String organization = DataUtils.getOrganization(context);

        final Tasks.TaskSource task = new Tasks.TaskSource();

        HashMap<String, Object> request = new HashMap<>();
        request.put("quizId", nuggetKey);
        request.put("user", Helper.getUserUid(context));
        request.put("answers", userAnswersList);
        request.put("organization", organization);
        request.put("nuggetType", sdkType);
        request.put("sectionID",sectionID );

        // The same rule applies here: a blank parentID maps to a null "parentId", and a null
        // parentID adds no key.
        if (parentID!=null)
            request.put("parentId",parentID.trim().isEmpty()?null:parentID);

        // The creation time comes from the database's own clock value rather than the device
        // clock.
        request.put("createdAt", DatabaseCallbacks.ServerValue.a);
        qZResponseReqRef.R(request).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                task.d("");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                task.c(e);
            }
        });

        return task.a();
    }

    /**
     * This sends a whole quiz or survey response. The request map is logged before it is sent.
     */
    public static Tasks.Task2 respondToQuiz(Context context, Nugget nugget, ArrayList<HashMap<String, Object>> userAnswersList, String sdkType, final String parentID){
        DatabaseReference qZResponseReqRef = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("newQuizResponseRequest").N();
        final String organization = DataUtils.getOrganization(context);

        final Tasks.TaskSource task = new Tasks.TaskSource();

        HashMap<String, Object> request = new HashMap<>();
        request.put("quizId", nugget.getKey());
        request.put("user", Helper.getUserUid(context));
        request.put("organization", organization);
        request.put("nuggetType", sdkType);
        request.put("createdAt", DatabaseCallbacks.ServerValue.a);
        request.put("lang",nugget.getUserSelectedLang());
        request.put("answers", userAnswersList);

        // The same blank-to-null rule applies for parentId. This method has no sectionID, but
        // unlike the others it sends the user's selected language.
        if (parentID!=null)
            request.put("parentId",parentID.trim().isEmpty()?null:parentID);

        LogInstrumentation.d("surveyResponse",request+"");

        qZResponseReqRef.R(request).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                task.d("");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                task.c(e);
            }
        });

        return task.a();
    }

    /**
     * This copies the raw "payload" map onto the nugget only when both arguments are non-null and
     * the value is a HashMap. Any other shape is ignored.
     */
    public static void setPayloadMap(HashMap<String, Object> nuggetMap, Nugget nugget) {
        if (nuggetMap != null && nugget != null) {

            if (nuggetMap.containsKey("payload") && nuggetMap.get("payload") instanceof HashMap) {
                nugget.getPayload().setPayloadMap((HashMap<String, Object>) nuggetMap.get("payload"));
            }
        }
    }

    public static void setPreferredLanguage(Context context, String language) {
        String organization = DataUtils.getOrganization(context);
        Helper.clientOrgRef(context).K(organization).K("users").K(Helper.getUserUid(context)).K("preferences")
                .K("prefLang").R(language);
    }

    /**
     * The returned task settles once. The guards stop later callbacks from resolving it again
     * after the first result, so a missing or null snapshot cannot override an earlier outcome.
     */
    public static Tasks.Task2 setUserFeedListener(Context context, String classificationType, String nuggetKey) {
        LogInstrumentation.d("Helper", "userFeedListener added");
        String organization = DataUtils.getOrganization(context);
        Query feedReference = Helper.clientOrgRef(context).K(organization).K("userFeed").K("all")
                .K(classificationType).K(nuggetKey);
        feedReference.q(true);
        final Tasks.TaskSource source = new Tasks.TaskSource();
        feedReference.d(new DatabaseCallbacks.ValueListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.c() && dataSnapshot.h() != null) {
                    try {
                        // If mapping the snapshot to FeedItem throws, the exception is reported
                        // through the task instead of crashing the listener.
                        if (!source.a().v()) {
                            source.d(dataSnapshot.i(FeedItem.class));
                            return;
                        }
                    } catch (Exception e) {
                        if (!source.a().v()) {
                            source.c(e);
                        }
                    }
                } else if (!source.a().v()) {
                    source.b();
                }
            }

            @Override
            public void onCancelled(DatabaseCallbacks.DatabaseErrorInfo error) {
                // Cancellation uses the same outcome as "no data", so callers cannot tell the two
                // apart.
                source.b();
            }
        });
        return source.a();
    }

    /**
     * The log upload goes to logs/<uid>/<epoch millis>.log in the bucket of the "knownuggets" app
     * options. The database record stores that same millisecond value as createdAt.
     */
    public static void uploadLog(byte[] data) {
        FirebaseOptions firebaseOptions = FirebaseApp.p("knownuggets").r();
        // One Date value is shared between the file name and the later record, so the two match
        // exactly.
        final Date date = new Date();

        // With no SDK app instance there is nowhere to upload, so the method returns before any
        // storage call.
        if (KnowNuggetsSDK.getInstance().getFirebaseApp() == null)
            return;

        final StorageReference storageReference = FirebaseStorage
                .f(KnowNuggetsSDK.getInstance().getFirebaseApp())
                .l("gs://" + firebaseOptions.h())
                .a("logs")
                .a(Helper.getUserUid())
                .a(Long.toString(date.getTime()) + ".log");

        storageReference.p(data)
                .onSuccessTask(new SuccessContinuation<UploadTask.TaskSnapshot, Uri>() {
                    @Override
                    public com.google.android.gms.tasks.Task<Uri> then(UploadTask.TaskSnapshot taskSnapshot) {
                        // The download URL is fetched only after the upload succeeds, because the
                        // record below needs it.
                        return storageReference.f();
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri downloadUri) {
                        String downloadUrl = downloadUri.toString();
                        HashMap<String, Object> dataMap = new HashMap<>();
                        dataMap.put("createdAt", date.getTime());
                        dataMap.put("downloadUrl", downloadUrl);
                        FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getFirebaseApp()).f().K("logRecords")
                                .K(Helper.getUserUid()).N().R(dataMap);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                    }
                });
    }

    /**
     * This caches the user and organization details in memory and in preferences. It does nothing
     * when the organization or the app instance is missing.
     */
    public static void resolve(final Context context, String userId) {
        final String organization = DataUtils.getOrganization(context);
        if ( (organization==null) || (KnowNuggetsSDK.getInstance().getAppInstance(context)==null) ) {
            return;
        }
        Query usersReference = Helper.clientOrgRef(context).K(organization).K("users").K(userId);
        usersReference.q(true);
        usersReference.d(new DatabaseCallbacks.ValueListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    // An already cached user is never replaced here, so a listener result for
                    // another userId is ignored once currentUser is set.
                    if (Helper.currentUser == null) {
                        Helper.currentUser = dataSnapshot.i(User.class);
                        Helper.currentUser.setKey(dataSnapshot.f());
                        Helper.currentUser.setUserMap((HashMap<String, Object>) dataSnapshot.h());
                        // When mapping fails, the exception is swallowed and currentUser may stay
                        // partly set. This save runs only when mapping produced a user.
                        if (currentUser != null) saveUser(context, Helper.currentUser);
                    }
                } catch (Exception rex) {
                }
            }

            @Override
            public void onCancelled(DatabaseCallbacks.DatabaseErrorInfo error) {
            }
        });

        Query organizationDetailRef = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("clientOrganizations")
                .K(organization)
                .K("details");

        organizationDetailRef.q(true);
        organizationDetailRef.c(new DatabaseCallbacks.ValueListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    currentOrganization = dataSnapshot.i(Organization.class);
                    // A null organization clears currentOrganization but leaves the earlier saved
                    // copy in preferences untouched.
                    if (currentOrganization != null)
                        saveUserOrganization(context, currentOrganization);
                } catch (Exception rex) {
                }
            }

            @Override
            public void onCancelled(DatabaseCallbacks.DatabaseErrorInfo error) {
            }
        });
    }

    /**
     * This binds the like count and the current user's liked state to the views. It returns early
     * when there is no feed or nugget, because both database paths need the nugget key.
     */
    public static void setLikeListener(final Context context, final TextView textView, final ImageView imageView, final Feed feed) {
        if (feed == null || feed.getNugget() == null)
            return;
        Nugget nugget = feed.getNugget();

        String organization = DataUtils.getOrganization(context);
        Helper.clientOrgRef(context).K(organization).K("nuggets").K(nugget.getClassificationType())
                .K(nugget.getKey()).K("likes").d(new DatabaseCallbacks.ValueListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (textView != null && dataSnapshot.h() != null) {
                    // The value is cast to Long because numeric database values arrive as Long.
                    // Negative counts are not shown, so the view keeps its previous text.
                    Long count = (Long) dataSnapshot.h();
                    if (count >= 0)
                        textView.setText(((Long) dataSnapshot.h()).toString());
                }
            }

            @Override
            public void onCancelled(DatabaseCallbacks.DatabaseErrorInfo error) {

            }
        });

        //Favorite
        Query userLikeReference = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f()
                .K("likes").K(nugget.getKey()).K(Helper.getUserUid(context));
        userLikeReference.q(true);
        userLikeReference.d(new DatabaseCallbacks.ValueListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                LogInstrumentation.d("liked", dataSnapshot.h() + "");
                // Any value at the user's like entry counts as liked; only its absence counts as
                // not liked.
                if (dataSnapshot.h() != null) {
                    Helper.setFavoriteIcon(context, imageView, true);
                    feed.setLiked(true);
                } else {
                    Helper.setFavoriteIcon(context, imageView, false);
                    feed.setLiked(false);
                }
            }

            @Override
            public void onCancelled(DatabaseCallbacks.DatabaseErrorInfo error) {

            }
        });
    }

    public static void setCommentListener(final Context context, final TextView textView, final Nugget nugget) {
        String organization = DataUtils.getOrganization(context);
        DatabaseReference reference = Helper.clientOrgRef(context).K(organization).K("nuggets")
                .K(nugget.getClassificationType()).K(nugget.getKey()).K("comments");

        reference.d(new DatabaseCallbacks.ValueListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The comment count is cast to Long, just like the like count, but no negative
                // check is applied here.
                if (textView != null && dataSnapshot.h() != null)
                    textView.setText(((Long) dataSnapshot.h()).toString());
            }

            @Override
            public void onCancelled(DatabaseCallbacks.DatabaseErrorInfo error) {

            }
        });
    }

    /**
     * The organization is stored as JSON under KN_PREFS/USERORGANIZATION.
     */
    public static void saveUserOrganization(final Context context, final Organization organization) {
        SharedPreferences.Editor editor = context.getSharedPreferences("KN_PREFS", Context.MODE_PRIVATE).edit();
        editor.putString("USERORGANIZATION", GsonInstrumentation.toJson(new Gson(), organization));
        editor.apply();
    }

    public static void saveGCPkeyInPref(Context context, String gcpKey) {
        SharedPreferences.Editor editor = context.getSharedPreferences("KN_PREFS", Context.MODE_PRIVATE).edit();
        editor.putString("knGcpKey", gcpKey);
        editor.apply();
    }

    @Deprecated
    public static Tasks.Task2 uploadImageToSubTask(Context context, String nuggetId, byte[] data, int subTaskPos, String imageType) {
        final Tasks.TaskSource source = new Tasks.TaskSource();

        final FirebaseOptions firebaseOptions = KnowNuggetsSDK.getInstance().getAppInstance(context).r();

        // Any imageType containing "gif" keeps the .gif extension; every other type is saved as
        // .jpeg.
        String extension = (!imageType.contains("gif")) ? ".jpeg" : ".gif";

        // The organization and uid in the storage path need a user. When no user is cached in
        // memory, it falls back to the copy in preferences.
        if (currentUser == null)
            currentUser = getUserFromSharedPrefs(context);
        final StorageReference reference = FirebaseStorage
                .f(KnowNuggetsSDK.getInstance().getAppInstance(context))
                .l("gs://" + firebaseOptions.h())
                .a(currentUser.getOrganization())
                .a(Helper.getUserUid(context))
                .a(nuggetId + "_progress_" + Integer.toString(subTaskPos) + UUID.randomUUID().toString() + extension);

        reference.p(data)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        source.c(e);
                    }
                })
                .onSuccessTask(new SuccessContinuation<UploadTask.TaskSnapshot, Uri>() {
                    @Override
                    public com.google.android.gms.tasks.Task<Uri> then(UploadTask.TaskSnapshot taskSnapshot) {
                        return reference.f();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        source.c(e);
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri downloadUri) {
                        String downloadUrl = downloadUri.toString();
                        HashMap<String, Object> dataMap = new HashMap<>();
                        // The image record keeps the bucket, content type, byte size and URL under
                        // taskProgress/<nugget>/<uid>/<subtask>/images.
                        dataMap.put("bucket", firebaseOptions.h());
                        dataMap.put("contentType", imageType);
                        dataMap.put("size", data.length);
                        dataMap.put("url", downloadUrl);
                        dataMap.put("createdAt", DatabaseCallbacks.ServerValue.a);
                        String organization = DataUtils.getOrganization(context);
                        Helper.clientOrgRef(context).K(organization).K("taskProgress")
                                .K(nuggetId).K(Helper.getUserUid(context)).K(Integer.toString(subTaskPos)).K("images").N().R(dataMap);
                        // The task resolves with the download URL only after the image record is
                        // queued.
                        source.d(downloadUrl);
                    }
                });
        return source.a();
    }

    /**
     * This writes progress and remark together for one subtask. The task fails with the database
     * error, or resolves with the reference that was written.
     */
    public static Tasks.Task2 updateRemark(Context context, Nugget nugget, int subTaskPos, String progress, String remark) {
        final Tasks.TaskSource source = new Tasks.TaskSource();

        HashMap<String, Object> taskProgressMap = new HashMap<>();
        taskProgressMap.put("progress", progress);
        taskProgressMap.put("remark", remark);
        String organization = DataUtils.getOrganization(context);
        Helper.clientOrgRef(context).K(organization).K("taskProgress").K(nugget.getKey())
                .K(Helper.getUserUid(context)).K(Integer.toString(subTaskPos))
                .W(taskProgressMap, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseCallbacks.DatabaseErrorInfo error, DatabaseReference reference) {
                        if (error != null) {
                            source.c(error.h());
                            return;
                        }
                        source.d(reference);
                    }
                });
        return source.a();
    }

    /**
     * Here remark is stored under "progress" and responseForm under "remark". The TaskSource is
     * never returned, so callers get no completion signal.
     */
    public static void updateRemarkWithoutInternet(Context context, Nugget nugget, int subTaskPos, String remark, String responseForm) {
        Tasks.TaskSource source = new Tasks.TaskSource();

        HashMap<String, Object> smsTaskProgressMap = new HashMap<>();
        smsTaskProgressMap.put("progress", remark);
        smsTaskProgressMap.put("remark", responseForm);
        String organization = DataUtils.getOrganization(context);
        Helper.clientOrgRef(context).K(organization).K("taskProgress").K(nugget.getKey())
                .K(Helper.getUserUid(context)).K(Integer.toString(subTaskPos)).V(smsTaskProgressMap);
    }

    public static Tasks.Task2 userPresentInGroup(Context context, String groupId){
        final String organization = DataUtils.getOrganization(context);
        final Tasks.TaskSource source = new Tasks.TaskSource();
        // A missing or empty organization resolves to false without a database query.
        if (organization!=null && !organization.isEmpty()) {
            Query groupMembersReference = Helper.clientOrgRef(context).K(organization).K("groupMembers")
                    .K(groupId).K(getUserUid(context));

            groupMembersReference.q(true);
            groupMembersReference.d(new DatabaseCallbacks.ValueListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Membership depends only on whether any value exists at
                    // groupMembers/<group>/<uid>.
                    if (dataSnapshot!=null && dataSnapshot.h()!=null){
                        if (!source.a().v()) {
                            source.d(true);
                        }
                    }else{
                        if (!source.a().v()) {
                            source.d(false);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseCallbacks.DatabaseErrorInfo error) {
                    source.f(error.h());
                }
            });
        }else{
            source.d(false);
        }

        return source.a();
    }

    /**
     * This writes the shared subtask progress first, then mirrors it onto the tasklist nugget's
     * own progress.
     */
    public static Tasks.Task2 updateSharedTaskProgress(final Context context, final Nugget nugget, final int subTaskPos, final String progress) {
        final Tasks.TaskSource source = new Tasks.TaskSource();

        final String organization = DataUtils.getOrganization(context);
        Helper.clientOrgRef(context).K(organization).K("sharedTaskProgress").K(nugget.getKey()).K(Integer.toString(subTaskPos))
                .K("progress").R(progress)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Helper.clientOrgRef(context).K(organization).K("nuggets").K("tasklist").K(nugget.getKey()).K("progress").R(progress);
                        source.d(true);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // A failed write also resolves with true, so callers receive true in both
                        // cases.
                        source.d(true);
                    }
                });

        return source.a();
    }

    public static void uploadSharedTaskRemarkImages(final Context context, final Nugget nugget, final int subTaskPos, final String progress, final String remark, final List<byte[]> images, final String imageType) {

        // The images are added first. The history remark saver runs once that task completes.
        Tasks.Task2 addImageTask = Helper.addImages(context, nugget, images);

        final HistoryRemarksSaver historyRemarksSaver = new HistoryRemarksSaver(context, nugget, subTaskPos, progress, remark);

        addImageTask.z(historyRemarksSaver);
    }
}
