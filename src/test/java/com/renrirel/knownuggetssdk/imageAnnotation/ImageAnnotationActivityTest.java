/*
 * Exercises the image annotation screen with real files in a temporary folder. picture writes a
 * 400 by 300 PNG, open launches the activity with the source and destination paths, and touch
 * sends synthetic motion events to the drawing view. The image loads in the background, so every
 * test first calls waitForPicture, which idles the main looper until the drawing view accepts a
 * touch. The tests then draw or undo a stroke and press done, and check the result code, the
 * is_edited extra and whether the edited file was written. A gallery uri that cannot be read must
 * cancel instead.
 */
package com.renrirel.knownuggetssdk.imageAnnotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.renrirel.knownuggetssdk.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/** Annotating a captured picture before it is sent (forms, tasks, messages, leave requests). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the manifest's MainApplication waits for the SDK core
public class ImageAnnotationActivityTest {

    /**
     * TemporaryFolder gives each test a fresh directory, so photo.png and edited.jpg can be
     * created again in every test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ImageAnnotationActivity open(File image, File edited) {
        Intent intent = new Intent()
                .putExtra("image_path", image.getPath())
                .putExtra("edited_image_path", edited.getPath());
        return Robolectric.buildActivity(ImageAnnotationActivity.class, intent).setup().get();
    }

    private File picture() throws Exception {
        File file = folder.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Relies on a fixed layout: the first child of the content frame is a group whose first child
     * is the drawing surface. A layout change would send the touches to the wrong view.
     */
    private static View drawingView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** Waits for the picture to load in the background (a touch is taken only once it shows). */
    private static boolean touch(Activity activity, int action, float x, float y) {
        // Down time and event time are both now; the last argument is a zero meta state.
        long now = SystemClock.uptimeMillis();
        return drawingView(activity).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void waitForPicture(Activity activity) throws InterruptedException {
        // Tries up to 100 times with 50 ms pauses, about 5 seconds. It stops early if the activity
        // finishes, as it does for an unreadable image, and on the first ACTION_CANCEL the view
        // reports as handled. On a timeout the test carries on and its later asserts fail.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (touch(activity, MotionEvent.ACTION_CANCEL, 0, 0)) {
                return;
            }
            Thread.sleep(50);
        }
    }

    @Test
    public void drawingWritesTheEditedCopy() throws Exception {
        // newFile creates an empty file, so a length above zero later proves the edited copy was
        // written.
        File edited = folder.newFile("edited.jpg");
        ImageAnnotationActivity activity = open(picture(), edited);
        waitForPicture(activity);

        // DOWN, MOVE and UP make one stroke from (50, 50) to (120, 90).
        touch(activity, MotionEvent.ACTION_DOWN, 50, 50);
        touch(activity, MotionEvent.ACTION_MOVE, 120, 90);
        touch(activity, MotionEvent.ACTION_UP, 120, 90);
        activity.findViewById(R.id.annotation_done).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(shadow.getResultIntent().getBooleanExtra("is_edited", false));
        assertTrue(edited.length() > 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void undoneStrokeLeavesThePictureUnedited() throws Exception {
        File edited = folder.newFile("edited.jpg");
        ImageAnnotationActivity activity = open(picture(), edited);
        waitForPicture(activity);

        touch(activity, MotionEvent.ACTION_DOWN, 50, 50);
        touch(activity, MotionEvent.ACTION_UP, 60, 60);
        // Undo removes the only stroke, so done must report is_edited false and leave the file at
        // length 0.
        activity.findViewById(R.id.annotation_undo).performClick();
        activity.findViewById(R.id.annotation_done).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("is_edited", true));
        assertEquals(0, edited.length());
    }

    @Test
    public void unreadablePickedImageCancels() throws Exception {
        // missing.jpg is never created. The picked-image form of the intent gives a uri marked as
        // a gallery image instead of image_path.
        Intent intent = new Intent()
                .putExtra("image_uri", Uri.fromFile(new File(folder.getRoot(), "missing.jpg")))
                .putExtra("is_gallery_img", true)
                .putExtra("edited_image_path", folder.newFile("edited.jpg").getPath());
        ImageAnnotationActivity activity = Robolectric.buildActivity(ImageAnnotationActivity.class, intent).setup().get();
        waitForPicture(activity);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
