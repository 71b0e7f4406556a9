package com.renrirel.knownuggetssdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;
import bolts.CancellationToken;
import bolts.Task;
import bolts.TaskCompletionSource;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent;
import com.renrirel.knownuggetssdk.modelClasses.FeedItemData;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.Organization;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.EntityValidators;
import com.renrirel.knownuggetssdk.utils.FileLogger;
import com.renrirel.knownuggetssdk.utils.PrefsStore;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import counters.CommentCounter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Instrumented
public class Helper {

    public static String cachedDbKey;
    public static User currentUser;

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
}
