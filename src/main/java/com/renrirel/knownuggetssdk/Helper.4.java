package com.renrirel.knownuggetssdk;

import android.content.Context;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renrirel.knownuggetssdk.modelClasses.Badge;
import com.renrirel.knownuggetssdk.modelClasses.BadgeResponse;
import com.renrirel.knownuggetssdk.modelClasses.Comment;
import com.renrirel.knownuggetssdk.modelClasses.CommentListItem;
import com.renrirel.knownuggetssdk.modelClasses.CompletedTaskIds;
import com.renrirel.knownuggetssdk.modelClasses.FeedItem;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.NuggetData;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.EntityValidators;
import com.renrirel.knownuggetssdk.utils.LogHelper;
import com.renrirel.knownuggetssdk.utils.PrefsStore;
import com.renrirel.knownuggetssdk.views.course.mycourses.model.data.Course;
import com.renrirel.knownuggetssdk.views.course.mycourses.model.data.MyCourses;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Instrumented
public class Helper {

    public static User currentUser;
    public static String cachedDbKey;

    public static bolts.Task getAllFeedItemsWithCancellationToken(final Context context, final bolts.CancellationToken cancellationToken) {
        Query feedRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("feed").K(getUserUid());
        final bolts.TaskCompletionSource feedTaskSource = new bolts.TaskCompletionSource();
        final List<FeedItem> feedList = new ArrayList<>();
        // Keeps this path synced locally so later reads can be served from the cache.
        feedRef.q(true);
        feedRef.t("createdAt").c(new ValueEventListener() {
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
            public void onCancelled(DatabaseError error) {

            }
        });

        return feedTaskSource.a();
    }

