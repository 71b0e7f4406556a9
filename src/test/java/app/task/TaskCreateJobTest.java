package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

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

    private static Map<String, Object> read(Context ctx, String kind, String key) {
        DataSnapshot s = Helper.clientOrgRef(ctx).child("org1").child("nuggets").child(kind).child(key).get().getResult();
        return (Map<String, Object>) s.getValue();
    }

    @Test
    public void taskNuggetAndItsFirstItemAreWritten() {
        Context ctx = RuntimeEnvironment.getApplication();
        DataUtils.savePrimaryOrganization(ctx, "org1");

        Task<Object> created = TaskFbHelper.createTaskNugget(ctx, "Check the pumps", "", "tasks", false,
                new ArrayList<>(), 1_900_000_000_000L, 0L, "EXT-7");
        shadowOf(Looper.getMainLooper()).idle();
        String key = (String) created.getResult();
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

        assertTrue((Boolean) item.getResult());
        Map<String, Object> list = read(ctx, "tasklist", key);
        assertEquals(true, list.get("published"));
        assertEquals("Check the pumps", ((java.util.List) ((Map) list.get("payload")).get("tasks")).get(0));
    }

    /** A text item added to a task whose checklist already holds a picture item keeps that item. */
    @Test
    public void addingATextItemKeepsTheImageItems() {
        Context ctx = RuntimeEnvironment.getApplication();
        DataUtils.savePrimaryOrganization(ctx, "org1");
        DatabaseReference list = Helper.clientOrgRef(ctx).child("org1").child("nuggets").child("tasklist").child("t-img");
        Map<String, Object> photo = new HashMap<>();
        photo.put("title", "Photo of the gauge");
        list.child("payload").child("complexTasks").child("1").setValue(photo);
        shadowOf(Looper.getMainLooper()).idle();

        TaskFbHelper.addTaskToNugget(ctx, "t-img", "Check the pumps", null, 0);
        shadowOf(Looper.getMainLooper()).idle();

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
            Task<Object> item = TaskFbHelper.addTaskToNugget(activity, "t-up", "Photo of the gauge", new byte[]{1, 2, 3}, 1);
            long end = System.currentTimeMillis() + 5000;
            while (!item.isCompleted() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertTrue(item.isFaulted());
        } finally {
            UploadEndPoints.orgUploadEndPoint = "";
        }
    }
}
