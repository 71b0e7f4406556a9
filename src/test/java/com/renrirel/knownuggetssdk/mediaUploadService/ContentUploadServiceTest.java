/*
 * Starts each background upload service with the intent extras its callers send, lets Robolectric
 * run it, and collects every result Bundle the service sends back through a ResultReceiver.
 * Successful uploads are checked by treating the returned URL as a file URI and reading the stored
 * bytes back, and failures by the failed flag and the ids echoed in the Bundle. Results arrive on
 * the main looper, so each test idles that looper after starting a service; for the video and the
 * unreachable endpoint, whose work runs on other threads, it polls with short sleeps. All
 * receivers of one test add to the same results list, and JUnit builds a new test instance per
 * test method, so every test starts with an empty list.
 */
package com.renrirel.knownuggetssdk.mediaUploadService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.renrirel.knownuggetssdk.SignedIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import upload.UploadEndPoints;

/** A form's file or video goes up to Firebase Storage in the background upload services. */
@RunWith(RobolectricTestRunner.class)
public class ContentUploadServiceTest {

    /**
     * Results in arrival order; tests read them by index.
     */
    private final List<Bundle> results = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    /** A receiver that keeps each result the service sends. */
    private ResultReceiver receiver() {
        // The Handler binds delivery to the main looper, so onReceiveResult runs only when that
        // looper is idled.
        return new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                results.add(resultData);
            }
        };
    }

    /** Starts the service as FormView does for a picked file, and lets it run. */
    private void upload(Uri file, String responseId) {
        // Same extras for every call except the path, the response id and the storage path built
        // from it.
        Intent intent = new Intent(app, OtherFileUploadService.class);
        intent.putExtra("receiverTag", receiver());
        intent.putExtra("contentType", "application/pdf");
        intent.putExtra("actualContentPath", file.toString());
        intent.putExtra("contentResponseId", responseId);
        intent.putExtra("isFromCamera", false);
        // Storage path is forms/f1/<responseId>.pdf; the first test checks that the stored file
        // ends with it.
        intent.putExtra("gsStoragePath", "forms/f1/" + responseId + ".pdf");
        intent.putExtra("mimeType", "application/pdf");
        intent.putExtra("fileName", "menu.pdf");
        intent.putExtra("md5", "md5-1");
        // create() then startCommand with flags 0 and start id 1 hands the intent to the service
        // as the system would.
        Robolectric.buildService(OtherFileUploadService.class, intent).create().startCommand(0, 1);
        // Runs the queued receiver callbacks; the test expects the single result to have arrived
        // by then.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The file lands in Storage and the receiver gets its download URL under the response id. */
    @Test
    public void aFileIsUploadedAndItsUrlReachesTheReceiver() throws Exception {
        File picked = new File(app.getFilesDir(), "menu.pdf");
        // A real file under the app's files dir, so the file URI resolves and can be read.
        Files.write(picked.toPath(), "%PDF-1.4 menu".getBytes(StandardCharsets.UTF_8));

        upload(Uri.fromFile(picked), "r1");

        assertEquals(1, results.size());
        Bundle result = results.get(0);
        assertFalse(result.getBoolean("failed"));
        assertEquals("r1", result.getString("responseId"));
        assertEquals("menu.pdf", result.getString("fileName"));
        // The URL is parsed as a URI and only its path is used to open the stored copy.
        File stored = new File(Uri.parse(result.getString("url")).getPath());
        assertTrue(stored.getPath().endsWith("forms/f1/r1.pdf"));
        assertEquals("%PDF-1.4 menu", new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));
    }

    /** A file that cannot be read is reported as failed, with the content type the form needs. */
    @Test
    public void anUnreadableFileIsReportedAsFailed() {
        // gone.pdf is never written, so reading it fails and a failed result is expected.
        upload(Uri.fromFile(new File(app.getFilesDir(), "gone.pdf")), "r2");

        assertEquals(1, results.size());
        assertTrue(results.get(0).getBoolean("failed"));
        assertEquals("r2", results.get(0).getString("responseId"));
        // The failed result still carries the content type sent in the intent.
        assertEquals("application/pdf", results.get(0).getString("contentType"));
    }
    /** A video is compressed into the app's movies folder, then uploaded; its URL reaches the receiver. */
    @Test
    public void aVideoIsUploadedAndItsUrlReachesTheReceiver() throws Exception {
        File video = new File(app.getFilesDir(), "clip.mp4");
        Files.write(video.toPath(), "mp4 clip".getBytes(StandardCharsets.UTF_8));
        Intent intent = new Intent(app, VideoUploadService.class);
        intent.putExtra("receiverTag", receiver());
        // The video service takes a plain file path, not a URI string like the file service.
        intent.putExtra("actualVideoPath", video.getPath());
        intent.putExtra("videoResponseId", "v1");
        intent.putExtra("isVideoFromCamera", false);
        intent.putExtra("videoStorageRefPath", "forms/f1/v1.mp4");
        Robolectric.buildService(VideoUploadService.class, intent).create().startCommand(0, 1);
        // compression and the file read run on background threads
        for (int i = 0; i < 50 && results.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(1, results.size());
        assertEquals("v1", results.get(0).getString("videoResponseId"));
        // The video result uses videoResponseId and videoUrl, not the keys of the file result.
        File stored = new File(Uri.parse(results.get(0).getString("videoUrl")).getPath());
        assertTrue(stored.getPath().endsWith("forms/f1/v1.mp4"));
        assertEquals("mp4 clip", new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));
    }

    /** A picked image that can no longer be read is reported as failed, not left waiting. */
    @Test
    public void anUnreadableImageIsReportedAsFailed() {
        Intent intent = new Intent(app, ContentUploadService.class);
        intent.putExtra("receiverTag", receiver());
        // contentType "imageType" makes this a picked image, with a file that does not exist.
        intent.putExtra("contentType", "imageType");
        intent.putExtra("actualContentPath", Uri.fromFile(new File(app.getFilesDir(), "gone.jpg")).toString());
        intent.putExtra("contentResponseId", "r3");
        intent.putExtra("isFromCamera", false);
        intent.putExtra("gsStoragePath", "forms/f1/r3.jpg");
        intent.putExtra("mimeType", "image/jpeg");
        intent.putExtra("fileName", "gone.jpg");
        intent.putExtra("md5", "md5-3");
        Robolectric.buildService(ContentUploadService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, results.size());
        assertTrue(results.get(0).getBoolean("failed"));
        assertEquals("r3", results.get(0).getString("responseId"));
    }

    /** A form's PDF that cannot be uploaded is reported as failed, not as the earlier file at its path. */
    @Test
    public void aFailedPdfUploadIsNotReportedAsTheEarlierFile() throws Exception {
        File pdf = new File(app.getFilesDir(), "form.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4 form".getBytes(StandardCharsets.UTF_8));
        // Both calls use response id p1 and the same storage path; the first stores a file there,
        // the second points at a missing file and must fail rather than report the stored one.
        uploadPdf(Uri.fromFile(pdf));
        uploadPdf(Uri.fromFile(new File(app.getFilesDir(), "gone.pdf")));

        assertEquals(2, results.size());
        assertFalse(results.get(0).getBoolean("failed"));
        assertTrue(results.get(1).getBoolean("failed"));
    }

    private void uploadPdf(Uri pdf) {
        Intent intent = new Intent(app, db.FormUploadService.class);
        intent.putExtra("receiverTag", receiver());
        // The PDF is passed as a Uri Parcelable under pdfUri, not as a string.
        intent.putExtra("pdfUri", pdf);
        intent.putExtra("pdfResponseId", "p1");
        intent.putExtra("pdfStorageRefPath", "forms/f1/p1.pdf");
        Robolectric.buildService(db.FormUploadService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A file the upload endpoint cannot take is reported as failed, not left waiting. */
    @Test
    public void aFileTheEndpointCannotTakeIsReportedAsFailed() throws Exception {
        // Signs a user in with a throwaway activity before the upload is started.
        SignedIn.user(Robolectric.buildActivity(Activity.class).setup().get(), "orgUp", "emp-1");
        File picked = new File(app.getFilesDir(), "notes.pdf");
        Files.write(picked.toPath(), "%PDF-1.4 notes".getBytes(StandardCharsets.UTF_8));
        // nothing listens on port 1
        UploadEndPoints.orgUploadEndPoint = "http://127.0.0.1:1/";
        try {
            Intent intent = new Intent(app, ContentUploadService.class);
            intent.putExtra("receiverTag", receiver());
            intent.putExtra("contentType", "application/pdf");
            intent.putExtra("actualContentPath", Uri.fromFile(picked).toString());
            intent.putExtra("contentResponseId", "r4");
            intent.putExtra("isFromCamera", false);
            intent.putExtra("gsStoragePath", "forms/f1/r4.pdf");
            intent.putExtra("mimeType", "application/pdf");
            intent.putExtra("fileName", "notes.pdf");
            intent.putExtra("md5", "md5-4");
            Robolectric.buildService(ContentUploadService.class, intent).create().startCommand(0, 1);
            // Same bounded poll as the video test, since the request to the endpoint runs off the
            // main thread.
            for (int i = 0; i < 50 && results.isEmpty(); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            UploadEndPoints.orgUploadEndPoint = "";
        }

        assertEquals(1, results.size());
        // One failed result, with nothing left pending.
        assertTrue(results.get(0).getBoolean("failed"));
    }
}
