/*
 * Tests CameraModules through RecordingPromise, which records each outcome as "resolve:<value>" or
 * "reject:<code>:<message>". The launch test gives the React context a resumed host activity and
 * calls openCameraActivity. It checks the camera was started for result 3, then builds
 * CameraActivity from the captured intent and taps its close icon. A context with no host activity
 * must be refused. The cache test calls emptyCacheFolder before and after createCameraDir, which
 * makes a "Camera" folder under the cache directory.
 */
package com.telvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import app.BaseApplication;

import com.facebook.react.bridge.BridgeReactContext;
import com.telvenor.feature.camera.CameraActivity;
import com.telvenor.rn_modules.CameraModules;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** JavaScript opens the camera for a result (request 3) and empties its cache folder. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class) // the manifest's MainApplication waits for the SDK core
public class CameraModulesTest {

    @Test
    public void cameraOpensForResultThreeAndClosingItReportsCameraClosed() throws Exception {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        BridgeReactContext react = new BridgeReactContext(RuntimeEnvironment.getApplication());
        // onHostResume gives the context a current activity; without it the module rejects, as the
        // second test shows.
        react.onHostResume(host);
        RecordingPromise promise = new RecordingPromise();

        new CameraModules(react).openCameraActivity(promise);

        assertEquals("resolve:Camera activity launched successfully", promise.await(1));
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(3, started.requestCode);
        assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());

        // Robolectric does not launch the started activity, so it is built from the exact intent
        // the module sent.
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class, started.intent).setup();
        camera.get().findViewById(com.swiggy.telvenor.R.id.crossIcon).performClick();
        assertTrue(camera.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera.get()).getResultCode());
        // Closing reports a cancelled result with "camera_closed" in the error_message extra.
        assertEquals("camera_closed", shadowOf(camera.get()).getResultIntent().getStringExtra("error_message"));
    }

    @Test
    public void withoutAnActivityTheCameraIsRefused() throws Exception {
        RecordingPromise promise = new RecordingPromise();
        // The context never gets onHostResume, so it has no current activity.
        new CameraModules(new BridgeReactContext(RuntimeEnvironment.getApplication())).openCameraActivity(promise);
        assertEquals("reject:error_message:Current activity is null", promise.await(1));
    }

    @Test
    public void emptyingTheCacheFolderDeletesThePhotosAndKeepsTheFolderAndFailsWithoutIt() throws Exception {
        BridgeReactContext react = new BridgeReactContext(RuntimeEnvironment.getApplication());
        CameraModules module = new CameraModules(react);
        RecordingPromise nothingYet = new RecordingPromise();
        // The folder does not exist yet, so emptying it must fail rather than create it.
        module.emptyCacheFolder("order-0", nothingYet);
        assertEquals("reject:error_message:result: Folder does not exist", nothingYet.await(5));

        RecordingPromise created = new RecordingPromise();
        module.createCameraDir(created);
        File folder = new File(react.getCacheDir(), "Camera");
        // createCameraDir resolves with the full path of the Camera folder under the context's
        // cache directory.
        assertEquals("resolve:" + folder.getPath(), created.await(1));
        // A 2048-byte file stands in for a photo.
        Files.write(new File(folder, "1.jpg").toPath(), new byte[2048]);

        RecordingPromise emptied = new RecordingPromise();
        module.emptyCacheFolder("order-1", emptied);

        assertEquals("resolve:Folder emptied successfully", emptied.await(5));
        // Emptying deletes the contents but keeps the folder itself.
        assertTrue(folder.isDirectory());
        assertFalse(new File(folder, "1.jpg").exists());
    }
}
