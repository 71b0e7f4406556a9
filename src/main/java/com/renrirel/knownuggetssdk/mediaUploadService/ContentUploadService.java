/*
 * Runs uploads of content URIs to Firebase Storage as a foreground service, one at a time.
 * onStartCommand reads the request extras, shows a foreground notification and adds the arguments
 * to a queue as a map. The queue's head starts at once if the queue was empty, and each later
 * entry starts when the upload before it succeeds or fails. startUpload copies the head entry into
 * instance fields, then uploadContent sends the bytes through FileUploader or puts them to a
 * storage reference, decoding and scaling images first. Results go back through each entry's
 * ResultReceiver, progress goes out on EventBus, and a connectivity receiver stops the service
 * when the network drops.
 */
package com.renrirel.knownuggetssdk.mediaUploadService;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.webkit.MimeTypeMap;

import org.greenrobot.eventbus.EventBus;

import config.UploadConfig;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.bus.events.UploadProgressEvent;
import com.renrirel.knownuggetssdk.utils.FileUploader;
import com.renrirel.knownuggetssdk.utils.BitmapUtils;
import com.renrirel.knownuggetssdk.utils.FileUtils;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.io.InputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

@Instrumented
public class ContentUploadService extends ForegroundUploadService {
    // System actualContent provider path
    private String actualContentPath;
    /**
     * Path under the bucket root for the current entry, passed to uploadContent as gsPath.
     */
    private String storagePath;
    /**
     * Sticky intent returned when the receiver is registered; while it is non-null, the next
     * connectivity broadcast is treated as the registration-time delivery and skipped.
     */
    private Intent connectivityIntent;
    private boolean fromCamera = false;
    /**
     * Receiver of the current queue entry; success and failure bundles are both sent to it with
     * result code 0, and failure is marked by the "failed" key.
     */
    private ResultReceiver resultReceiver;
    private ConnectivityReceiver connectivityReceiver;
    private IntentFilter connectivityFilter;
    private String contentType;   //fileType
    private String mimeType;
    private String fileName;
    private String md5 = "";
    /**
     * sendFailureBroadcast reads this field and contentType, not its arguments, so both must
     * already hold the current entry's values from startUpload.
     */
    private String responseId = ""; //upload response source id
    /**
     * FIFO of argument maps; the head is the upload in progress and stays queued until
     * dequeueUpload removes it when that upload ends.
     */
    private Queue<HashMap> pendingUploads = new LinkedList<>();
    /**
     * Set only on the storage path; the FileUploader path leaves it holding whatever an earlier
     * storage upload assigned.
     */
    UploadTask uploadTask;


    /**
     * Started-only service: binding is not supported.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancelling the running storage task makes its listeners skip success and failure reporting,
     * and the posted event marks the upload as cancelled.
     */
    @Override
    public void onDestroy() {
        if (uploadTask != null) {
            uploadTask.cancel();
            LogInstrumentation.d("serviceCancelled", "cancelled");
        }

        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }

