package com.renrirel.knownuggetssdk;

import bolts.Task;
import bolts.TaskCompletionSource;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import android.content.Context;
import android.net.Uri;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.renrirel.knownuggetssdk.modelClasses.FeedItem;
import com.renrirel.knownuggetssdk.modelClasses.FeedListItem;
import com.renrirel.knownuggetssdk.modelClasses.HistoryRemark;
import com.renrirel.knownuggetssdk.modelClasses.Notification;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.Organization;
import com.renrirel.knownuggetssdk.modelClasses.Project;
import com.renrirel.knownuggetssdk.modelClasses.RelatedNuggetsResponse;
import com.renrirel.knownuggetssdk.modelClasses.SharedHistoryRemarkWrapper;
import com.renrirel.knownuggetssdk.modelClasses.SharedTaskProgress;
import com.renrirel.knownuggetssdk.modelClasses.Tag;
import com.renrirel.knownuggetssdk.modelClasses.TaskImage;
import com.renrirel.knownuggetssdk.modelClasses.TaskRemark;
import com.renrirel.knownuggetssdk.modelClasses.TaskStatus;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.chat.RecentChat;
import com.renrirel.knownuggetssdk.modelClasses.chat.RecentChatData;
import com.renrirel.knownuggetssdk.modelClasses.task.TaskLaborType;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.FileUploader;
import com.renrirel.knownuggetssdk.utils.OfflineDbHelper;
import com.newrelic.agent.android.instrumentation.Instrumented;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

@Instrumented
public class Helper {

    /**
     * Process-wide cache of the signed-in user. It is filled lazily from shared preferences when
     * an upload needs the organization.
     */
    public static User currentUser;
    public static Organization currentOrganization;

