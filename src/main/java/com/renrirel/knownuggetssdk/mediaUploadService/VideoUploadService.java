/*
 * Takes video upload requests by intent, compresses each video, uploads the compressed bytes to
 * Firebase Storage or a custom uploader, and reports the outcome through the caller's
 * ResultReceiver, EventBus progress events and a notification. Requests wait in pendingUploads,
 * and startUpload copies the head entry's values into the service fields. An entry passes from a
 * BitmapCallback compression task to a bolts background read of the output file, then to
 * UploadTaskContinuation on the main thread, which starts the upload. The entry is removed once
 * its upload starts or once it fails, and the next entry is then started.
 */
package com.renrirel.knownuggetssdk.mediaUploadService;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.ResultReceiver;


import org.greenrobot.eventbus.EventBus;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import bolts.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.bus.events.UploadProgressEvent;
import com.renrirel.knownuggetssdk.utils.BitmapCallback;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.FileUploader;
import com.renrirel.knownuggetssdk.utils.FileUtils;
import com.renrirel.knownuggetssdk.utils.LogHelper;
import com.renrirel.knownuggetssdk.utils.Md5Hasher;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import config.UploadConfig;

import java.io.File;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Callable;

/**
 * A service that uploads a video to firebase storage
 */
@Instrumented
public class VideoUploadService extends ToastUploadService {

