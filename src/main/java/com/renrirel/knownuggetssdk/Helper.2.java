package com.renrirel.knownuggetssdk;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.storage.UploadTask;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.OverallLeaderboardResponse;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.task.TaskLaborType;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.views.beaconUserList.model.KBeacon;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@Instrumented
public class Helper {

    /**
     * Filled lazily from shared preferences by checkOut when it is null; other methods here only
     * read it.
     */
    public static User currentUser; // cached current user

    public static String cachedDbKey;

    //region Leaderboard
    /**
     * Posts a leaderboard request and returns a task that completes with the results of its response.
     */
    public static bolts.Task getLeaderboard(Context context, int skipCount, int maxLength) {
        // The returned task completes only once a response node with parsed content appears under
        // leaderboardRequest/response/<push key>; a null snapshot or a payload that fails to parse
        // leaves the task pending.
        final bolts.TaskCompletionSource taskSource = new bolts.TaskCompletionSource();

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
        final com.google.firebase.database.DatabaseReference newLeaderboardRequestPush = com.google.firebase.database.FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("leaderboardRequest").child("request").push();

        final String leaderboardKey = newLeaderboardRequestPush.getKey();

        // The request is written before the response listener is attached, and the listener reads
        // the key taken from this same push reference.
        newLeaderboardRequestPush.setValue(timestampNow);

        final com.google.firebase.database.ValueEventListener eventListener = new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    final OverallLeaderboardResponse response = (OverallLeaderboardResponse) dataSnapshot.i(OverallLeaderboardResponse.class);
                        if (response != null) {
                            taskSource.d(response.getResults());
                        }

                }
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                // A task completes only once; this check avoids trying to fail a task that the
                // data callback has already resolved.
                if (!taskSource.getTask().isCompleted()) {
                    taskSource.trySetError(databaseError.toException());
                }
            }
        };

        com.google.firebase.database.FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("leaderboardRequest").child("response").child(leaderboardKey).addValueEventListener(eventListener);
        return taskSource.getTask();
    }
    //endregion

    public static void recordConsumptionEvent(Context context, Nugget nugget, String startNuggetKey) {
        if (KnowNuggetsSDK.getInstance().getAppInstance(context) != null) {
            final com.google.firebase.database.DatabaseReference ref = com.google.firebase.database.FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference();
            Date now = new Date();
            String organization = DataUtils.getOrganization(context);
            HashMap<String, Object> timestampNow = new HashMap<>();
            timestampNow.put("nuggetId", nugget.getKey());
            timestampNow.put("userId", getUserUid(context));
            timestampNow.put("event", "consumed");
            // This is the device clock, unlike recordAcknowledge, which uses the com.google.firebase.database.ServerValue.TIMESTAMP value
            // for its timestamp.
            timestampNow.put("timestamp", now.getTime());
            timestampNow.put("nuggetType", nugget.getClassificationType());
            timestampNow.put("organization", organization);
            timestampNow.put("parentId", startNuggetKey);
            timestampNow.put("subType", nugget.getType());

            final com.google.firebase.database.DatabaseReference newCardPush = ref.child("analyticsRequest").push();
            newCardPush.setValue(timestampNow);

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
            final com.google.firebase.database.DatabaseReference ref = com.google.firebase.database.FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference();

            HashMap<String, Object> timestampNow = new HashMap<>();
            timestampNow.put("nuggetId", nugget.getKey());
            timestampNow.put("userId", getUserUid(context));
            timestampNow.put("event", "agreed");
            timestampNow.put("timestamp", com.google.firebase.database.ServerValue.TIMESTAMP);
            timestampNow.put("nuggetType", nugget.getClassificationType());
            timestampNow.put("parentId", startNuggetKey);
            timestampNow.put("subType", nugget.getType());
            timestampNow.put("organization", DataUtils.getOrganization(context));
            final com.google.firebase.database.DatabaseReference newCardPush = ref.child("analyticsRequest").push();
            newCardPush.setValue(timestampNow);

            String organization = DataUtils.getOrganization(context);
            clientOrgRef(context).K(organization).K("userFeed").K(getUserUid(context)).K("course").K(startNuggetKey)
                    .K("progress").K(nugget.getKey()).K("agreedAt").R(com.google.firebase.database.ServerValue.TIMESTAMP);
        }
    }

    public static void recordReceptionEventForFeed(Context context, Nugget nugget, String senderId) {
        LogInstrumentation.d("onNewNuggetShared", "record recep in");
        if (KnowNuggetsSDK.getInstance().getAppInstance(context) != null) {
            final com.google.firebase.database.DatabaseReference ref = com.google.firebase.database.FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference();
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
            final com.google.firebase.database.DatabaseReference newCardPush = ref.child("analyticsRequest").push();
            newCardPush.setValue(timestampNow).addOnSuccessListener(new OnSuccessListener<Void>() {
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
    public static bolts.Task getUser(String orgKey, Context context) {
        String organization = DataUtils.getOrganization(context);
        final com.google.firebase.database.Query ref = clientOrgRef(context).K(organization).K("users").K(orgKey);

        final bolts.TaskCompletionSource taskSource = new bolts.TaskCompletionSource();

        final com.google.firebase.database.ValueEventListener eventListener = new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    User user = null;
                    try {
                        user = (User) dataSnapshot.i(User.class);
                        if (user != null) {
                            // The snapshot key is copied onto the user because the key is the node
                            // name and is not part of the node's value.
                            user.setKey(dataSnapshot.getKey());
                        }
                        taskSource.d(user);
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
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                // The failure is ignored if the task has already completed.
                try {
                    taskSource.trySetError(databaseError.toException());
                } catch (IllegalStateException e) {

                }
            }
        };

        ref.addListenerForSingleValueEvent(eventListener);

        return taskSource.getTask();
    }

    /**
     * Writes a checkOut attendance event with placeholder image data and then uploads the photo;
     * once the download URL is known, the image node is overwritten with the real URL, bucket,
     * type and size. The returned task gets the URL on success and the upload exception on upload
     * failure. If the URL lookup fails, the task never completes.
     */
    public static bolts.Task checkOut(Context context, double latitude, double longitude, String address, byte[] data,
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


        final bolts.TaskCompletionSource taskSource = new bolts.TaskCompletionSource();

        final com.google.firebase.FirebaseOptions firebaseApp = KnowNuggetsSDK.getInstance().getAppInstance(context).getOptions();
        final com.google.firebase.database.DatabaseReference ref = com.google.firebase.database.FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                .getReference().child("attendanceEvents").child(attendanceUserKey).push();
        // The event key also names the uploaded file (<key>.jpg), which links the photo to its
        // database record.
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
                taskMap.put("createdAt", com.google.firebase.database.ServerValue.TIMESTAMP);
                taskMap.put("image", imageMap);
                taskMap.put("department",department);
            }else {
                taskMap.put("beaconNearMe", "None");
                taskMap.put("beaconsRanging", beacons);
                taskMap.put("event", "checkOut");
                taskMap.put("project", project);
                taskMap.put("location", locationMap);
                taskMap.put("createdAt", com.google.firebase.database.ServerValue.TIMESTAMP);
                taskMap.put("image", imageMap);
                taskMap.put("department",department);
            }

        } else {
            taskMap.put("beaconsRanging", "None");
            taskMap.put("event", "checkOut");
            taskMap.put("project", project);
            taskMap.put("location", locationMap);
            taskMap.put("createdAt", com.google.firebase.database.ServerValue.TIMESTAMP);
            taskMap.put("image", imageMap);
            taskMap.put("department",department);
        }

        // The event is written before the upload starts, so the later image write goes to an
        // existing event key.
        ref.setValue(taskMap);

        final com.google.firebase.storage.StorageReference ref2 = com.google.firebase.storage.FirebaseStorage.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                .getReferenceFromUrl("gs://" + firebaseApp.getStorageBucket())
                .a(currentUser.getOrganization())
                .a(getUserUid(context))
                .a(attendanceEventKey + ".jpg");

        ref2.putBytes(data).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot uploadTask) {
                ref2.f().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri url) {
                        final String url2 = url.toString();
                        final HashMap<String, Object> imageData = new HashMap<>();
                        imageData.put("bucket", firebaseApp.getStorageBucket());
                        imageData.put("contentType", "image/jpeg");
                        // data is captured by the callback, so the stored size is the byte length
                        // of the uploaded array.
                        imageData.put("size", data.length);
                        imageData.put("url", url2);

                        com.google.firebase.database.FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                                .getReference().child("attendanceEvents").child(attendanceUserKey).child(attendanceEventKey).child("image").setValue(imageData);

                        taskSource.setResult(url2);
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
        setStatusIcon(context, imParent, title, isAuthor);
    }

    public static bolts.Task addBookmark(Context context, Nugget nugget) {
        final bolts.TaskCompletionSource taskSource = new bolts.TaskCompletionSource();
        HashMap<String, Object> timestampNow = new HashMap<>();
        timestampNow.put("nuggetId", nugget.getKey());
        timestampNow.put("userId", getUserUid(context));
        timestampNow.put("task", "addBookmark");

        final com.google.firebase.database.DatabaseReference ref = com.google.firebase.database.FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference()
                .child("bookmarkRequest").push();
        ref.setValue(timestampNow, new com.google.firebase.database.DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(com.google.firebase.database.DatabaseError databaseError, com.google.firebase.database.DatabaseReference databaseReference) {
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
     * Starts one upload per image at the same time and returns the combined task from bolts.Task.H; an
     * empty list still produces a combined task with no uploads.
     */
    public static bolts.Task addImages(final Context context, final Nugget nugget, List<byte[]> images) {

        ArrayList<bolts.Task> tasks = new ArrayList<>();
        for (byte[] image : images) {
            tasks.add(getUploadTask(context, nugget, image));
        }

        return bolts.Task.whenAllResult(tasks);
    }

    /**
     * Nuggets with a location role are moved from the role's open feed to its completed feed; all
     * others are recorded in the user's finishedNewTasks list.
     */
    public static void addNewTaskToCompletedList(Context context, Nugget nugget) {
        String organization = DataUtils.getOrganization(context);
        final com.google.firebase.database.DatabaseReference ref;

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
        data.put("createdAt", com.google.firebase.database.ServerValue.TIMESTAMP);
        data.put("consumedAt", com.google.firebase.database.ServerValue.TIMESTAMP);
        ref.setValue(data);
    }

    /**
     * The returned task resolves to TRUE on both success and failure, so callers cannot tell
     * whether the remark was stored.
     */
    public static bolts.Task addRemark(Context context, Nugget nugget, int taskCount, String progressData, String remarksData) {
        final bolts.TaskCompletionSource taskSource = new bolts.TaskCompletionSource();
        String organization = DataUtils.getOrganization(context);
        // Each remark gets its own push key under the task index, so entries build up as a history
        // and earlier ones are not overwritten.
        final com.google.firebase.database.DatabaseReference ref = clientOrgRef(context).K(organization).K("taskProgress").K(nugget.getKey())
                .K(getUserUid(context)).K(Integer.toString(taskCount)).K("historyRemarks").N();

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

        return taskSource.getTask();
    }

    /**
     * Same write as addRemark, but it returns nothing; the local write is queued by the database
     * client, and the task source is never read.
     */
    public static void addRemarkWithoutInternet(Context context, Nugget nugget, int taskCount, String progressData, String remarksData) {
        final bolts.TaskCompletionSource taskSource = new bolts.TaskCompletionSource();
        String organization = DataUtils.getOrganization(context);
        final com.google.firebase.database.DatabaseReference ref = clientOrgRef(context).K(organization).K("taskProgress").K(nugget.getKey())
                .K(getUserUid(context)).K(Integer.toString(taskCount)).K("historyRemarks").N();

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

    public static bolts.Task addSharedTaskLaborDetails(Context context, Nugget nugget, int tasCount,
                                                          String timeStamp, List<TaskLaborType> laborList) {
        final bolts.TaskCompletionSource taskSource = new bolts.TaskCompletionSource();
        String organization = DataUtils.getOrganization(context);
        // Labor history for shared tasks is keyed by nugget, task index and the caller's timestamp
        // string with no user segment, so writes with the same timestamp overwrite each other.
        final com.google.firebase.database.DatabaseReference ref = clientOrgRef(context).K(organization).K("sharedTaskProgress").K(nugget.getKey())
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

    public static bolts.Task  addSharedTaskRemark(Context context, Nugget nugget, int taskCount, String progressData, String remarksData) {
        final bolts.TaskCompletionSource taskSource = new bolts.TaskCompletionSource();
        String organization = DataUtils.getOrganization(context);
        final com.google.firebase.database.DatabaseReference ref = clientOrgRef(context).K(organization).K("sharedTaskProgress").K(nugget.getKey())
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

    public static bolts.Task addTaskLaborDetails(Context context, Nugget nugget, int tasCount,
                                                           String timeStamp, List<TaskLaborType> laborList) {
        final bolts.TaskCompletionSource taskSource = new bolts.TaskCompletionSource();
        String organization = DataUtils.getOrganization(context);
        // Same layout as the shared version, but keyed per user:
        // taskProgress/<nugget>/<uid>/<index>/historyLabor/<timeStamp>.
        final com.google.firebase.database.DatabaseReference ref = clientOrgRef(context).K(organization).K("taskProgress").K(nugget.getKey())
                .K(getUserUid(context)).K(Integer.toString(tasCount)).K("historyLabor").K(timeStamp);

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
        String organization = DataUtils.getOrganization(context);

        final com.google.firebase.database.DatabaseReference ref = clientOrgRef(context).K(organization).K("completedTasks")
                .K(getUserUid(context)).K(nugget.getKey());
        HashMap<String, Object> data = new HashMap<>();
        data.put("author", nugget.getAuthor());
        data.put("classificationType", nugget.getClassificationType());
        data.put("createdAt", com.google.firebase.database.ServerValue.TIMESTAMP);
        data.put("refreshedAt", com.google.firebase.database.ServerValue.TIMESTAMP);
        data.put("consumedAt", com.google.firebase.database.ServerValue.TIMESTAMP);
        ref.setValue(data);
    }

    /**
     * These are three separate writes rather than one atomic update, so a reader can see the tasks
     * list before published and type are set.
     */
    public static void addTasksToNugget(Context context, String nuggetId, List<String> taskList) {
        com.google.firebase.database.FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference()
                .child("nuggets").child(nuggetId).child("payload").child("tasks").setValue(taskList);

        com.google.firebase.database.FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference()
                .child("nuggets").child(nuggetId).child("published").setValue(true);

        com.google.firebase.database.FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference()
                .child("nuggets").child(nuggetId).child("type").setValue("tasklist");
    }

}
