/*
 * A foreground service that runs one PDF upload per start command. It reads the receiver, the
 * response id, the file and the storage path from the intent. It then uploads the file to Firebase
 * Storage under that path and fetches the download URL. report is the single exit for both success
 * and failure: it tells the receiver, shows a result notification, leaves the foreground and stops
 * the service for that start id.
 */
package db;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.mediaUploadService.ForegroundUploadService;

import java.io.File;

/**
 * Uploads the PDF that a form response attaches (FormView.startPdfUpload) to its storage path and
 * reports to the PdfUploadReceiver it was handed: "pdfResponseId" with "pdfUrl", or "failed".
 */
public class FormUploadService extends ForegroundUploadService {

    private static final int NOTIFICATION_ID = 4104;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // The service goes foreground before any work starts, so it can keep running while the
        // upload is in flight.
        startForegroundWithText(NOTIFICATION_ID, "Uploading PDF");
        final ResultReceiver receiver = intent.getParcelableExtra("receiverTag");
        final String responseId = intent.getStringExtra("pdfResponseId");
        Uri pdfUri = intent.getParcelableExtra("pdfUri");
        String actualPdfPath = intent.getStringExtra("actualPdfPath");
        // A plain file path is used only when no Uri was sent; if both are present, pdfUri wins.
        if (pdfUri == null && actualPdfPath != null) {
            pdfUri = Uri.fromFile(new File(actualPdfPath));
        }
        String path = intent.getStringExtra("pdfStorageRefPath");
        // A missing file, or a null or empty storage path, ends the command at once as a failure
        // with a null URL.
        if (pdfUri == null || path == null || path.isEmpty()) {
            report(receiver, responseId, null, startId);
            return START_NOT_STICKY;
        }
        final StorageReference ref = FirebaseStorage.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(this))
                .getReference().child(path);
        ref.putFile(pdfUri)
                .continueWithTask(task -> {
                    // Rethrowing the upload's exception makes the chained task fail, so a failed
                    // upload skips getDownloadUrl and reaches the listener as unsuccessful.
                    if (!task.isSuccessful()) {
                        throw task.getException();
                    }
                    return ref.getDownloadUrl();
                })
                .addOnCompleteListener(task -> report(receiver, responseId,
                        task.isSuccessful() && task.getResult() != null ? task.getResult().toString() : null, startId));
        // START_NOT_STICKY: if the process is killed mid-upload, the service is not restarted, and
        // the receiver hears nothing.
        return START_NOT_STICKY;
    }

    private void report(ResultReceiver receiver, String responseId, String downloadUrl, int startId) {
        Bundle result = new Bundle();
        result.putString("pdfResponseId", responseId);
        // failed is true exactly when no URL came back: the inputs were missing, the upload
        // failed, or the URL fetch failed.
        result.putBoolean("failed", downloadUrl == null);
        if (downloadUrl != null) {
            result.putString("pdfUrl", downloadUrl);
        }
        if (receiver != null) {
            // Result code 1 means success and 0 means failure. Without a receiver, the
            // notification and the stop still happen.
            receiver.send(downloadUrl == null ? 0 : 1, result);
        }
        showResultNotification(NOTIFICATION_ID, downloadUrl == null ? "PDF upload failed" : "PDF uploaded", downloadUrl != null);
        stopForeground(true);
        // stopSelf with this startId leaves the service running if a newer start command has
        // arrived since.
        stopSelf(startId);
    }
}