    /**
     * Set to the service itself in onCreate; onStartCommand uses it to find the app's external
     * movies directory.
     */
    private Context context;
    /**
     * These fields describe the entry most recently started by startUpload, which overwrites them
     * for each entry; the no-argument sendFailureResult reads resultReceiver and videoResponseId
     * from here.
     */
    private String actualVideoPath, storageRefPath;
    private File compressedFile;
    private boolean isVideoFromCamera = false;
    private String videoResponseId = "";
    private ResultReceiver resultReceiver;
    /**
     * Holds the most recent Firebase upload, which onDestroy cancels; the upload listeners check
     * its cancelled state before reporting anything.
     */
    UploadTask uploadTask;
    /**
     * The running compression task, also cancelled in onDestroy.
     */
    BitmapCallback compressor;
    /**
     * FIFO of requests stored as maps with the keys written by enqueueUpload; the head stays
     * queued while it is processed and is removed when it fails or its upload has been started.
     */
    private Queue<HashMap> pendingUploads = new LinkedList<>();

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes this a start-only service; clients reach it through intents and get
        // results back through the ResultReceiver extra.
        return null;
    }

    @Override
    public void onCreate() {
        this.context = this;
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogInstrumentation.d("videoReference", "destroyed");
        // Cancelling marks the task cancelled, so the progress, failure and success listeners in
        // uploadVideoToStorage skip their reporting.
        if (uploadTask != null) {
            uploadTask.cancel();
            LogInstrumentation.d("serviceCancelled", "cancelled");
        }
        if (compressor != null)
            compressor.cancel(true);
        EventBus.getDefault().post(new UploadProgressEvent(true, true));
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Locals, so an entry queued behind a running one does not overwrite the fields that
        // startUpload set for the running one.
        String actualVideoPath = intent.getStringExtra("actualVideoPath");
        // Directory that receives the compressed output; compressVideo creates it when it is
        // missing.
        File compressedFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) + getString(ResourceIds3.appName) + "/videos");
        boolean isVideoFromCamera = intent.getBooleanExtra("isVideoFromCamera", false);
        String storageRefPath = intent.getStringExtra("videoStorageRefPath");
        ResultReceiver resultReceiver = intent.getParcelableExtra("receiverTag");
        String videoResponseId = intent.getStringExtra("videoResponseId");

        // The hash of videoResponseId serves as the notification id for this video throughout, so
        // its start, progress and result notifications replace one another.
        int notificationId = videoResponseId.hashCode();
        startForegroundWithText(notificationId, "Starting upload");
        LogInstrumentation.d("VideoUploadService", "hascode " + videoResponseId.hashCode());
        enqueueUpload(actualVideoPath, compressedFile, isVideoFromCamera, storageRefPath, resultReceiver, videoResponseId);
        // If the process is killed, the system restarts the service and redelivers this intent,
        // which enqueues the request again.
        return Service.START_REDELIVER_INTENT;
    }

    private void enqueueUpload(String actualVideoPath, File compressedFile, boolean isVideoFromCamera, String storageRefPath, ResultReceiver resultReceiver, String videoResponseId) {

        // These keys are the ones startUpload reads back with casts, and they differ from the
        // intent extra names, so both sides must change together; isVideoFromCamera is stored
        // boxed and unboxed by the cast there.
        HashMap hashMap = new HashMap();
        hashMap.put("actualVideoFilePath", actualVideoPath);
        hashMap.put("compressedFile", compressedFile);
        hashMap.put("isVideoFromCamera", isVideoFromCamera);
        hashMap.put("videoStorageReferencePath", storageRefPath);
        hashMap.put("resultReceiver", resultReceiver);
        hashMap.put("videoRefId", videoResponseId);

        pendingUploads.add(hashMap);
        // Only a request that finds the queue empty starts at once; later ones wait until the
        // continuation or the compression failure handler removes the head and starts the next.
        if (pendingUploads.size() == 1) {
            LogInstrumentation.d("VideoUploadService", "starting " + pendingUploads.size());
            startUpload(hashMap);
        }

    }

    private void startUpload(HashMap uploadMap) {
        // peek() on an empty queue returns null, so this guard is what ends the chain after the
        // last entry.
        if (uploadMap == null) return;

        actualVideoPath = (String) uploadMap.get("actualVideoFilePath");
        compressedFile = (File) uploadMap.get("compressedFile");
        isVideoFromCamera = (boolean) uploadMap.get("isVideoFromCamera");
        storageRefPath = (String) uploadMap.get("videoStorageReferencePath");
        resultReceiver = (ResultReceiver) uploadMap.get("resultReceiver");
        videoResponseId = (String) uploadMap.get("videoRefId");

        compressVideo(getBaseContext(), compressedFile, actualVideoPath, storageRefPath, videoResponseId);
    }


    /**
     * Generates a compressed version of the video on the device
     *
     * @param context       the application context
     * @param file          the directory for the compressed video
     * @param videoPath     the path to the original video in storage
     * @param storageRefPat the path to the compressed file in storage
     */
    private void compressVideo(Context context, File file, String videoPath, String storageRefPat, String videoResponseId) {

        compressor = new BitmapCallback();
        // mkdirs returns true when it created the directory and isDirectory covers one that
        // already exists; if neither holds, no compression starts and no listener callback runs
        // for this entry.
        if (file.mkdirs() || file.isDirectory()) {
            showToast(context, "Compressing video...");
            EventBus.getDefault().post(new UploadProgressEvent(0L, false, true));

            // videoPath is passed for both of the handler's path parameters, so its
            // actualVideoPath and videoPath hold the same original file path.
            compressor.setCompressionListener(context, new CompressionCallbackHandler(this, videoResponseId, context, storageRefPat, videoPath, videoPath));
            // The compressor task receives the source video path and the output directory as its
            // two arguments.
            AsyncTaskInstrumentation.execute(compressor, videoPath, file.getPath());
        }
    }

    private void sendFailureResult() {
        // Reads the fields, so it reports for the entry that startUpload started last.
        sendFailureResult(resultReceiver, videoResponseId);
    }

    private void sendFailureResult(ResultReceiver resultReceiver, String videoResponseId) {
        Bundle resultData = new Bundle();
        resultData.putString("videoResponseId", videoResponseId);
        // Success results also use result code 0, so a receiver tells a failure apart only by this
        // flag.
        resultData.putBoolean("failed", true);
        if (resultReceiver != null)
            resultReceiver.send(0, resultData);
    }

    /**
     * Uploads a compressed version of the video to the compressed video storage path
     *
     * @param compressedBytes  the compressed video byte array
     * @param storageRefPath   the path to the compressed video's storage location
     * @param videoResponseId  the videoResponseId of the video being uploaded
     * @param videoStoragePath the path to the original video
     * @return the upload task object, or null when the custom uploader is used
     */
    private UploadTask uploadVideoToStorage(Context context, final byte[] compressedBytes
            , final String storageRefPath, final String videoResponseId, final String videoStoragePath) {

        FirebaseOptions app = KnowNuggetsSDK.getInstance().getAppInstance(context).getOptions();
        // The callbacks below run after the queue has moved on, when startUpload may already have
        // overwritten resultReceiver and isVideoFromCamera for the next entry, so their current
        // values are captured here.
        final ResultReceiver receiver = resultReceiver;
        final boolean fromCamera = isVideoFromCamera;
        // Upload through the custom uploader instead of Firebase Storage
        if (UploadConfig.INSTANCE.useCustomUploader()) {
            // Media index 0 and the ".mp4", "video" and "video/mp4" arguments go straight to
            // FileUploader; its two callbacks take the place of the Firebase listeners further
            // down.
            uploadVideoBytes(context, 0, compressedBytes, app.getStorageBucket(), new FileUploader.UploadSuccessListener() {
                        @Override
                        public void onDataSuccess(HashMap map) {
                            // A missing or non-string "url" entry is reported as an empty video
                            // URL.
                            String path = map.containsKey("url") && map.get("url") instanceof String ? (String) map.get("url") : "";
                            notifyUploadStatus(videoResponseId, true);
                            // The md5 sent back is computed from the storage reference path
                            // string, not from the video bytes.
                            sendResultBundle(receiver, path, videoResponseId, Md5Hasher.md5Base64(storageRefPath));
                            broadcastMediaScan(null, videoStoragePath, fromCamera);
                            EventBus.getDefault().post(new UploadProgressEvent(100L, true, true));
                        }

                        @Override
                        public void onDataFailed() {
                            sendFailureResult(receiver, videoResponseId);
                            notifyUploadStatus(videoResponseId, false);
                            EventBus.getDefault().post(new UploadProgressEvent(100L, true, true));
                        }
                    }, ".mp4",
                    "video", "video/mp4");
            // The caller ignores this return value; uploadTask is not assigned on this path.
            return null;
        }

        // The reference resolves storageRefPath under the bucket root of the app instance supplied
        // by KnowNuggetsSDK.
        final StorageReference storageReference = FirebaseStorage
                .getInstance(KnowNuggetsSDK.getInstance()
                        .getAppInstance(context))
                .getReferenceFromUrl("gs://" + app.getStorageBucket())
                .child(storageRefPath);

        LogInstrumentation.d("videoPath", storageReference.toString());
        LogInstrumentation.d("contentPath v", storageReference.toString());
        // URLDecoder.decode with a charset name declares a checked UnsupportedEncodingException; a
        // failure here only loses this log line.
        try {
            LogInstrumentation.d("contentPath resolved v", "" + URLDecoder.decode(storageReference.toString(), "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }


        StorageMetadata.Builder build = new StorageMetadata.Builder();
        build.setContentType("video/mp4");
        build.setCustomMetadata("bucket", app.getStorageBucket());
        // Custom metadata values are strings, so the byte count is turned into text.
        build.setCustomMetadata("size", "" + compressedBytes.length);
        build.setCustomMetadata("videoResponseId", videoResponseId);

        // Kept in the field so onDestroy can cancel it and the listeners can ask whether it was
        // cancelled.
        uploadTask = storageReference.putBytes(compressedBytes, build.build());

        uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                // Skips updates once the task in uploadTask has been cancelled, for example after
                // onDestroy.
                if (!uploadTask.isCanceled()) {
                    updateProgressNotification(videoResponseId.hashCode(), "Uploading Video"
                            , taskSnapshot.getBytesTransferred()
                            , taskSnapshot.getTotalByteCount());

                    // The same integer percentage as the notification bar: 4,500,000 of 9,000,000
                    // bytes gives 50.
                    int percentage = (taskSnapshot.getTotalByteCount() > 0) ? (int) ((taskSnapshot.getBytesTransferred() * 100) / taskSnapshot.getTotalByteCount()) : 0;
                    EventBus.getDefault().post(new UploadProgressEvent(percentage, false, true, false));
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            // This listener is attached to the upload task itself, so it reports failures of the
            // byte upload.
            @Override
            public void onFailure(Exception exception) {
                // Handle unsuccessful uploads
                exception.printStackTrace();
                if (!uploadTask.isCanceled()) {
                    sendFailureResult(receiver, videoResponseId);
                    notifyUploadStatus(videoResponseId, false);
                    EventBus.getDefault().post(new UploadProgressEvent(100L, true, true));
                }
            }
        }).onSuccessTask(new SuccessContinuation<UploadTask.TaskSnapshot, Uri>() {
            // onSuccessTask turns the finished upload into a getDownloadUrl request, so the
            // success listener below runs only after both the upload and the URL lookup succeed,
            // and it receives the URL.
            @Override
            public Task<Uri> then(UploadTask.TaskSnapshot taskSnapshot) {
                return storageReference.getDownloadUrl();
            }
        }).addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri downloadUrl) {
                if (!uploadTask.isCanceled()) {
                    // Handle successful uploads on complete
                    notifyUploadStatus(videoResponseId, true);
                    sendResultBundle(receiver, downloadUrl.toString(), videoResponseId, Md5Hasher.md5Base64(storageRefPath));
                    // Null is passed as the compressed path because UploadTaskContinuation has
                    // already deleted the compressed copy; this call only removes a camera
                    // original.
                    broadcastMediaScan(null, videoStoragePath, fromCamera);
                    EventBus.getDefault().post(new UploadProgressEvent(100L, true, true));
                }
            }
        }).addOnCanceledListener(new OnCanceledListener() {
            @Override
            public void onCanceled() {
                EventBus.getDefault().post(new UploadProgressEvent(true, true));
            }
        });

        return uploadTask;
    }

    /**
     * Forwards every argument unchanged to FileUploader.Companion.startUpload, which reports back
     * through the given listener.
     */
    public static void uploadVideoBytes(Context context, int mediaIndex, final byte[] compressedBytes
            , String bucketId, FileUploader.UploadSuccessListener uploadSuccessListener, String extension, String typeText, String contentType) {
        FileUploader.Companion.startUpload(context, mediaIndex, compressedBytes, bucketId, uploadSuccessListener, extension, typeText, contentType);
    }

    private void sendResultBundle(ResultReceiver resultReceiver, String downloadUrl, String videoResponseId, String md5) {

        Bundle resultData = new Bundle();
        resultData.putString("videoUrl", downloadUrl);
        resultData.putString("videoResponseId", videoResponseId);
        resultData.putString("md5", md5);
        if (resultReceiver != null) {
            int resultCode = 0;
            resultReceiver.send(resultCode, resultData);
        }
    }

    private void broadcastMediaScan(String compressedFilePath, String actualVideoPath, boolean isVideoFromCamera) {

        // The original is deleted only when it came from the camera; picked videos are left in
        // place.
        if (isVideoFromCamera && actualVideoPath != null && !actualVideoPath.isEmpty()) {
            FileUtils.deleteFilesSilently(new File(actualVideoPath));
            // Broadcasting a scan of the deleted path lets the media scanner update its entry for
            // that file.
            Intent originalFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            originalFileIntent.setData(Uri.fromFile(new File(actualVideoPath)));
            sendBroadcast(originalFileIntent);
        }

        // The upload callbacks pass null here, which skips the compressed-file part.
        if (compressedFilePath != null && !compressedFilePath.isEmpty()) {
            FileUtils.deleteFilesSilently(new File(compressedFilePath));
            Intent compressedFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            compressedFileIntent.setData(Uri.fromFile(new File(compressedFilePath)));
            sendBroadcast(compressedFileIntent);
        }
    }

    private void notifyUploadStatus(String videoResponseId, boolean isSuccess) {
        showUploadNotification(videoResponseId, isSuccess, "");
    }

    private void showUploadNotification(String videoResponseId, boolean isSuccess, String msg) {
        cancelNotification();
        if (msg.isEmpty()) {
            // Callers pass an empty string to get the default text; a non-empty message, such as
            // the size-limit one, is shown as given.
            msg = isSuccess ? "Successfully uploaded" : "Failed to upload";
        }
        showResultNotification(videoResponseId.hashCode(), msg, isSuccess);

        // stopForeground(false) leaves the foreground state but keeps the result notification
        // visible; while entries remain queued, the service stays in the foreground.
        if (pendingUploads.size() == 0) {
            stopForeground(false);
        }
    }

    /**
     * A static nested class with an explicit service reference; it keeps its own copies of the
     * entry's id, paths and context, so later changes to the service fields do not affect it.
     */
    static class CompressionCallbackHandler implements BitmapCallback.CompressionListener {
        final String videoResponseId;
        final Context context;
        final String storageRefPath;
        final String actualVideoPath;
        final String videoPath;
        final VideoUploadService service;

        CompressionCallbackHandler(VideoUploadService service, String videoResponseId, Context context,
                                   String storageRefPath, String actualVideoPath, String videoPath) {
            this.service = service;
            this.videoResponseId = videoResponseId;
            this.context = context;
            this.storageRefPath = storageRefPath;
            this.actualVideoPath = actualVideoPath;
            this.videoPath = videoPath;
        }

        @Override
        public void onCompressionPreExecute() {
            // Compression started
        }

        @Override
        public void onCompressionProgress() {
            // Compression progress
        }

        @Override
        public void onCompressionPostExecuteFailure() {
            // The no-argument form reads the service fields, which still describe this entry
            // because its successor has not been started yet.
            service.sendFailureResult();
            // The failed entry is dropped and the next one started. The service stops only when
            // nothing is left.
            service.pendingUploads.remove();
            service.startUpload(service.pendingUploads.peek());
            if (service.pendingUploads.isEmpty())
                service.stopSelf();
            service.showToast(context, "Compression failed");
        }

        /**
         * The file read runs on a bolts background thread, and the continuation runs on the UI
         * thread executor, the same thread on which onStartCommand changes the queue.
         */
        @Override
        public void onCompressionPostExecuteSuccess(String compressedPath) {
            // Reads the compressed file through bolts.Task, then hands the bytes to
            // UploadTaskContinuation.
            bolts.Task.callInBackground(new ReadFileBytesTask(this, compressedPath))
                    .continueWith(new UploadTaskContinuation(this, compressedPath), bolts.Task.UI_THREAD_EXECUTOR);
        }
    }

    /**
     * Reads the whole compressed file into memory off the main thread; the continuation checks the
     * array for null or zero length.
     */
    static class ReadFileBytesTask implements Callable<byte[]> {
        final CompressionCallbackHandler handler;
        final String path;

        ReadFileBytesTask(CompressionCallbackHandler handler, String path) {
            this.handler = handler;
            this.path = path;
        }

        @Override
        public byte[] call() {
            return FileUtils.readFileBytes(new File(path));
        }
    }

    /**
     * Runs on the main thread once the background read has finished, and decides whether the entry
     * is uploaded or failed.
     */
    static class UploadTaskContinuation implements Continuation<byte[], Void> {
        final CompressionCallbackHandler handler;
        final String compressedPath;

        UploadTaskContinuation(CompressionCallbackHandler handler, String compressedPath) {
            this.handler = handler;
            this.compressedPath = compressedPath;
        }

        @Override
        public Void then(bolts.Task<byte[]> task) {
            // A read that threw leaves the bolts task faulted and getResult null, which leads to
            // the zero-length branch below.
            final byte[] compressedBytes = task.getResult();
            if (compressedBytes != null && compressedBytes.length > 0) {
                // The limit is checked on the compressed bytes. Over-limit files fail without
                // uploading, and the queue still advances.
                if (handler.service.isFileTooLarge(compressedBytes)) {
                    // isFileTooLarge compares the length with 1.5E7, so 15,000,000 bytes passes
                    // and 15,000,001 bytes fails with this message.
                    handler.service.showUploadNotification(handler.videoResponseId, false, "File size is more than 15 MB");
                    handler.service.sendFailureResult();
                    // This branch removes the entry itself and returns early, so the removal at
                    // the end of the method does not run a second time.
                    handler.service.pendingUploads.remove();
                    handler.service.startUpload(handler.service.pendingUploads.peek());
                    return null;
                }
                if (task.getResult() != null) {
                    byte[] compressedBytes1 = task.getResult();
                    VideoUploadService service = handler.service;
                    // The upload runs asynchronously: uploadVideoToStorage returns once it has
                    // started, and its callbacks report the outcome later.
                    service.uploadVideoToStorage(handler.context, compressedBytes1, handler.storageRefPath, handler.videoResponseId, handler.actualVideoPath);
                    // Deleting the compressed copy here is possible because the upload already
                    // holds the bytes in memory. The camera original is deleted once the upload succeeds.
                    service.broadcastMediaScan(compressedPath, handler.videoPath, false);
                } else {
                    handler.service.sendFailureResult();
                    handler.service.showToast(handler.context, handler.service.getString(ResourceIds3.uploadErrorMessage));
                }
            } else {
                // Empty or unreadable output is reported as a failure to the receiver and with the
                // default failure notification.
                LogHelper.logError("VideoUploadService", "Byte array is null or zero length");
                handler.service.sendFailureResult();
                handler.service.notifyUploadStatus(handler.videoResponseId, false);
            }
            // The entry leaves the queue as soon as its upload has started, so the next entry's
            // compression can run while this upload is still in progress.
            handler.service.pendingUploads.remove();
            handler.service.startUpload(handler.service.pendingUploads.peek());
            return null;
        }
    }
}
