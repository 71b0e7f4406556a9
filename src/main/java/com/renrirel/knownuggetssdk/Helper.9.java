package com.renrirel.knownuggetssdk;

import android.content.Context;
import bolts.TaskCompletionSource;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renrirel.knownuggetssdk.modelClasses.FeedItem;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.Organization;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.feed.Feed;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.PrefsStore;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

@Instrumented
public class Helper {

    public static String cachedDbKey;

    public static User currentUser;
    public static Organization currentOrganization;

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
    public static bolts.Task respondToMcqMultiQuestion(Context context, String quizId, int questionNo, ArrayList<String> list, String sdkType, final String sectionID, final String parentID){
        DatabaseReference qZResponseReqRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("quizResponseRequest").N();
        final String organization = DataUtils.getOrganization(context);

        final bolts.TaskCompletionSource task = new bolts.TaskCompletionSource();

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
    public static bolts.Task respondToQuestion(Context context, String nuggetKey, ArrayList<HashMap<String, Object>> userAnswersList, String sdkType,final String sectionID, final String parentID){
        DatabaseReference qZResponseReqRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("newQuizResponseRequest").N();
        final String organization = DataUtils.getOrganization(context);

        final bolts.TaskCompletionSource task = new bolts.TaskCompletionSource();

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
        request.put("createdAt", ServerValue.TIMESTAMP);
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
    public static bolts.Task respondToQuiz(Context context, Nugget nugget, ArrayList<HashMap<String, Object>> userAnswersList, String sdkType, final String parentID){
        DatabaseReference qZResponseReqRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("newQuizResponseRequest").N();
        final String organization = DataUtils.getOrganization(context);

        final bolts.TaskCompletionSource task = new bolts.TaskCompletionSource();

        HashMap<String, Object> request = new HashMap<>();
        request.put("quizId", nugget.getKey());
        request.put("user", Helper.getUserUid(context));
        request.put("organization", organization);
        request.put("nuggetType", sdkType);
        request.put("createdAt", ServerValue.TIMESTAMP);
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
    public static bolts.Task setUserFeedListener(Context context, String classificationType, String nuggetKey) {
        LogInstrumentation.d("Helper", "userFeedListener added");
        String organization = DataUtils.getOrganization(context);
        Query feedReference = Helper.clientOrgRef(context).K(organization).K("userFeed").K("all")
                .K(classificationType).K(nuggetKey);
        feedReference.q(true);
        final bolts.TaskCompletionSource source = new bolts.TaskCompletionSource();
        feedReference.d(new ValueEventListener() {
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
            public void onCancelled(DatabaseError error) {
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
        FirebaseOptions firebaseOptions = FirebaseApp.getInstance("knownuggets").r();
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
                    public Task<Uri> then(UploadTask.TaskSnapshot taskSnapshot) {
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
                        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getFirebaseApp()).f().K("logRecords")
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
        usersReference.d(new ValueEventListener() {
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
            public void onCancelled(DatabaseError error) {
            }
        });

        Query organizationDetailRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("clientOrganizations")
                .K(organization)
                .K("details");

        organizationDetailRef.q(true);
        organizationDetailRef.c(new ValueEventListener() {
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
            public void onCancelled(DatabaseError error) {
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
                .K(nugget.getKey()).K("likes").d(new ValueEventListener() {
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
            public void onCancelled(DatabaseError error) {

            }
        });

        //Favorite
        Query userLikeReference = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).f()
                .K("likes").K(nugget.getKey()).K(Helper.getUserUid(context));
        userLikeReference.q(true);
        userLikeReference.d(new ValueEventListener() {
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
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    public static void setCommentListener(final Context context, final TextView textView, final Nugget nugget) {
        String organization = DataUtils.getOrganization(context);
        DatabaseReference reference = Helper.clientOrgRef(context).K(organization).K("nuggets")
                .K(nugget.getClassificationType()).K(nugget.getKey()).K("comments");

        reference.d(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The comment count is cast to Long, just like the like count, but no negative
                // check is applied here.
                if (textView != null && dataSnapshot.h() != null)
                    textView.setText(((Long) dataSnapshot.h()).toString());
            }

            @Override
            public void onCancelled(DatabaseError error) {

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
    public static bolts.Task uploadImageToSubTask(Context context, String nuggetId, byte[] data, int subTaskPos, String imageType) {
        final bolts.TaskCompletionSource source = new bolts.TaskCompletionSource();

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
                    public Task<Uri> then(UploadTask.TaskSnapshot taskSnapshot) {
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
                        dataMap.put("createdAt", ServerValue.TIMESTAMP);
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
    public static bolts.Task updateRemark(Context context, Nugget nugget, int subTaskPos, String progress, String remark) {
        final bolts.TaskCompletionSource source = new bolts.TaskCompletionSource();

        HashMap<String, Object> taskProgressMap = new HashMap<>();
        taskProgressMap.put("progress", progress);
        taskProgressMap.put("remark", remark);
        String organization = DataUtils.getOrganization(context);
        Helper.clientOrgRef(context).K(organization).K("taskProgress").K(nugget.getKey())
                .K(Helper.getUserUid(context)).K(Integer.toString(subTaskPos))
                .W(taskProgressMap, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError error, DatabaseReference reference) {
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
     * Here remark is stored under "progress" and responseForm under "remark". The TaskCompletionSource is
     * never returned, so callers get no completion signal.
     */
    public static void updateRemarkWithoutInternet(Context context, Nugget nugget, int subTaskPos, String remark, String responseForm) {
        bolts.TaskCompletionSource source = new bolts.TaskCompletionSource();

        HashMap<String, Object> smsTaskProgressMap = new HashMap<>();
        smsTaskProgressMap.put("progress", remark);
        smsTaskProgressMap.put("remark", responseForm);
        String organization = DataUtils.getOrganization(context);
        Helper.clientOrgRef(context).K(organization).K("taskProgress").K(nugget.getKey())
                .K(Helper.getUserUid(context)).K(Integer.toString(subTaskPos)).V(smsTaskProgressMap);
    }

    public static bolts.Task userPresentInGroup(Context context, String groupId){
        final String organization = DataUtils.getOrganization(context);
        final bolts.TaskCompletionSource source = new bolts.TaskCompletionSource();
        // A missing or empty organization resolves to false without a database query.
        if (organization!=null && !organization.isEmpty()) {
            Query groupMembersReference = Helper.clientOrgRef(context).K(organization).K("groupMembers")
                    .K(groupId).K(getUserUid(context));

            groupMembersReference.q(true);
            groupMembersReference.d(new ValueEventListener() {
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
                public void onCancelled(DatabaseError error) {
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
    public static bolts.Task updateSharedTaskProgress(final Context context, final Nugget nugget, final int subTaskPos, final String progress) {
        final bolts.TaskCompletionSource source = new bolts.TaskCompletionSource();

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
        bolts.Task addImageTask = Helper.addImages(context, nugget, images);

        final HistoryRemarksSaver historyRemarksSaver = new HistoryRemarksSaver(context, nugget, subTaskPos, progress, remark);

        addImageTask.z(historyRemarksSaver);
    }
}
