/*
 * Writes task nuggets, checklist items, progress values and remarks to the realtime database under
 * the organization's client node, and uploads their images to cloud storage. Most methods build a
 * value map, resolve a path from the organization name and nugget key, and write it. They then
 * return a Bolts task backed by a TaskCompletionSource that the Google Play task callbacks
 * complete. Image uploads use FileUploader or go straight to Firebase Storage, depending on
 * UploadConfig. The instance upload methods report to one UploadListener field that is read when
 * each callback fires, so a listener cleared in the meantime receives nothing.
 */
package app.task;

import bolts.CancellationToken;
import bolts.TaskCompletionSource;

import config.UploadConfig;
import files.UriFileUtils;
import upload.UploadListener;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnPausedListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.BitmapUtils;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.FileUploader;
import com.renrirel.knownuggetssdk.utils.LogHelper;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TaskFbHelper {

    /**
     * Read by the upload callbacks at the moment they fire; while it is null, results are dropped.
     */
    private UploadListener listener;

    public static bolts.Task createTaskNugget(Context context, String name, String notes, String classificationType, boolean isPrivate, List tags, long dueDate, long plannedStartDate, String nuggetExtId) {
        TaskCompletionSource taskCompletionSource = new TaskCompletionSource();

        Date date = new Date();

        Map<String, Object> values;
        values = new HashMap<>();

        Map<String, Object> properties;
        properties = new HashMap<>();
        properties.put("allowComments", false);

        values.put("author", Helper.getUserUid(context));
        values.put("createdAt", date.getTime());
        values.put("isReply", false);
        values.put("likes", 0);
        values.put("name", name);
        if (nuggetExtId != null && !nuggetExtId.isEmpty()) values.put("extId", nuggetExtId);
        // notes must be non-null; an empty string leaves the notes field out.
        if (!notes.isEmpty())
            values.put("notes", notes);
        values.put("type", "shared_task");
        values.put("private", isPrivate);
        values.put("tags", tags);
        values.put("classificationType", classificationType);


        // Zero or negative dates mean unset and are left out, so a dueDate of 0 writes no deadline
        // field.
        if (dueDate > 0)
            values.put("deadline", dueDate);
        if (plannedStartDate > 0)
            values.put("plannedStartDate", plannedStartDate);

        values.put("published", true);

        // Author name and organization come from the in-memory user, or else from the user stored
        // in shared preferences; with neither, both fields are omitted.
        if (Helper.currentUser != null) {
            values.put("authorName", Helper.currentUser.getFirstName(false) + " " + Helper.currentUser.getLastName(false));
            values.put("organization", Helper.currentUser.getOrganization());
        } else if (Helper.getUserFromSharedPrefs(context) != null) {
            values.put("authorName", Helper.getUserFromSharedPrefs(context).getFirstName(false) + " " + Helper.getUserFromSharedPrefs(context).getLastName(false));
            values.put("organization", Helper.getUserFromSharedPrefs(context).getOrganization());
        }

        Map<String, Object> tagUpdateMap = new HashMap<>();
        tagUpdateMap.put("tags", tags);
        tagUpdateMap.put("createdAt", date.getTime());

        // A separate tag update request is pushed with the same tags and timestamp; its outcome is
        // not awaited.
        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("tagUpdateRequest").push().setValue(tagUpdateMap);

        String clientName = DataUtils.getOrganization(context);

        // push() creates the key on the client, so it is known before any network round trip.
        DatabaseReference ref = Helper.clientOrgRef(context).child(clientName).child("nuggets").child("tasks").push();

        LogHelper.logError("TaskFbHelper", "DBRef - createTaskNugget() : " + ref.toString());

        String nuggetKey = ref.getKey();
        ref.setValue(values);

        // The task resolves with the new key straight away; the setValue above is not awaited.
        if (!(taskCompletionSource.getTask().isCompleted()))
            taskCompletionSource.setResult(nuggetKey);
        return taskCompletionSource.getTask();
    }

    /**
     * Adds one checklist entry to a nugget. Without image bytes, the title goes to
     * payload/tasks/0. With bytes, the image is uploaded first, and a map with its details and the
     * title goes to payload/complexTasks/<position>. The task resolves with true once the database
     * update is issued, or fails if the upload fails.
     */
    public static bolts.Task addTaskToNugget(Context context, final String nuggetKey, final String title, final byte[] imageBytes, final int position) {

        final TaskCompletionSource taskCompletionSource = new TaskCompletionSource();

        final FirebaseOptions options = KnowNuggetsSDK.getInstance().getAppInstance(context).getOptions();

        if (imageBytes == null) {
            String clientName = DataUtils.getOrganization(context);

            DatabaseReference ref = Helper.clientOrgRef(context).child(clientName).child("nuggets").child("tasklist").child(nuggetKey);

            LogHelper.logError("TaskFbHelper", "DBRef - addTaskToNugget() : " + ref.toString());

            Map<String, Object> map;
            map = new HashMap<>();

            // A plain title always lands at index 0, replacing any earlier plain title, whatever
            // position is passed.
            map.put("payload/tasks/0", title);

            map.put("published", true);

            // updateChildren changes only the listed paths, so other payload entries and nugget
            // fields stay as they are; true is set without waiting for the update.
            ref.updateChildren(map);
            taskCompletionSource.setResult(true);
        } else {
            final String clientName = DataUtils.getOrganization(context);
            if (UploadConfig.INSTANCE.useFileUploader()) {

                // A failed upload completes the returned task with an error.
                FileUploader.Companion.startUpload(context, position, imageBytes, options.getStorageBucket(), new FileUploader.UploadSuccessListener() {

                    @Override
                    public void onDataSuccess(HashMap data) {
                        // The uploader's data map is stored with the title added to it; for
                        // position 2 it is written under payload/complexTasks/2.
                        data.put("title", title);

                        DatabaseReference ref = Helper.clientOrgRef(context).child(clientName).child("nuggets").child("tasklist").child(nuggetKey);

                        LogHelper.logError("TaskFbHelper", "DBRef - addTaskToNugget() : " + ref.toString());

                        Map<String, Object> map;
                        map = new HashMap<>();

                        map.put("payload/complexTasks/" + Integer.toString(position), data);

                        map.put("published", true);

                        ref.updateChildren(map);
                        taskCompletionSource.setResult(true);
                    }

                    @Override
                    public void onDataFailed() {
                        taskCompletionSource.setError(new Exception("Image upload failed"));
                    }
                }, ".jpg", "image", "image/jpeg");
            } else {
                // The object path is client name, nugget key, then nuggetKey_image_<position>.jpg,
                // so a second upload at the same position replaces the first image.
                final StorageReference imageRef = FirebaseStorage.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReferenceFromUrl("gs://" + options.getStorageBucket()).child(clientName).child(nuggetKey).child(nuggetKey + "_image_" + Integer.toString(position) + ".jpg");

                // A failed upload sets the exception here, and the failure listener at the end of
                // the chain sees the same failure too. The second report uses trySetError, which
                // does nothing once the source has finished.
                imageRef.putBytes(imageBytes).addOnFailureListener(new OnFailureListener() {

                    @Override
                    public void onFailure(Exception exception) {
                        taskCompletionSource.setError(exception);
                    }
                }).onSuccessTask(new SuccessContinuation<UploadTask.TaskSnapshot, Uri>() {

                    @Override
                    public Task then(UploadTask.TaskSnapshot taskSnapshot) {
                        // The download URL is fetched only after the upload succeeds; an upload
                        // failure skips this step and reaches the last failure listener.
                        return imageRef.getDownloadUrl();
                    }
                }).addOnSuccessListener(new OnSuccessListener<Uri>() {

                    @Override
                    public void onSuccess(Uri uri) {
                        String downloadUrl = uri.toString();

                        Map<String, Object> photoMap;
                        photoMap = new HashMap<>();

                        // The stored entry records bucket, content type, byte length of the
                        // uploaded data, download URL and title.
                        photoMap.put("bucket", options.getStorageBucket());
                        photoMap.put("contentType", "image/jpeg");
                        photoMap.put("size", imageBytes.length);
                        photoMap.put("downloadUrl", downloadUrl);
                        photoMap.put("title", title);

                        DatabaseReference ref = Helper.clientOrgRef(context).child(clientName).child("nuggets").child("tasklist").child(nuggetKey);

                        LogHelper.logError("TaskFbHelper", "DBRef - addTaskToNugget() : " + ref.toString());

                        Map<String, Object> map;
                        map = new HashMap<>();

                        map.put("payload/complexTasks/" + Integer.toString(position), photoMap);

                        map.put("published", true);

                        ref.updateChildren(map);
                        taskCompletionSource.setResult(true);
                    }
                }).addOnFailureListener(new OnFailureListener() {

                    @Override
                    public void onFailure(Exception exception) {
                        taskCompletionSource.trySetError(exception);
                    }
                });
            }
        }
        return taskCompletionSource.getTask();
    }

    /**
     * Writes the same progress string to two places: the group's entry under sharedTaskProgress
     * and the nugget's own progress field. Both writes are issued without waiting, so the call
     * returns at once even while offline.
     */
    public static void updateSharedTaskProgressWithoutInternet(Context context, Nugget mNugget, int groupPosition, String progress) {
        //update progress in child nodes
        String clientName = DataUtils.getOrganization(context);

        DatabaseReference ref = Helper.clientOrgRef(context).child(clientName).child("sharedTaskProgress").child(mNugget.getKey()).child(Integer.toString(groupPosition)).child("progress");

        LogHelper.logError("TaskFbHelper", "DBRef - updateSharedTaskProgressWithoutInternet() - progressRef : " + ref.toString());

        ref.setValue(progress);

        DatabaseReference nuggetProgressRef = Helper.clientOrgRef(context).child(clientName).child("nuggets").child("tasklist").child(mNugget.getKey()).child("progress");

        LogHelper.logError("TaskFbHelper", "DBRef - updateSharedTaskProgressWithoutInternet() - nuggetRef : " + nuggetProgressRef.toString());

        nuggetProgressRef.setValue(progress);
    }

    /**
     * Appends a remark under the group's historyRemarks with a push key, which sorts entries by
     * creation time. A null progress or an empty remarks string is left out; remarks must be
     * non-null.
     */
    public static void addSharedTaskRemarkWithoutInternet(Context context, Nugget mNugget, int groupPosition, String progress, String remarks) {
        //update history remarks in child nodes
        String clientName = DataUtils.getOrganization(context);

        DatabaseReference ref = Helper.clientOrgRef(context).child(clientName).child("sharedTaskProgress").child(mNugget.getKey()).child(Integer.toString(groupPosition)).child("historyRemarks").push();

        LogHelper.logError("TaskFbHelper", "DBRef - addSharedTaskRemarkWithoutInternet() : " + ref.toString());

        Map<String, Object> progressRemarksMap;
        progressRemarksMap = new HashMap<>();

        if (progress != null)
            progressRemarksMap.put("progress", progress);

        if (!remarks.isEmpty())
            progressRemarksMap.put("remarks", remarks);

        progressRemarksMap.put("createdAt", new Date().getTime());
        progressRemarksMap.put("userId", Helper.getUserUid(context));

        ref.setValue(progressRemarksMap);
    }

    /**
     * Writes a remark entry carrying one image URL and completes the returned task through
     * RemarkSuccessListener. The task is cancelled on a failed write or a requested cancellation.
     * Otherwise it resolves with the remark reference, after a progress update when progress is
     * positive.
     */
    public bolts.Task createSharedTask2(final Context context, Nugget mNugget, int groupPosition, String progress, String remark, String imageUrl, final CancellationToken cancelCheck) {
        final TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        //update history remarks in child nodes
        String clientName = DataUtils.getOrganization(context);

        final DatabaseReference remarkRef = Helper.clientOrgRef(context).child(clientName).child("sharedTaskProgress").child(mNugget.getKey()).child(Integer.toString(groupPosition)).child("historyRemarks").push();

        LogHelper.logError("TaskFbHelper", "DBRef - createSharedTask() : " + remarkRef.toString());

        Map<String, Object> progressRemarksMap;
        progressRemarksMap = new HashMap<>();

        if (progress != null)
            progressRemarksMap.put("progress", progress);

        if (!remark.isEmpty())
            progressRemarksMap.put("remarks", remark);

        progressRemarksMap.put("createdAt", new Date().getTime());
        progressRemarksMap.put("userId", Helper.getUserUid(context));

        List<String> images = new ArrayList<>();
        // The list always holds exactly one entry, even when imageUrl is null.
        images.add(imageUrl);

        progressRemarksMap.put("images", images);

        final String finalProgress = progress;
        final int finalGroupPosition = groupPosition;
        final Nugget finalMNugget = mNugget;

        remarkRef.setValue(progressRemarksMap).addOnSuccessListener(new RemarkSuccessListener(this, cancelCheck, taskCompletionSource, finalProgress, context, finalMNugget, finalGroupPosition, remarkRef)).addOnFailureListener(new OnFailureListener() {

            @Override
            public void onFailure(Exception e) {
                // A failed write cancels the task rather than setting an error, so callers see
                // isCancelled and no exception.
                taskCompletionSource.setCancelled();

            }
        });
        return taskCompletionSource.getTask();
    }

    /**
     * Uploads image bytes for a shared task and reports the outcome through the listener field. It
     * returns the UploadTask on the direct storage path and null when FileUploader is used.
     */
    public UploadTask uploadSharedTaskImage(final Context context, final Nugget mCurrentNugget, final byte[] dataToWrite) {
        final FirebaseOptions options = KnowNuggetsSDK.getInstance().getAppInstance(context).getOptions();

        final User fbCurrentUser = DataUtils.getUser(context);

        if (UploadConfig.INSTANCE.useFileUploader()) {

            FileUploader.Companion.startUpload(context, 0, dataToWrite, options.getStorageBucket(), new FileUploader.UploadSuccessListener() {

                @Override
                public void onDataSuccess(HashMap data) {
                    // A missing or non-string url entry is reported to the listener as an empty
                    // string.
                    String url = "";
                    if(data.containsKey("url") && data.get("url") instanceof String) {
                        url = (String) data.get("url");
                    }
                    if (TaskFbHelper.this.listener != null) {
                        TaskFbHelper.this.listener.onSucceed(url);
                    }
                }

                @Override
                public void onDataFailed() {
                    if (TaskFbHelper.this.listener != null) {
                        TaskFbHelper.this.listener.onFailed(new Exception("Image upload failed"), null);
                    }
                }
            }, ".jpeg", "image", "image/jpeg");
        } else {
            // The file name joins the nugget key, a fixed marker and a random UUID, so repeated
            // uploads for the same nugget do not replace each other.
            final StorageReference imageRef = FirebaseStorage.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReferenceFromUrl("gs://" + options.getStorageBucket()).child(fbCurrentUser.getOrganization()).child(mCurrentNugget.getKey()).child(mCurrentNugget.getKey() + "shared_task_progress_" + UUID.randomUUID().toString() + ".jpeg");

            FirebaseStorage storage = imageRef.getStorage();

            // Caps upload retries at three seconds, so a lost connection reaches onFailed quickly;
            // the setting is on the shared storage instance and also applies to later uploads
            // through it.
            storage.setMaxUploadRetryTimeMillis(3000L);

            final UploadTask uploadTask = imageRef.putBytes(dataToWrite);

            uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {

                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    // The listener hears success only after the download URL has been fetched, and
                    // it receives that URL rather than the storage path.
                    imageRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {

                        @Override
                        public void onSuccess(Uri uri) {
                            // Handle successful uploads on complete
                            if (TaskFbHelper.this.listener != null) {
                                TaskFbHelper.this.listener.onSucceed(uri.toString());
                            }
                        }
                    });
                }
            }).addOnFailureListener(new OnFailureListener() {

                @Override
                public void onFailure(Exception exception) {

                    if (TaskFbHelper.this.listener != null) {
                        TaskFbHelper.this.listener.onFailed(exception, uploadTask);
                    }
                }
            }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {

                @Override
                public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                    // Percentage of bytes sent: 512 of 2048 bytes gives 25.0.
                    double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();

                    if (TaskFbHelper.this.listener != null) {
                        TaskFbHelper.this.listener.onProgress(progress);
                    }
                }
            }).addOnPausedListener(new OnPausedListener<UploadTask.TaskSnapshot>() {

                @Override
                public void onPaused(UploadTask.TaskSnapshot taskSnapshot) {

                    if (TaskFbHelper.this.listener != null) {
                        TaskFbHelper.this.listener.onPaused(taskSnapshot);
                    }
                }
            }).addOnCanceledListener(new OnCanceledListener() {

                @Override
                public void onCanceled() {
                }
            });
            return uploadTask;
        }

        return null;
    }

    /**
     * Produces JPEG bytes at quality 80. With delete set, the file at folderPath is decoded scaled
     * and then shrunk. Otherwise the uri is resolved to a file path, decoded and shrunk. A null
     * uri resolves the task with an empty array.
     */
    public static bolts.Task loadCompressedImage(Context context, Uri uri, boolean delete, String folderPath) {
        TaskCompletionSource taskCompletionSource = new TaskCompletionSource();

        byte[] byteArray = new byte[0];

        if (uri != null) {
            if (delete) {
                if (folderPath != null) {
                    Bitmap bitmap = BitmapUtils.decodeFileScaled(folderPath, 5);

                    bitmap = BitmapUtils.scaleBitmapDown(bitmap);

                    taskCompletionSource.setResult(BitmapUtils.bitmapToJpegBytes(bitmap, 80));
                }
            } else {
                InputStream inputStream;
                try {
                    String imagePath = UriFileUtils.getPath(context, uri);
                    Uri filePath;
                    if (imagePath != null) {
                        // The resolved path is turned back into a file uri before it is opened
                        // through the content resolver.
                        inputStream = context.getContentResolver().openInputStream(Uri.parse((filePath = Uri.fromFile(new File(imagePath))).toString()));

                        byteArray = BitmapUtils.bitmapToJpegBytes(BitmapUtils.scaleBitmapDown(BitmapFactoryInstrumentation.decodeStream(inputStream)), 80);
                    } else {
                        // After this cancel, trySetResult below leaves the source cancelled.
                        taskCompletionSource.setCancelled();
                    }
                    // For a resolved path, this sets the compressed bytes as the result.
                    taskCompletionSource.trySetResult(byteArray);
                } catch (IOException e) {
                    e.printStackTrace();

                    // A file that cannot be opened cancels the task instead of reporting an error.
                    taskCompletionSource.setCancelled();
                }
            }
        } else {
            // A null uri is not an error: callers get a zero-length array.
            taskCompletionSource.setResult(byteArray);
        }
        return taskCompletionSource.getTask();
    }

    public void clearListener() {
        // Callbacks from uploads still in flight then find no listener and are dropped.
        this.listener = null;
    }

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }

    /**
     * Removes the whole tasklist node for the nugget, including its payload; a null or empty key
     * does nothing.
     */
    public void deleteNugget(Context context, String nuggetKey) {
        if (nuggetKey != null && !nuggetKey.isEmpty()) {
            String clientName = DataUtils.getOrganization(context);

            DatabaseReference ref = Helper.clientOrgRef(context).child(clientName).child("nuggets").child("tasklist").child(nuggetKey);

            LogHelper.logError("TaskFbHelper", "DBRef - deleteNugget() : " + ref.toString());

            ref.removeValue();
        }
    }

    /**
     * Null is ignored; any other reference has its node and all its children removed.
     */
    public void removeReference(DatabaseReference ref) {
        if (ref != null) {
            ref.removeValue();
        }
    }
}
