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
import bolts.CancellationToken;
import bolts.Task;
import bolts.TaskCompletionSource;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Static entry points for reading and writing this SDK's records in the database; callers get
 * results through returned tasks or by fire-and-forget writes.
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
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(ctx));
        return firebaseDatabase.f().K("clientOrganizations");

    }

    /**
     * Same root as the Context overload, but resolved by the name of a Firebase app, for callers
     * that have no Context.
     */
    public static DatabaseReference clientOrgRef(String appName) {
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance(FirebaseApp.getInstance(appName));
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
        DatabaseReference requestRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("leaderboardRequest").K("request").N();
        // This key is captured before the write so the response can be looked up under the same
        // key.
        final String key = requestRef.L();

        requestRef.R(reqParams);

        // The response is expected at leaderboardRequest/response/<key>, mirroring the request key
        // above.
        DatabaseReference responseRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("leaderboardRequest").K("response").K(key);

        responseRef.d(new ValueEventListener() {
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
            public void onCancelled(DatabaseError databaseError) {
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
        query.c(new ValueEventListener() {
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
            public void onCancelled(DatabaseError databaseError) {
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
        ref.d(new ValueEventListener() {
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
            public void onCancelled(DatabaseError databaseError) {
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
        ref.d(new ValueEventListener() {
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
            public void onCancelled(DatabaseError databaseError) {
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
        ref.c(new ValueEventListener() {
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
            public void onCancelled(DatabaseError databaseError) {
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
            DatabaseReference rootRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).f();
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
            DatabaseReference rootRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).f();
            Date currDate = new Date();
            String org = DataUtils.getOrganization(context);
            HashMap<String, Object> analyticsRequest = new HashMap<>();
            analyticsRequest.put("nuggetId", nugget.getKey());
            analyticsRequest.put("userId", Helper.getUserUid(context));
            analyticsRequest.put("event", "consumed");
            analyticsRequest.put("timestamp", ServerValue.TIMESTAMP);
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
            DatabaseReference rootRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).f();
            HashMap<String, Object> analyticsRequest = new HashMap<>();
            analyticsRequest.put("nuggetId", nugget.getKey());
            analyticsRequest.put("userId", Helper.getUserUid(context));
            analyticsRequest.put("event", "agreed");
            analyticsRequest.put("timestamp", ServerValue.TIMESTAMP);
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
            FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("commentRequest").N().R(commentRequest);
        } else {
            HashMap<String, Object> commentRequest = new HashMap<>();
            // The counter is incremented on the server, so concurrent comments from several
            // clients are all counted.
            commentRequest.put("comments", ServerValue.increment(1l));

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
        commentMap.put("createdAt", ServerValue.TIMESTAMP);
        commentMap.put("nuggetType", nugget.getClassificationType());


        // The task completes from this callback: failure when an error is reported, otherwise the
        // written reference.
        commentRef.T(commentMap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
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


        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(mContext));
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
                checkInMap.put("createdAt", ServerValue.TIMESTAMP);

            } else {
                // Beacons were ranged but none was nearest, so the field holds the string "None"
                // instead of a map.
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
        ref.d(new ValueEventListener() {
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
            public void onCancelled(DatabaseError databaseError) {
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
        ref.d(new ValueEventListener() {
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
            public void onCancelled(DatabaseError databaseError) {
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

        ref.d(new ValueEventListener() {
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
            public void onCancelled(DatabaseError databaseError) {
                try {
                    taskCompletionSource.f(databaseError.h());
                } catch (IllegalStateException e) {
                    return;
                }
            }
        });

        return taskCompletionSource.a();
    }


}
