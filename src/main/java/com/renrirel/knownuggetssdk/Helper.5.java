package com.renrirel.knownuggetssdk;

import android.content.Context;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent;
import com.renrirel.knownuggetssdk.modelClasses.Group;
import com.renrirel.knownuggetssdk.modelClasses.Hit;
import com.renrirel.knownuggetssdk.modelClasses.Hotword;
import com.renrirel.knownuggetssdk.modelClasses.HotwordCollection;
import com.renrirel.knownuggetssdk.modelClasses.ImageItem;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.NuggetAlias;
import com.renrirel.knownuggetssdk.modelClasses.Organization;
import com.renrirel.knownuggetssdk.modelClasses.PlaylistResponse;
import com.renrirel.knownuggetssdk.modelClasses.Preferences;
import com.renrirel.knownuggetssdk.modelClasses.Project;
import com.renrirel.knownuggetssdk.modelClasses.TaskImage;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.task.TaskLaborType;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.EntityValidators;
import com.renrirel.knownuggetssdk.utils.FileLogger;
import com.renrirel.knownuggetssdk.utils.LogHelper;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;

@Instrumented
public class Helper {

    public static User currentUser;

    public static Organization currentOrganization;

    public static String cachedDbKey;

    /**
     * Reads the organization's general preferences and flattens the known flags, plus an optional
     * placeholder, into one map.
     */
    public static bolts.Task getGeneralPreferences(Context context) {

        String org = DataUtils.getOrganization(context);

        final HashMap<String, Object> map = new HashMap<>();

        final bolts.TaskCompletionSource taskSource = new bolts.TaskCompletionSource();
        final DatabaseReference ref = clientOrgRef(context).K(org).K("details").K("generalPreferences");
        ref.q(true);

        ref.d(new com.google.firebase.database.ValueEventListener() {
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
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
            }
        });
        return taskSource.a();
    }

    /**
     * Looks up one group by key and gives null unless it exists, is not archived and passes
     * validation.
     */
    public static bolts.Task getGroup(Context context, String groupKey) {
        final bolts.TaskCompletionSource taskSource = new bolts.TaskCompletionSource();
        final String org = DataUtils.getOrganization(context);
        final DatabaseReference ref = clientOrgRef(context).K(org).K("groups").K(groupKey);
        ref.q(true);
        ref.d(new com.google.firebase.database.ValueEventListener() {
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
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                ref.w(this);
                taskSource.f(databaseError.h());
            }
        });
        return taskSource.a();
    }

    public static bolts.Task getGroupMembers(final Context context, String groupKey) {
        String org = DataUtils.getOrganization(context);
        // The timer sits in a one-element array so this method and the listener share one slot
        // whose timer can be replaced.
        Timer[] timer = new Timer[1];
        timer[0] = new Timer();
        final bolts.TaskCompletionSource taskSource = new bolts.TaskCompletionSource();
        final ArrayList tasks = new ArrayList<>();
        final Query groupMembersRef = clientOrgRef(context).K(org).K("groupMembers").K(groupKey);
        groupMembersRef.q(true);
        groupMembersRef.d(new GroupMembersListener(timer, tasks, taskSource));
        return taskSource.a();
    }

    /**
     * Collects every non-archived, valid group of the organization, each with its node key.
     */
    public static bolts.Task getGroups(Context context) {
        final bolts.TaskCompletionSource taskSource = new bolts.TaskCompletionSource();
        final List<Group> groups = new ArrayList<>();
        final String org = DataUtils.getOrganization(context);
        final DatabaseReference ref = clientOrgRef(context).K(org).K("groups");
        ref.q(true);
        ref.d(new com.google.firebase.database.ValueEventListener() {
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
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                ref.w(this);
                taskSource.f(databaseError.h());
            }
        });
        return taskSource.a();
    }

    public static bolts.Task getHotWords(Context context,String nuggetKey) {
        final bolts.TaskCompletionSource taskSource = new bolts.TaskCompletionSource();
        final HotwordCollection hotwordCollection = new HotwordCollection();
        final List<Hotword> hotWords = new ArrayList<>();
        String org = DataUtils.getOrganization(context);
        // The path holds the nugget key and then the current user's uid, so hotwords are kept per
        // user for each nugget.
        DatabaseReference ref = clientOrgRef(context).K(org).K("hotwords").K(nuggetKey).K(getUserUid(context));
        ref.c(new com.google.firebase.database.ValueEventListener() {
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
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                taskSource.f(databaseError.h());
            }
        });
        return taskSource.a();
    }

    public static bolts.Task getLaborCategories(Context context, Nugget nugget) {
        final bolts.TaskCompletionSource taskSource = new bolts.TaskCompletionSource();
        FirebaseDatabase database = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context));
        // The labour category read from the nugget is the child key, and this is read from the
        // database root, not under the client organization path.
        Query ref = database.f().K("labourCategory").K(nugget.getLabourCategory());
        ref.q(true);
        ref.c(new com.google.firebase.database.ValueEventListener() {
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
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                taskSource.f(databaseError.h());
            }
        });
        return taskSource.a();
    }

    public static bolts.Task getLastAttendanceEvent(Context context, User user) {

        // A null user falls back to the signed-in user's uid.
        String uid = "";
        if(user == null) {
            uid = getUserUid(context);
        } else {
            uid = user.getKey();
        }

        final bolts.TaskCompletionSource taskSource = new bolts.TaskCompletionSource();

        FirebaseDatabase database = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context));
        // Events are read under the user's uid and ordered by createdAt; the result is a list, so
        // callers pick the event out of it.
        final Query attendanceRef = database.f().K("attendanceEvents").K(uid).t("createdAt").s(1);
        attendanceRef.q(true);

        attendanceRef.c(new com.google.firebase.database.ValueEventListener() {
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
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                taskSource.f(databaseError.h());
            }
        });
        return taskSource.a();
    }

    public static bolts.Task getLastCheckInEvent(Context context, User user) {

        String uid = "";
        if(user == null) {
            uid = getUserUid(context);
        } else {
            uid = user.getKey();
        }

        final bolts.TaskCompletionSource taskSource = new bolts.TaskCompletionSource();

        FirebaseDatabase database = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context));
        final Query attendanceRef = database.f().K("attendanceEvents").K(uid).t("createdAt").s(1);
        attendanceRef.q(true);

        attendanceRef.c(new com.google.firebase.database.ValueEventListener() {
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
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                taskSource.f(databaseError.h());
            }
        });
        return taskSource.a();
    }

    public static bolts.Task getNugget(Context context, String nuggetKey, String classificationId) {
        final String org = DataUtils.getOrganization(context);
        final DatabaseReference ref = clientOrgRef(context).K(org).K("nuggets").K(classificationId).K(nuggetKey);
        ref.q(true);
        final bolts.TaskCompletionSource taskSource = new bolts.TaskCompletionSource();
        LogInstrumentation.d("Helper", ref.toString());
        FileLogger.writeLog("Helper" + ref.toString());

        ref.c(new com.google.firebase.database.ValueEventListener() {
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
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                try {
                    taskSource.f(databaseError.h());
                }catch (IllegalStateException ise){
                }
            }
        });
        return taskSource.a();
    }

    public static bolts.Task getNuggetId(final Context context, final String nuggetId) {
        final String org = DataUtils.getOrganization(context);
        final bolts.TaskCompletionSource taskSource = new bolts.TaskCompletionSource();
        final DatabaseReference ref = clientOrgRef(context).K(org).K("nuggetAlias").K(nuggetId);
        ref.q(true);

        // The listener below is still attached after this early result, and each of its callbacks
        // tests the task before setting a result.
        if (nuggetId == null || nuggetId.isEmpty()) {
            taskSource.d(null);
        }

        ref.d(new com.google.firebase.database.ValueEventListener() {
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
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                if(!taskSource.a().u())
                    taskSource.g(null);
            }
        });
        return taskSource.a();
    }

    public static bolts.Task getNuggetWithCancellationToken(final Context context, final String nuggetKey, final String classificationId, final bolts.CancellationToken cancellationToken) {
        final String org = DataUtils.getOrganization(context);
        final DatabaseReference ref = clientOrgRef(context).K(org).K("nuggets").K(classificationId).K(nuggetKey);

        ref.q(true);
        LogHelper.logError("Helper", "DBRef - getNuggetWithCancellationToken() : " + ref.toString());
        final bolts.TaskCompletionSource taskSource = new bolts.TaskCompletionSource();
        ref.d(new com.google.firebase.database.ValueEventListener() {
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
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                try {
                    taskSource.f(databaseError.h());
                }catch (IllegalStateException ise){
                }
            }
        });
        return taskSource.a();
    }

    public static bolts.Task getNuggets(Context context, ArrayList<Hit> hits) {
        LogInstrumentation.d("Helper", "getNuggets: Count = " + String.valueOf(hits.size()));
        FileLogger.writeLog("Helper" + String.valueOf(hits.size()));
        ArrayList<bolts.Task> tasks = new ArrayList<>();
        for (Hit hit : hits) {
            LogInstrumentation.d("Helper", "getNuggets: nuggetId = " + hit.get_id());
            FileLogger.writeLog("HelpergetNuggets: nuggetId = " + hit.get_id());
            tasks.add(getNugget(context, hit.get_id(), hit.getClassificationType()));
        }
        // There is one getNugget call per hit, and the tasks are combined in the same order as the
        // hits.
        return bolts.Task.whenAllResult(tasks);
    }

    public static bolts.Task getOrganization(Context context) {
        final bolts.TaskCompletionSource taskSource = new bolts.TaskCompletionSource();
        final String org = DataUtils.getOrganization(context);
        DatabaseReference orgDetailsRef = clientOrgRef(context).K(org).K("details");
        orgDetailsRef.c(new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Organization organization = dataSnapshot.getValue(Organization.class);
                taskSource.d(organization);
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                taskSource.f(databaseError.h());
            }
        });
        return taskSource.a();
    }

    public static bolts.Task getPlaylist(final Context context, final String playlistId, final bolts.CancellationToken cancellationToken) {
        final bolts.TaskCompletionSource taskSource = new bolts.TaskCompletionSource();

        final String org = DataUtils.getOrganization(context);

        // Both the playlist id and the organization are written into the request.
        Map<String , String > getPlaylistMap = new HashMap<>();
        getPlaylistMap.put("playlistId", playlistId);
        getPlaylistMap.put("organization", org);

        FirebaseDatabase database = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context));
        DatabaseReference request = database.f().K("getPlaylist").K("request").N();
        // The key read from the new request node is reused as the response child key, so the
        // listener watches the response that matches this request.
        String dbKey = request.L();
        request.R(getPlaylistMap);
        final DatabaseReference response = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("getPlaylist").K("response").K(dbKey);

        response.d(new com.google.firebase.database.ValueEventListener() {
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
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {

            }
        });

        return taskSource.a();
    }

    public static bolts.Task getPreferences(Context context) {
        final bolts.TaskCompletionSource taskSource = new bolts.TaskCompletionSource();
        String org = DataUtils.getOrganization(context);
        Query ref = clientOrgRef(context).K(org).K("users").K(getUserUid(context)).K("preferences");
        ref.q(true);
        ref.c(new com.google.firebase.database.ValueEventListener() {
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
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                taskSource.f(databaseError.h());
            }
        });

        return taskSource.a();
    }

    public static bolts.Task getProgressImagesOfSubTask(Context context, String progressKey, int stageNumber) {
        final bolts.TaskCompletionSource taskSource = new bolts.TaskCompletionSource();

        final List<TaskImage> taskImages = new ArrayList<>();

        final String org = DataUtils.getOrganization(context);

        // The stage number becomes a path segment through its decimal text, so stage 2 reads the
        // child "2".
        final Query taskImagesRef = clientOrgRef(context).K(org).K("taskProgress").K(progressKey).K(getUserUid(context)).K(Integer.toString(stageNumber)).K("images");
        taskImagesRef.q(true);

        taskImagesRef.c(new com.google.firebase.database.ValueEventListener() {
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
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                taskSource.f(databaseError.h());
            }
        });

        return taskSource.a();
    }

    /**
     * Lists the names of the organization's projects that are not deleted.
     */
    public static bolts.Task getProjectNames(Context context, final bolts.CancellationToken cancellationToken) {

        final bolts.TaskCompletionSource taskSource = new bolts.TaskCompletionSource();
        final List<String> projectsList = new ArrayList<>();
        final String organization = DataUtils.getOrganization(context);
        final DatabaseReference ref = clientOrgRef(context).K(organization).K("projects");
        ref.q(true);
        ref.d(new com.google.firebase.database.ValueEventListener() {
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
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                taskSource.f(databaseError.h());
            }
        });
        return taskSource.a();
    }

    /**
     * Lists the organization's projects that are not deleted, as full Project objects.
     */
    public static bolts.Task getProjects(Context context, final bolts.CancellationToken cancellationToken) {
        final bolts.TaskCompletionSource taskSource = new bolts.TaskCompletionSource();
        final List<Project> projectsList = new ArrayList<>();
        final String organization = DataUtils.getOrganization(context);
        final DatabaseReference ref = clientOrgRef(context).K(organization).K("projects");
        ref.q(true);
        ref.d(new com.google.firebase.database.ValueEventListener() {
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
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                taskSource.f(databaseError.h());
            }
        });
        return taskSource.a();
    }

}
