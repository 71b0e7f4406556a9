/*
 * Robolectric tests of the new-task screen. setUp gives each test a fresh AppCompatActivity host,
 * primary org org1, and a stored current user, then shows NewTaskView and moves the clock past its
 * click guard. create types a name and presses upload, and tasks reads back org1's nuggets/tasks
 * node. The tests check the write and the hand-off to ShareActivity, the refusals for a blank name
 * or a cleared planned start, and that a picked gallery photo survives onDestroy.
 */
package com.renrirel.knownuggetssdk.views.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.google.gson.Gson;
import com.renrirel.knownuggetssdk.activities.ShareActivity;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.PrefsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Map;

/**
 * The new-task screen writes the task nugget for the entered name and then hands it to the share
 * screen, where the assignees are picked.
 */
@RunWith(RobolectricTestRunner.class)
public class NewTaskViewJobTest {

    private AppCompatActivity host;
    private NewTaskView view;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DataUtils.savePrimaryOrganization(host, "org1");
        User me = new User();
        me.setFirstName("Asha");
        me.setLastName("Rao");
        // The user is stored as JSON under key USER in a preferences file whose name is the saved
        // current_db_key (default "") followed by "KN_PREFS".
        PrefsStore.putStringPref(host, PrefsStore.getStringPref(host, "Knownuggets", "current_db_key", "") + "KN_PREFS",
                "USER", new Gson().toJson(me));
        // The view is made with null attributes.
        view = new NewTaskView(host, null);
        host.setContentView(view);
        // the view ignores clicks within a second of the clock's start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Sets the name, presses upload, then idles, so the database write and the launch of the share
     * screen have both happened before anything is checked.
     */
    private void create(String name) {
        ((EditText) view.findViewById(ResourceIds.nameInput)).setText(name);
        view.findViewById(ResourceIds.uploadLabel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DataSnapshot tasks() {
        // getResult is read straight from get(), so this needs the read to be finished by the time
        // it is called.
        return Helper.clientOrgRef(host).child("org1").child("nuggets").child("tasks").get().getResult();
    }

    private long taskCount() {
        return tasks().getChildrenCount();
    }

    @Test
    public void createdTaskIsWrittenAndOpensSharing() {
        create("Check the pumps");

        Intent share = shadowOf(host).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // The new nugget's key is taken from the share intent, so the test never depends on how
        // the key is made.
        String key = share.getStringExtra("nuggetId");
        Map<String, Object> nugget = (Map<String, Object>) tasks().child(key).getValue();
        assertEquals("Check the pumps", nugget.get("name"));
        // The nugget's type is shared_task, although it is stored under tasks and handed to
        // sharing with classification tasks.
        assertEquals("shared_task", nugget.get("type"));
        assertEquals("tasks", share.getStringExtra("classificationType"));
        // Once sharing opens, the host is finishing, so the screen closes itself.
        assertTrue(host.isFinishing());
    }

    /** A photo picked from the gallery is the user's own: leaving the screen keeps it. */
    @Test
    public void leavingKeepsThePickedGalleryPhoto() throws Exception {
        File photo = new File(host.getFilesDir(), "pump.jpg");
        assertTrue(photo.createNewFile());
        // Gives the view a result with request code 25, RESULT_OK and a file Uri, the way a picker
        // returns one. onDestroy is then called directly, without tearing down the activity.
        view.onActivityResult(25, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        view.onDestroy();

        assertTrue(photo.exists());
    }

    @Test
    public void noTaskWithoutAName() {
        long before = taskCount();
        // A name of only spaces counts as no name.
        create("  ");

        assertEquals(before, taskCount());
        assertNull(shadowOf(host).getNextStartedActivity());
        // A dialog is shown instead of a write or a launch.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void clearedPlannedStartBlocksCreation() {
        view.findViewById(ResourceIds.plannedStartClearButton).performClick();
        // The clock runs forward again after the clear click, so the next click comes two seconds
        // later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        long before = taskCount();
        create("Check the pumps");

        assertEquals(before, taskCount());
        assertNull(shadowOf(host).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
