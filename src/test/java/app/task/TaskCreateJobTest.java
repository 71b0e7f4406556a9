/*
 * Runs TaskFbHelper and checks what lands under org1's nuggets, plus the outcome of a remark, a
 * failed picture upload and the copy of a picked picture. Each test first saves org1 as primary
 * organization, or signs in through SignedIn. It idles the main looper so writes finish before
 * they are read.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import bolts.Task;
import upload.UploadEndPoints;

/**
 * Creating a task as the new-task screen does: the shared_task nugget is written under the org's tasks
 * and its first checklist item under tasklist with the same key.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskCreateJobTest {

    /**
     * Reads nuggets/<kind>/<key> of org1 as a map. getResult is taken without waiting, so a read
     * that has not finished throws rather than returning null.
     */
    private static Map<String, Object> read(Context ctx, String kind, String key) {
        DataSnapshot s = Helper.clientOrgRef(ctx).child("org1").child("nuggets").child(kind).child(key).get().getResult();
        return (Map<String, Object>) s.getValue();
    }

    @Test
    public void taskNuggetAndItsFirstItemAreWritten() {
        Context ctx = RuntimeEnvironment.getApplication();
        DataUtils.savePrimaryOrganization(ctx, "org1");

        // Passes empty notes, kind tasks, an empty list, a deadline of 1_900_000_000_000 ms, a
        // planned start of 0 and the external id EXT-7. The result is the new nugget's key.
        Task<Object> created = TaskFbHelper.createTaskNugget(ctx, "Check the pumps", "", "tasks", false,
                new ArrayList<>(), 1_900_000_000_000L, 0L, "EXT-7");
        shadowOf(Looper.getMainLooper()).idle();
        String key = (String) created.getResult();
        // Adds the first text item, with no picture, at index 0 under the same key.
        Task<Object> item = TaskFbHelper.addTaskToNugget(ctx, key, "Check the pumps", null, 0);
        shadowOf(Looper.getMainLooper()).idle();

        Map<String, Object> nugget = read(ctx, "tasks", key);
        assertEquals("shared_task", nugget.get("type"));
        assertEquals("Check the pumps", nugget.get("name"));
        assertEquals(Helper.getUserUid(ctx), nugget.get("author"));
        assertEquals(1_900_000_000_000L, ((Number) nugget.get("deadline")).longValue());
        assertEquals("EXT-7", nugget.get("extId"));
        // empty notes and an unset planned start are left out
        assertFalse(nugget.containsKey("notes"));
        assertFalse(nugget.containsKey("plannedStartDate"));

        // The item task resolves to true once the checklist write has finished.
        assertTrue((Boolean) item.getResult());
        Map<String, Object> list = read(ctx, "tasklist", key);
        assertEquals(true, list.get("published"));
        // The text item is stored as element 0 of payload.tasks, and the list is marked published.
        assertEquals("Check the pumps", ((java.util.List) ((Map) list.get("payload")).get("tasks")).get(0));
    }

    /** A text item added to a task whose checklist already holds a picture item keeps that item. */
    @Test
    public void addingATextItemKeepsTheImageItems() {
        Context ctx = RuntimeEnvironment.getApplication();
        DataUtils.savePrimaryOrganization(ctx, "org1");
        // Seeds a picture item at payload/complexTasks/1 directly, standing for a checklist that
        // already holds one.
        DatabaseReference list = Helper.clientOrgRef(ctx).child("org1").child("nuggets").child("tasklist").child("t-img");
        Map<String, Object> photo = new HashMap<>();
        photo.put("title", "Photo of the gauge");
        list.child("payload").child("complexTasks").child("1").setValue(photo);
        shadowOf(Looper.getMainLooper()).idle();

        TaskFbHelper.addTaskToNugget(ctx, "t-img", "Check the pumps", null, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // The picture item must survive, so adding a text item must not replace the payload as a
        // whole.
        assertEquals("Photo of the gauge", list.child("payload").child("complexTasks").child("1").child("title").get().getResult().getValue());
        assertEquals("Check the pumps", list.child("payload").child("tasks").child("0").get().getResult().getValue());
    }

    /** A remark saved with progress "0" completes the returned task. */
    @Test
    public void remarkWithZeroProgressCompletes() {
        Context ctx = RuntimeEnvironment.getApplication();
        DataUtils.savePrimaryOrganization(ctx, "org1");
        Nugget task = new Nugget();
        task.setKey("t-remark");

        // Saves a remark on sub-task 0 with progress "0" and one picture path.
        Task remark = new TaskFbHelper().createSharedTask2(ctx, task, 0, "0", "Pump checked", "file:/a.jpg", null);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(remark.isCompleted());
        assertFalse(remark.isFaulted() || remark.isCancelled());
    }

    /** A checklist picture that the upload endpoint cannot take fails the returned task. */
    @Test
    public void failedImageUploadFailsTheTask() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SignedIn.user(activity, "orgUp", "emp-1");
        // nothing listens on port 1
        UploadEndPoints.orgUploadEndPoint = "http://127.0.0.1:1/";
        try {
            // A three-byte picture for item 1 forces an upload to the dead endpoint.
            Task<Object> item = TaskFbHelper.addTaskToNugget(activity, "t-up", "Photo of the gauge", new byte[]{1, 2, 3}, 1);
            // The failure can arrive after several looper passes. The loop idles and sleeps in 50
            // ms steps until the task completes or 5 s have passed.
            long end = System.currentTimeMillis() + 5000;
            while (!item.isCompleted() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertTrue(item.isFaulted());
        } finally {
            // The endpoint field is static, so it is reset even when the assertion fails. This
            // keeps later tests off port 1.
            UploadEndPoints.orgUploadEndPoint = "";
        }
    }

    /** A picked picture whose provider names it with folders is copied into the cache folder. */
    @Test
    public void pickedPictureIsCopiedIntoTheCacheFolder() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Registers the provider below under the authority picked.test, so the resolver's name
        // query reaches it.
        Robolectric.setupContentProvider(FolderNamedPicture.class, "picked.test");
        Uri picked = Uri.parse("content://picked.test/1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The resolver returns a real 4 by 4 PNG for the uri, so the helper has an image to
        // decode.
        shadowOf(ctx.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));

        TaskFbHelper.loadCompressedImage(ctx, picked, false, null);

        // The ../ part of the display name must be dropped. The copy lands in the cache folder as
        // picked.png, and nothing appears in its parent.
        assertTrue(new File(ctx.getCacheDir(), "picked.png").exists());
        assertFalse(new File(ctx.getCacheDir().getParentFile(), "picked.png").exists());
    }

    /** Names its one picture with a path that leads out of the folder it is copied to. */
    public static class FolderNamedPicture extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every query, whatever its uri or columns, returns one row whose display name is
         * ../picked.png.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"../picked.png"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        /**
         * Inserts, deletes and updates change nothing and report null or 0 rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
