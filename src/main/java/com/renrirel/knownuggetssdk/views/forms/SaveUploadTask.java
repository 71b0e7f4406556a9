/*
 * Resolves a picked content URI to a file path off the main thread and records the content
 * response in the FormView. It then starts ContentUploadService with the upload details and a
 * result receiver. A background task chains into a continuation on the UI thread, so every
 * FormView call happens after the path lookup finishes. When skipUpload is true, run does nothing.
 * A failed or cancelled lookup, or a null result, shows the generic error toast.
 */
package com.renrirel.knownuggetssdk.views.forms;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import com.renrirel.knownuggetssdk.mediaUploadService.ContentUploadService;
import com.renrirel.knownuggetssdk.utils.Md5Hasher;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import app.forms.helper.FormViewHelper;
import resources.StringIds;
import bolts.Continuation;
import bolts.Task;

class SaveUploadTask implements Runnable {
    private FormView formView;
    private String contentPath;
    private String contentType;
    private boolean isFromCamera;
    private String fileName;
    private String gsStoragePath;
    private boolean skipUpload;

    SaveUploadTask(FormView formView, boolean skipUpload, String contentPath, String contentType, String fileName, String gsStoragePath, boolean isFromCamera) {
        this.formView = formView;
        this.skipUpload = skipUpload;
        this.contentPath = contentPath;
        this.contentType = contentType;
        this.fileName = fileName;
        this.gsStoragePath = gsStoragePath;
        this.isFromCamera = isFromCamera;
    }


    public void run() {

        if (!skipUpload) {
            // The single URI goes into a list because getFilePaths takes a list; only the first
            // resolved path is used below.
            ArrayList<Uri> uris = new ArrayList<>();
            uris.add(Uri.parse(contentPath));
            // Resolve the file in the background, then start the upload on the UI thread
            Task.callInBackground(
                    new Callable<ArrayList<String>>() {
                        public ArrayList<String> call() {
                            return FormViewHelper.getFilePaths(formView.getContext(), uris);
                        }
                    }).continueWith(new Continuation<ArrayList<String>, Void>() {
                @Override
                public Void then(Task<ArrayList<String>> task) {

                    // Hiding the progress first makes it disappear on success, failure and
                    // cancellation alike.
                    formView.hideProgress();
                    if (!task.isCancelled() && !task.isFaulted()) {
                        if (task.getResult() != null) {
                            String path = task.getResult().get(0);
                            // Records the resolved local path against the view's current content
                            // response id before the upload service is started.
                            formView.updateContentResponse(null, path, formView.getContentResponseId(), false, contentType, fileName, gsStoragePath);
                            Intent intent = new Intent(formView.getContext(), ContentUploadService.class);
                            // The receiver is a FormView inner class bound to this view, and its
                            // Handler is on the main looper, so upload results are delivered on
                            // the UI thread.
                            intent.putExtra("receiverTag", formView.new ContentUploadReceiver(new Handler(Looper.getMainLooper())));
                            intent.putExtra("contentType", contentType);
                            intent.putExtra("actualContentPath", contentPath);
                            intent.putExtra("contentResponseId", formView.getContentResponseId());
                            intent.putExtra("isFromCamera", isFromCamera);
                            // This extra takes the view's getGsStoragePath(); the task's own
                            // gsStoragePath field only goes to updateContentResponse above.
                            intent.putExtra("gsStoragePath", formView.getGsStoragePath());
                            // The mime type comes from the content resolver or the file extension,
                            // falling back to image/jpeg when neither is known.
                            String mimeType = formView.getContext().getContentResolver().getType(Uri.parse(contentPath));
                            if (mimeType == null) {
                                // Example: a path ending in ".png" gives the extension "png",
                                // which the MimeTypeMap lookup turns into "image/png".
                                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
                            }
                            intent.putExtra("mimeType", mimeType != null ? mimeType : "image/jpeg");
                            // The hash is computed from formView.getContentFile(), not from path,
                            // and it is computed a second time for the log line below.
                            intent.putExtra("md5", Md5Hasher.getMd5(formView.getContentFile()));
                            LogInstrumentation.d("md5StringStart", Md5Hasher.getMd5(formView.getContentFile()) + "");
                            // A background app may only start the service as a foreground service
                            if (!formView.isAppInForeground()) {
                                formView.getContext().startForegroundService(intent);
                            } else {
                                formView.getContext().startService(intent);
                            }
                        } else {
                            // A null result list and a failed or cancelled lookup both end in the
                            // same error toast.
                            formView.showToast(StringIds.errorMessage);
                        }
                    } else {
                        formView.showToast(StringIds.errorMessage);
                    }
                    // The continuation's result type is Void, so null is the only value it can
                    // return.
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }

    }

}