    public static Task getRecentChatMessage(Context context, String chatId) {
        bolts.TaskCompletionSource<RecentChat> taskSource = new bolts.TaskCompletionSource<>();

        String userid = getUserUid(context);
        String orgKey = DataUtils.getOrganization(context);

        Query reference = clientOrgRef(context)
                .K(orgKey)
                .K("chat")
                .K("recentContacts")
                .K(userid)
                .K(chatId);
        reference.q(true);
        reference.c(new ValueEventListener() {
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
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        return taskSource.a();
    }

    public static Task getRecentChatUser(final Context context, String taskId) {
        final bolts.TaskCompletionSource<RecentChatData> taskSource = new bolts.TaskCompletionSource<>();


        String orgKey = DataUtils.getOrganization(context);

        // The taskId argument is used as the user key under the organization's users node.
        Query reference = clientOrgRef(context)
                .K(orgKey)
                .K("users")
                .K(taskId);
        reference.q(true);

        reference.c(new ValueEventListener() {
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
            public void onCancelled(DatabaseError databaseError) {
                // The error is set only if the task is not already complete, so a late cancel does
                // not overwrite a delivered result.
                if (!taskSource.a().v()) {
                    taskSource.f(databaseError.h());
                }
            }
        });

        return taskSource.a();
    }

    public static Task<List<FeedListItem>> getRelatedNuggets(Context context, String nuggetId) {

        TaskCompletionSource<List<FeedListItem>> taskSource = new TaskCompletionSource<>();

        HashMap<String, Object> nuggetItem = new HashMap<>();
        nuggetItem.put("nuggetId", nuggetId);
        nuggetItem.put("userId", Helper.getUserUid(context));

        // A fresh key is generated under relatedNuggets/request. The response is then read from
        // relatedNuggets/response under that same key, so both paths must share it.
        String key = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("relatedNuggets")
                .K("request").N().L();
        Query fetchRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("relatedNuggets")
                .K("response")
                .K(key);
        fetchRef.q(true);

        final List<FeedListItem> feedItemList = new ArrayList<>();
        fetchRef.d(new ValueEventListener() {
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
            public void onCancelled(DatabaseError databaseError) {
                taskSource.f(databaseError.h());
            }
        });
        return taskSource.a();
    }

    public static Task<TaskRemark> getRemark(Context context, Nugget nugget, final int index) {

        final TaskCompletionSource<TaskRemark> taskSource = new TaskCompletionSource<>();
        String orgKey = DataUtils.getOrganization(context);

        DatabaseReference progressRef = clientOrgRef(context).K(orgKey)
                .K("taskProgress")
                .K(nugget.getKey())
                .K(Helper.getUserUid(context))
                .K(Integer.toString(index));

        progressRef.c(new ValueEventListener() {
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
            public void onCancelled(DatabaseError databaseError) {
                taskSource.f(databaseError.h());
            }
        });

        return taskSource.a();
    }

    public static Task<List<HistoryRemark>> getRemarks(final Context context, Nugget nugget, int index) {
        final bolts.TaskCompletionSource<List<HistoryRemark>> taskSource = new bolts.TaskCompletionSource<>();

        String orgKey = DataUtils.getOrganization(context);

        Query reference = clientOrgRef(context).K(orgKey)
                .K("taskProgress")
                .K(nugget.getKey())
                .K(getUserUid(context))
                .K(Integer.toString(index))
                .K("historyRemarks");
        reference.q(true);

        reference.c(new ValueEventListener() {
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
            public void onCancelled(DatabaseError databaseError) {
                taskSource.f(databaseError.h());
            }
        });

        return taskSource.a();
    }

    public static Task<List<FeedItem>> getSavedOfflineItems(Context context) {
        TaskCompletionSource<List<FeedItem>> taskSource = new TaskCompletionSource<>();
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

    public static Task<SharedHistoryRemarkWrapper> getSharedHistoryRemarks(final Context context, Nugget nugget, int index) {
        final bolts.TaskCompletionSource<SharedHistoryRemarkWrapper> taskSource = new bolts.TaskCompletionSource<>();

        String orgKey = DataUtils.getOrganization(context);

        Query reference = clientOrgRef(context).K(orgKey)
                .K("sharedTaskProgress")
                .K(nugget.getKey())
                .K(Integer.toString(index))
                .K("historyRemarks");
        reference.q(true);

        reference.c(new ValueEventListener() {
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
            public void onCancelled(DatabaseError databaseError) {
                taskSource.f(databaseError.h());
            }
        });

        return taskSource.a();
    }

    public static Task<List<TaskLaborType>> getSharedTaskLaborDetails(final Context context, Nugget nugget, int index, final String laborKey) {

        final bolts.TaskCompletionSource<List<TaskLaborType>> taskSource = new bolts.TaskCompletionSource<>();

        String orgKey = DataUtils.getOrganization(context);
        Query reference = clientOrgRef(context).K(orgKey)
                .K("sharedTaskProgress")
                .K(nugget.getKey())
                .K(Integer.toString(index))
                .K("historyLabor")
                .K(laborKey)
                .K("values");

        reference.q(true);
        reference.c(new ValueEventListener() {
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
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        return taskSource.a();
    }

    public static Task<SharedTaskProgress> getSharedTaskProgress(final Context context, final String nuggetKey) {
        final bolts.TaskCompletionSource<SharedTaskProgress> taskSource = new bolts.TaskCompletionSource<>();
        String orgKey = DataUtils.getOrganization(context);

        Query reference = clientOrgRef(context).K(orgKey)
                .K("sharedTaskProgress")
                .K(nuggetKey)
                .K(Integer.toString(0))
                .K("progress");
        reference.q(true);

        reference.c(new ValueEventListener() {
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
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        return taskSource.a();
    }

    /**
     * Starts one shared-progress read per id and combines them into one task. Result order follows
     * the HashSet's iteration order, not any caller order.
     */
    public static Task<List<SharedTaskProgress>> getSharedTaskProgresses (Context context,HashSet<String> ids) {
        List<Task<SharedTaskProgress>> sharedProgressTasks = new ArrayList<>();
        for (String key: ids) {
            sharedProgressTasks.add(Helper.getSharedTaskProgress(context,key));
        }

        return bolts.Task.whenAllResult(sharedProgressTasks);
    }

    public static Task<List<TaskStatus>> getSharedTaskStatus(final Context context, Nugget nugget, final int index) {

        final bolts.TaskCompletionSource<List<TaskStatus>> taskSource = new bolts.TaskCompletionSource<>();
        final List<TaskStatus> statuses = new ArrayList<>();

        String orgKey = DataUtils.getOrganization(context);

        Query reference = clientOrgRef(context).K(orgKey)
                .K("sharedTaskProgress")
                .K(nugget.getKey())
                .K(Integer.toString(index))
                .K(Helper.getUserUid(context));

        reference.c(new ValueEventListener() {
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
            public void onCancelled(DatabaseError databaseError) {
                taskSource.f(databaseError.h());

            }
        });

        return taskSource.a();
    }

    public static Task<List<String>> getShiftProjectNames(Context context, final bolts.CancellationToken cancelCheck) {
        final bolts.TaskCompletionSource<List<String>> taskSource = new bolts.TaskCompletionSource<>();
        List<String> projectNames = new ArrayList<>();

        String orgKey = DataUtils.getOrganization(context);
        final DatabaseReference reference = clientOrgRef(context).K(orgKey)
                .K("shifts")
                .K("locations");
        reference.q(true);

        reference.d(new ValueEventListener() {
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
            public void onCancelled(DatabaseError databaseError) {
                taskSource.f(databaseError.h());
            }
        });
        return taskSource.a();
    }

    public static Task<List<String>> getTags(Context context) {
        final bolts.TaskCompletionSource<List<String>> taskSource = new bolts.TaskCompletionSource<>();
        final List<String> tags = new ArrayList<>();

        Query reference = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).f()
                .K("tags");
        reference.c(new ValueEventListener() {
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
            public void onCancelled(DatabaseError databaseError) {
                taskSource.f(databaseError.h());
            }
        });

        return taskSource.a();
    }

    public static Task<List<TaskLaborType>> getTaskLaborDetails(final Context context, Nugget nugget, int index, String laborKey) {

        final bolts.TaskCompletionSource<List<TaskLaborType>> taskSource = new bolts.TaskCompletionSource<>();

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
        reference.c(new ValueEventListener() {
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
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        return taskSource.a();
    }

    public static Task<List<TaskStatus>> getTaskStatus(final Context context, String taskKey) {

        final bolts.TaskCompletionSource<List<TaskStatus>> taskSource = new bolts.TaskCompletionSource<>();
        final List<TaskStatus> statuses = new ArrayList<>();

        String orgKey = DataUtils.getOrganization(context);

        Query reference = clientOrgRef(context).K(orgKey)
                .K("taskProgress")
                .K(taskKey)
                .K(getUserUid(context));

        reference.q(true);

        reference.c(new ValueEventListener() {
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
            public void onCancelled(DatabaseError databaseError) {
                taskSource.f(databaseError.h());
            }
        });

        return taskSource.a();
    }

    public static Task<Integer> getUnreadNotificationCount(Context context) {
        final bolts.TaskCompletionSource<Integer> taskSource = new bolts.TaskCompletionSource<>();

        String orgKey = DataUtils.getOrganization(context);

        // The query keeps only notifications whose "read" field is false. The unread count is then
        // the number of matching children.
        Query reference = clientOrgRef(context)
                .K(orgKey)
                .K("notifications")
                .K(getUserUid(context))
                .t("read")
                .m(false);

        reference.c(new ValueEventListener() {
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
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        return taskSource.a();
    }

    public static Task<String> getUploadTask(final Context context, Nugget nugget, byte[] bytes) {
        final bolts.TaskCompletionSource<String> taskSource = new bolts.TaskCompletionSource<>();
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
            StorageReference storageReference = FirebaseStorage.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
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

}
