package com.renrirel.knownuggetssdk;

import android.content.Context;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.renrirel.knownuggetssdk.modelClasses.KNInstanceCredentials;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import bolts.Task;
import bolts.TaskCompletionSource;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

/**
 * Static helpers that write a user's progress, analytics events and requests into the Firebase
 * Realtime Database. Paths are built from the organization key returned by
 * DataUtils.getOrganization and from getUserUid, so both must be non-null before any call, because
 * child() does not accept a null path segment.
 */
@Instrumented
public class Helper {

    /**
     * Read before the shared-preferences user when the media and slideshow events resolve the
     * organization path. While it is null, those methods fall back to getUserFromSharedPrefs.
     */
    public static User currentUser;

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
    public static Task markSharedTaskAsDone(Context context, final Nugget nugget, int taskIndex) {
        TaskCompletionSource taskSource = new TaskCompletionSource();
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
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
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
    public static Task markSharedTaskAsPaused(Context context, final Nugget nugget, int taskIndex) {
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
    public static Task markSharedTaskAsStarted(Context context, final Nugget nugget, int taskIndex) {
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
    public static Task markTaskAsDone(Context context, final Nugget nugget, int taskIndex) {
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
                    taskSource.setException(databaseError.toException());
                } else {
                    taskSource.setResult(databaseReference);
                }
            }
        });
        return taskSource.getTask();
    }

    public static Task markTaskAsPaused(Context context, final Nugget nugget, int taskIndex) {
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
    public static Task markTaskAsStarted(Context context, final Nugget nugget, int taskIndex) {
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
    public static Task postAuthRequest(final String code, final String phnNumber) {
        // The returned task completes only when a response appears at authRequest/response/<push
        // key>. Snapshots without a value are ignored, so the task stays pending until the
        // response arrives or the listener is cancelled.
        final TaskCompletionSource taskSource = new TaskCompletionSource();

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
                .d(new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError error) {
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
    public static Task removeBookmark(Context context, Nugget nugget) {
        final TaskCompletionSource taskSource = new TaskCompletionSource();

        Map<String, Object> authReq = new HashMap<>();
        authReq.put("nuggetId", nugget.getKey());
        authReq.put("userId", getUserUid(context));
        authReq.put("task", "removeBookmark");

        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference()
                .child("bookmarkRequest")
                .push()
                .setValue(authReq, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        if (databaseError != null) {
                            taskSource.setException(databaseError.toException());
                        } else {
                            taskSource.setResult(databaseReference);
                        }
                    }
                });
        return taskSource.getTask();
    }
}
