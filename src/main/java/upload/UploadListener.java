/*
 * Success carries only the URL; failure carries the exception and the UploadTask, and a pause
 * carries the snapshot of the upload at that moment.
 */
package upload;

import com.google.firebase.storage.UploadTask;

/**
 * Progress and outcome of one image upload (TaskFbHelper.uploadSharedTaskImage reports to it; NewTaskView
 * implements it): the download URL on success, the failure with its upload task, progress in percent,
 * and a pause.
 */
public interface UploadListener {
    void onSucceed(String url);

    void onFailed(Exception exception, UploadTask task);

    void onProgress(double progress);

    void onPaused(UploadTask.TaskSnapshot snapshot);
}