        EventBus.getDefault().post(new UploadProgressEvent(false, true));
        super.onDestroy();
    }

    public class ConnectivityReceiver extends BroadcastReceiver {

        private boolean isConnectivityChange(Intent intent) {
            final String action = intent.getAction();
            return ConnectivityManager.CONNECTIVITY_ACTION.equals(action);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            //first call onReceive is called upon registration
            if (isConnectivityChange(intent)) {
                // The skipped delivery is cleared here, so every later connectivity change is
                // evaluated.
                if (connectivityIntent != null) {
                    connectivityIntent = null;
                    return;
                }

                ConnectivityManager cm =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // A missing ConnectivityManager counts as no network.
                NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;
                boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

                if (isConnected) {
                    context.sendBroadcast(new Intent("INTERNET_AVAILABLE"));
                } else {
                    context.sendBroadcast(new Intent("INTERNET_UNAVAILABLE"));
                    // Stopping the service runs onDestroy, which cancels the upload in progress.
                    stopSelf();
                }

            }
        }
    }

    /**
     * Returns the storage task, or null on the FileUploader path and when reading or decoding
     * fails; callers learn the outcome only through the broadcasts and events.
     */
    private UploadTask uploadContent(final Context context, final Uri imageUri, String gsPath, final String responseId, final String contentType, final String mimeType, final String fileName, final String md5) {

        // The storage bucket name comes from the SDK's Firebase app options.
        final FirebaseOptions options = KnowNuggetsSDK.getInstance().getAppInstance(context).getOptions();

        // The file uploader path reads the whole stream into memory. If opening or reading fails,
        // the failure is reported and nothing is sent. This path reports no progress; a failed
        // upload is reported as a failure.
        if (UploadConfig.INSTANCE.useFileUploader()) {

            byte[] contentBytes = new byte[0];
            try {
                InputStream iStream = context.getContentResolver().openInputStream(imageUri);
                // The stream is read to its end.
                contentBytes = FileUtils.readAll(iStream);
                iStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                onUploadFailed(mimeType, fileName, responseId, contentType);
                return null;
            }

            // The extension is taken from the URI path, e.g. a path ending in clip.mp4 gives
            // "mp4".
            FileUploader.Companion.startUpload(
                    context,
                    0,
                    contentBytes,
                    options.getStorageBucket(),
                    new FileUploader.UploadSuccessListener() {
                        @Override
                        public void onDataSuccess(HashMap dataMap) {
                            String downloadUrl = "";
                            // A missing or non-string "url" leaves the broadcast URL empty.
                            if (dataMap.containsKey("url") && dataMap.get("url") instanceof String) {
                                downloadUrl = String.valueOf(dataMap.get("url"));
                            }

                            // Dequeuing before finishUpload lets it see an empty queue after the
                            // last upload and leave the foreground state.
                            dequeueUpload();

                            finishUpload(responseId, true); //end foreground service

                            sendSuccessBroadcast(downloadUrl, responseId, contentType, mimeType, fileName, imageUri, md5);

                            // peek, not poll: the next entry stays at the head while it runs.
                            if (pendingUploads != null && pendingUploads.size() > 0) {
                                startUpload(pendingUploads.peek());
                            }

                            // Only non-image uploads post progress events, so only they get the
                            // final 100.
                            if (!contentType.equals("imageType"))
                                EventBus.getDefault().post(new UploadProgressEvent(100, false, false));

                        }

                        @Override
                        public void onDataFailed() {
                            onUploadFailed(mimeType, fileName, responseId, contentType);
                        }
                    }
                    , MimeTypeMap.getFileExtensionFromUrl(imageUri.getEncodedPath()),
                    contentType,
                    mimeType
            );

            return null;

        } else {

            String bucket;
            bucket = options.getStorageBucket();
            FirebaseStorage storage = FirebaseStorage.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context));
            final StorageReference storageRef = storage.getReferenceFromUrl("gs://" + bucket).child(gsPath);
            LogInstrumentation.d("contentPath", storageRef.toString());
            try {
                LogInstrumentation.d("contentPath resolved",  "" + URLDecoder.decode(storageRef.toString(), "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            final StorageMetadata.Builder metadata = new StorageMetadata.Builder();
            // Images are declared as image/jpeg; other content keeps the caller's MIME type.
            if (contentType != null && contentType.equals("imageType")) {
                metadata.setContentType("image/jpeg");
            } else {
                metadata.setContentType(mimeType);
            }
            metadata.setCustomMetadata("bucket", bucket);
            metadata.setCustomMetadata("responseId", responseId);

            // Kept outside the try so the listeners can recycle both bitmaps when the upload ends.
            Bitmap bitmap = null;
            Bitmap reducedBitmap = null;
            if (contentType.equals("imageType")) {
                byte[] imageBytes = new byte[0];
                try {
                    bitmap = BitmapUtils.decodeBitmapFromUri(context, imageUri);
                    // The scaled copy is what gets encoded and sent, keeping the upload smaller
                    // than the source image.
                    reducedBitmap = BitmapUtils.scaleBitmapDown(bitmap);
                    imageBytes = BitmapUtils.bitmapToBytes(reducedBitmap);
                    uploadTask = storageRef.putBytes(imageBytes, metadata.build());
                } catch (Exception e) {
                    e.printStackTrace();
                    onUploadFailed(mimeType, fileName, responseId, contentType);
                    return null;
                }
                // Logs the size of the encoded image.
                LogInstrumentation.d("imageSize", "imageSize " + imageBytes.length);
            } else {
                // Non-image uploads announce 0% before the file upload starts.
                EventBus.getDefault().post(new UploadProgressEvent(0, false, false));
                try {
                    uploadTask = storageRef.putFile(imageUri, metadata.build());
                } catch (Exception e) {
                    e.printStackTrace();
                    onUploadFailed(mimeType, fileName, responseId, contentType);
                    return uploadTask;
                }
            }

            // No listeners are attached when no task exists.
            if (uploadTask == null)
                return null;

            // final copies recycled by the listeners once the upload ends
            final Bitmap originalBitmap = bitmap;
            final Bitmap scaledBitmap = reducedBitmap;
            // Shared by the upload failure path and the URL-fetch failure path, so bitmaps are
            // recycled and the failure reported in one place.
            final OnFailureListener failureListener = new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    exception.printStackTrace();
                    if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
                        scaledBitmap.recycle();
                    }

                    if (originalBitmap != null && !originalBitmap.isRecycled()) {
                        originalBitmap.recycle();
                    }
                    onUploadFailed(mimeType, fileName, responseId, contentType);
                }
            };

            uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onProgress(UploadTask.TaskSnapshot data) {

                    // After a cancel, late progress callbacks update neither the notification nor
                    // the event bus.
                    if (!uploadTask.isCanceled()) {
                        updateProgressNotification(responseId.hashCode(), "Uploading", data.getBytesTransferred(), data.getTotalByteCount());

                        if (!contentType.equals("imageType")) {
                            // Multiplying before dividing keeps precision: 512 of 2048 bytes gives
                            // 25; a zero total gives 0 instead of dividing by zero.
                            int progress = data.getTotalByteCount() > 0 ? (int) ((data.getBytesTransferred() * 100) / data.getTotalByteCount()) : 0;
                            EventBus.getDefault().post(new UploadProgressEvent(progress, false, false));
                        }
                    }
                }
            }).addOnFailureListener(failureListener).onSuccessTask(new SuccessContinuation<UploadTask.TaskSnapshot, Uri>() {
                // Runs only after the bytes are stored; the resulting task completes with the
                // download URL, and an upload failure passes through to the listeners below.
                @Override
                public Task<Uri> then(final UploadTask.TaskSnapshot taskSnapshot) {
                    return storageRef.getDownloadUrl();
                }
            }).addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
                        scaledBitmap.recycle();
                    }

                    if (originalBitmap != null && !originalBitmap.isRecycled()) {
                        originalBitmap.recycle();
                    }
                    // A cancelled upload is neither dequeued nor reported, and the next entry is
                    // not started from here.
                    if (!uploadTask.isCanceled()) {

                        dequeueUpload();

                        // Called after dequeueUpload for the same reason as on the FileUploader
                        // path.
                        finishUpload(responseId, true); //end foreground service

                        sendSuccessBroadcast(uri.toString(), responseId, contentType, mimeType, fileName, imageUri, md5);

                        if (pendingUploads != null && pendingUploads.size() > 0) {
                            startUpload(pendingUploads.peek());
                        }

                        if (!contentType.equals("imageType"))
                            EventBus.getDefault().post(new UploadProgressEvent(100, false, false));
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    // Upload failures are handled above; this covers a failed URL fetch.
                    if (uploadTask.isSuccessful()) {
                        failureListener.onFailure(exception);
                    }
                }
            }).addOnCanceledListener(new OnCanceledListener() {
                @Override
                public void onCanceled() {
                    // Posts the same cancelled event as onDestroy.
                    EventBus.getDefault().post(new UploadProgressEvent(false, true));
                }
            });
        }

        return uploadTask;
    }

    /**
     * Turns the stored URI string back into a Uri; the returned task is not kept here.
     */
    private void uploadFile(Context context, String uriAsString, String storagePath, String responseId, String contentType, String mimeType, String fileName, String md5) {
        Uri filePath = Uri.parse(uriAsString);
        uploadContent(context, filePath, storagePath, responseId, contentType, mimeType, fileName, md5);
    }

    /**
     * Bundle keys mirror the success bundle minus url and md5, plus failed=true.
     */
    private void sendFailureBroadcast(String mimeType, String fileName) {
        Bundle b = new Bundle();
        b.putString("responseId", responseId);
        b.putBoolean("failed", true);
        b.putString("contentType", contentType);
        b.putString("fileName", fileName);
        b.putString("mimeType", mimeType);

        if (resultReceiver != null)
            resultReceiver.send(0, b);
    }

    /**
     * Reached from every failure path on both upload routes, including read and decode errors
     * before any task exists.
     */
    private void onUploadFailed(String mimeType, String fileName, String responseId, String contentType) {
        // Skips cancelled uploads, so a cancel is not reported as a failure.
        if (uploadTask != null && uploadTask.isCanceled()) {
            return;
        }

        // Dequeue first so finishUpload sees the remaining count and only leaves the foreground
        // when nothing is left.
        dequeueUpload();

        sendFailureBroadcast(mimeType, fileName);

        finishUpload(responseId, false); //end foreground service

        // Non-image uploads get a final 100 with the error flag set.
        if (!contentType.equals("imageType"))
            EventBus.getDefault().post(new UploadProgressEvent(100, true, false));

        if (pendingUploads != null && pendingUploads.size() > 0) {
            // The next entry starts even after a failure, so one bad file does not stall the
            // queue.
            startUpload(pendingUploads.peek());
        }
    }

    /**
     * Keys match those of the failure bundle, with the download URL and md5 added.
     */
    private void sendSuccessBroadcast(String url, String responseId, String contentType, String mimeType, String fileName, Uri uri, String md5) {
        Bundle b = new Bundle();
        b.putString("url", url);
        b.putString("responseId", responseId);
        b.putString("contentType", contentType);
        b.putString("fileName", fileName);
        b.putString("mimeType", mimeType);
        b.putString("md5", md5);

        if (resultReceiver != null)
            resultReceiver.send(0, b);
    }

    private void finishUpload(String responseId, boolean success) {
        finishUploadWithMessage(responseId,success,"");
    }

    /**
     * An empty message selects the default success or failure text; the result notification uses
     * the responseId hash, the same id as the progress and foreground notifications.
     */
    private void finishUploadWithMessage(String responseId, boolean success, String message) {
        cancelNotification();
        if(message.isEmpty()) {
            message = success ? "Successfully uploaded" : "Failed to upload";
        }
        showResultNotification(responseId.hashCode(), message, success);
        // stopForeground(false) leaves the result notification visible while the service stays
        // alive.
        if (pendingUploads.size() == 0) {
            stopForeground(false);
        }
    }

    /**
     * Map keys match the intent extra names, so startUpload reads them back the same way
     * onStartCommand reads the intent.
     */
    private void enqueueUpload(String actualContentPath,
                               boolean fromCamera,
                               String storagePath,
                               ResultReceiver receiverTag,
                               String responseId,
                               String contentType,
                               String mimeType,
                               String fileName,
                               String md5) {
        final HashMap uploadArgs = new HashMap();
        uploadArgs.put("actualContentPath", actualContentPath);
        uploadArgs.put("isFromCamera", fromCamera);
        uploadArgs.put("gsStoragePath", storagePath);
        uploadArgs.put("receiverTag", receiverTag);
        uploadArgs.put("contentResponseId", responseId);
        uploadArgs.put("contentType", contentType);
        uploadArgs.put("mimeType", mimeType);
        uploadArgs.put("fileName", fileName);
        uploadArgs.put("md5", md5);

        pendingUploads.add(uploadArgs);

        // A size of one means nothing was running; otherwise the current upload's completion
        // starts this entry later.
        if (pendingUploads.size() == 1) {
            LogInstrumentation.d("ContentUploadService", "starting " + pendingUploads.size());
            startUpload(uploadArgs);
        }
    }

    /**
     * Overwrites the shared per-upload fields; isFromCamera must be present, since unboxing a
     * missing value would throw.
     */
    private void startUpload(HashMap uploadArgs) {
        if (uploadArgs == null)
            return;

        actualContentPath = (String) uploadArgs.get("actualContentPath");
        fromCamera = (Boolean) uploadArgs.get("isFromCamera");
        storagePath = (String) uploadArgs.get("gsStoragePath");
        resultReceiver = (ResultReceiver) uploadArgs.get("receiverTag");
        responseId = (String) uploadArgs.get("contentResponseId");
        contentType = (String) uploadArgs.get("contentType");
        mimeType = (String) uploadArgs.get("mimeType");
        fileName = (String) uploadArgs.get("fileName");
        md5 = (String) uploadArgs.get("md5");
        uploadFile(getBaseContext(), actualContentPath, storagePath, responseId, contentType, mimeType, fileName, md5);
    }

    /**
     * Removes the head entry; an empty queue is left as is.
     */
    private void dequeueUpload() {
        if (pendingUploads != null && !pendingUploads.isEmpty())
            pendingUploads.remove();
    }

    /**
     * The contentResponseId extra is required: its hash is the notification id, and every start
     * goes through the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        String actualContentPath = intent.getStringExtra("actualContentPath");
        String contentType = intent.getStringExtra("contentType");
        boolean fromCamera = intent.getBooleanExtra("isFromCamera", false);
        String storagePath = intent.getStringExtra("gsStoragePath");
        ResultReceiver resultReceiver = intent.getParcelableExtra("receiverTag");
        String responseId = intent.getStringExtra("contentResponseId");
        LogInstrumentation.d("CONTENT_IDDDD", "SERVICE CUS " + responseId);
        String mimeType = intent.getStringExtra("mimeType");
        String fileName = intent.getStringExtra("fileName");
        String md5 = intent.getStringExtra("md5");

        int notification_id = responseId.hashCode();
        startForegroundWithText(notification_id, "Starting upload");
        LogInstrumentation.d("ContentUploadService","hascode "+notification_id);
        enqueueUpload(actualContentPath, fromCamera, storagePath, resultReceiver, responseId, contentType, mimeType, fileName, md5);
        connectivityReceiver = new ConnectivityReceiver();
        connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registration returns the current sticky connectivity intent, which marks the first
        // onReceive call to be skipped.
        connectivityIntent = registerReceiver(connectivityReceiver, connectivityFilter);
        // Asks the system to redeliver the last intent if the process is killed before the upload
        // finishes.
        return Service.START_REDELIVER_INTENT | Service.START_FLAG_RETRY;
    }
}