    public static bolts.Task getAttendanceReportList(final Context context, double date) {
        bolts.TaskCompletionSource mySource = new bolts.TaskCompletionSource();
        // Loaded lazily from shared preferences; if neither source has a user, the org lookup
        // below throws a NullPointerException.
        if (currentUser == null) {
            currentUser = getUserFromSharedPrefs(context);
        }
        DatabaseReference rootRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).f();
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
            public void onComplete(Task task) {
                task.isSuccessful();
            }

        });

        // The server is expected to write its reply at the matching key; this listener stays
        // attached and pushes every change into the same source.
        rootRef.K("getAdminAttendanceRequest").K("response").K(key).d(new ValueEventListener() {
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
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return mySource.a();
    }

    public static bolts.Task getBadge(Context context, String badgekey) {
        final bolts.TaskCompletionSource badgeTask = new bolts.TaskCompletionSource();
        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("badges").K(badgekey).c(new ValueEventListener() {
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
            public void onCancelled(DatabaseError databaseError) {
                badgeTask.f(databaseError.h());

            }
        });

        return badgeTask.a();
    }

    public static bolts.Task getBadgeScore(Context context, String badgeKey) {
        final bolts.TaskCompletionSource taskSource = new bolts.TaskCompletionSource();

        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("leaderboards").K(badgeKey).K(getUserUid(context)).d(new ValueEventListener() {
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
            public void onCancelled(DatabaseError databaseError) {
                taskSource.f(databaseError.h());

            }
        });
        return taskSource.a();
    }

    public static bolts.Task getBadges(Context context) {
        final bolts.TaskCompletionSource badgeTask = new bolts.TaskCompletionSource();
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
        DatabaseReference databaseReference = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("badgeRequest").K("request").N();
        String key = databaseReference.L();
        databaseReference.R(map);
        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("badgeRequest").K("response").K(key).d(new ValueEventListener() {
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
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return badgeTask.a();
    }

    public static bolts.Task getBookmarkedItems(final Context context) {
        Query query = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("feed").K(getUserUid(context)).t("bookmarked").m(true);
        query.q(true);

        final bolts.TaskCompletionSource taskSource = new bolts.TaskCompletionSource();

        query.c(new ValueEventListener() {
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
            public void onCancelled(DatabaseError databaseError) {
                taskSource.f(databaseError.h());
            }
        });


        return taskSource.a();
    }

    public static Query getBookmarksQuery(Context context) {
        return FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("feed").K(getUserUid(context)).t("bookmarked").m(true);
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

    public static bolts.Task getCommentedUsers(Context context, ArrayList<Comment> comments) {
        ArrayList<bolts.Task<User>> userTaskList = new ArrayList<>();
        for (Comment comment : comments) {
            userTaskList.add(getUser(context, comment.getUserId()));
        }
        // The user lookups run in comment order, so the combined results line up with
        // getCommentListItems.
        return bolts.Task.whenAllResult(userTaskList);
    }

    public static bolts.Task getComments(final Context context, final String nuggetKey, int pageSize, long startAt) {
        final bolts.TaskCompletionSource taskSource = new bolts.TaskCompletionSource();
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
        query.d(new ValueEventListener() {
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
            public void onCancelled(DatabaseError databaseError) {
                // Same guard as above, so an error after a delivered page does not try to complete
                // the task twice.
                if (!taskSource.a().v()) {
                    taskSource.f(databaseError.h());
                }

            }
        });

        return taskSource.a();
    }

    public static bolts.Task getCommentsCount(final Context context, final String nuggetKey) {
        final bolts.TaskCompletionSource taskSource = new bolts.TaskCompletionSource();
        final ArrayList<Comment> commentArrayList = new ArrayList<>();
        String org = DataUtils.getOrganization(context);
        clientOrgRef(context).K(org).K("comments").K(nuggetKey).c(new ValueEventListener() {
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
            public void onCancelled(DatabaseError databaseError) {
                taskSource.f(databaseError.h());
            }
        });

        return taskSource.a();
    }

    public static bolts.Task getCompletedTaskIds(final Context context) {
        final bolts.TaskCompletionSource completedTasksSource = new bolts.TaskCompletionSource();
        String org = DataUtils.getOrganization(context);
        DatabaseReference dbRef = clientOrgRef(context).K(org).K("completedTasks").K(getUserUid(context));
        LogHelper.c("Helper", "DBRef - getCompletedTaskIds() : "+dbRef.toString());
        dbRef.q(true);
        dbRef.c(new ValueEventListener() {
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
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return completedTasksSource.a();
    }

    public static bolts.Task getCompletedTasks(final Context context) {
        final bolts.TaskCompletionSource completedTasksSource = new bolts.TaskCompletionSource();
        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("completedTasks").K(getUserUid(context)).c(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                final List<NuggetData> list = new ArrayList<>();
                if (dataSnapshot != null && dataSnapshot.h() != null) {
                    // A one-element array so the anonymous continuations can change the counter;
                    // it counts the nuggets whose author lookup returned nothing.
                    final int[] iteration = {0};
                    for (final DataSnapshot data : dataSnapshot.d()) {
                        final NuggetData nuggetData = new NuggetData();
                        getNugget(context, data.f(), "general").l(new bolts.Continuation() {
                            @Override
                            public bolts.Task then(bolts.Task task) {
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
                        }).i(new bolts.Continuation() {
                            @Override
                            public Object then(bolts.Task task) {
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
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return completedTasksSource.a();
    }

    public static bolts.Task getCoursesFromNugget(final Context context, final MyCourses myCourses, final bolts.CancellationToken cancellationToken) {
        final bolts.TaskCompletionSource taskSource = new bolts.TaskCompletionSource();
        // A null course or key leaves the task unresolved.
        if (myCourses != null && myCourses.getKey() != null && !myCourses.getKey().isEmpty()) {
            String org = DataUtils.getOrganization(context);
            final DatabaseReference query = clientOrgRef(context).K(org).K("nuggets").K("course").K(myCourses.getKey());
            query.q(true);
            query.c(new ValueEventListener() {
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
                public void onCancelled(DatabaseError databaseError) {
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
        return FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).f();
    }

    public static bolts.Task getFeedItem(Context context, String feedKey, String path) {
        String org = DataUtils.getOrganization(context);
        final DatabaseReference query = clientOrgRef(context).K(org).K("userFeed").K(getUserUid(context)).K(path).K(feedKey);
        query.q(true);
        final bolts.TaskCompletionSource taskSource = new bolts.TaskCompletionSource();
        query.d(new ValueEventListener() {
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
            public void onCancelled(DatabaseError databaseError) {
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

    public static bolts.Task getFeedItems(final Context context, int pageSize, long startAt) {
        final bolts.TaskCompletionSource taskSource = new bolts.TaskCompletionSource();

        Query databaseReference = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("feed").K(getUserUid(context)).t("createdAt");

        databaseReference.q(true);

        Query query;
        if (startAt > 0) {
            // Unlike getComments, no extra row is requested here, so a page started at startAt
            // holds the repeated boundary item plus pageSize - 1 new ones.
            query = databaseReference.e(startAt).s(pageSize);
        } else {
            query = databaseReference.s(pageSize);
        }
        query.c(new ValueEventListener() {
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
            public void onCancelled(DatabaseError databaseError) {
                taskSource.f(databaseError.h());
            }
        });
        return taskSource.a();
    }

    public static bolts.Task getForceUpdate(final Context context) {
        final bolts.TaskCompletionSource forceUpdateSource = new bolts.TaskCompletionSource();
        String org = DataUtils.getOrganization(context);
        clientOrgRef(context).K(org).K("details").K("generalPreferences").K("isForceRelease").c(new ValueEventListener() {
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
            public void onCancelled(DatabaseError databaseError) {
                forceUpdateSource.f(databaseError.h());
            }
        });

        return forceUpdateSource.a();
    }

    public static bolts.Task getGCPKey(final Context context) {
        final bolts.TaskCompletionSource taskSource = new bolts.TaskCompletionSource();
        User user = DataUtils.getUser(context);

        if (user != null) {
            String org = user.getOrganization();
            if (org != null && !org.isEmpty()) {
                Query ref = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("config").K("GCP_API_KEY");
                ref.q(true);

                ref.c(new ValueEventListener() {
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
                    public void onCancelled(DatabaseError databaseError) {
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
}
