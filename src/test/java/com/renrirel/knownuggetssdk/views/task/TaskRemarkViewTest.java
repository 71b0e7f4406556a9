/*
 * Robolectric tests for TaskRemarkView, the progress-and-remark form for one sub-task. setUp
 * initialises Fresco, saves "org1" as the primary organization and builds a Host whose intent
 * carries a user, nugget "t1", a task title, an image url and index 2. Each test creates the view
 * with null attributes and drains the looper. stored() then reads taskProgress/t1/<uid>/2 under
 * whichever organization the org field names. Host counts save callbacks so tests can tell a
 * completed save from a refused one.
 */
package com.renrirel.knownuggetssdk.views.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.firebase.database.DataSnapshot;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The remark form for one sub-task writes its progress and remark on Save; progress is required. */
@RunWith(RobolectricTestRunner.class)
public class TaskRemarkViewTest {

    /**
     * Plain Activity acting as the form's listener; saved counts Save callbacks and cancel is
     * ignored.
     */
    public static class Host extends Activity implements TaskRemarkView.OnSaveCancelButtonClickListener {
        int saved;

        @Override
        public void OnSaveButtonIsClicked() {
            saved++;
        }

        @Override
        public void OnCancelButtonIsClicked() {
        }
    }

    private Host host;
    /**
     * stored() reads under this value, so it must always equal the primary organization saved for
     * the view.
     */
    private String org = "org1";

    @Before
    public void setUp() {
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(RuntimeEnvironment.getApplication());
        }
        DataUtils.savePrimaryOrganization(RuntimeEnvironment.getApplication(), "org1");
        User user = new User();
        user.setFirstName("Asha");
        user.setLastName("Rao");
        Nugget nugget = new Nugget();
        nugget.setKey("t1");
        nugget.setCreatedAt(System.currentTimeMillis());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Host.class)
                .putExtra("user", user).putExtra("nugget", nugget).putExtra("taskTitle", "Check the pumps")
                .putExtra("url", "https://example.com/t1.jpg").putExtra("index", 2);
        host = Robolectric.buildActivity(Host.class, intent).setup().get();
    }

    private Map<String, Object> stored() {
        // The record sits under the signed-in user's uid, so each user keeps their own progress
        // for the same sub-task.
        DataSnapshot s = Helper.clientOrgRef(host).child(org).child("taskProgress").child("t1")
                .child(Helper.getUserUid(host)).child("2").get().getResult();
        return (Map<String, Object>) s.getValue();
    }

    @Test
    public void saveWritesTheProgressAndRemark() {
        TaskRemarkView view = new TaskRemarkView(host, null);
        // Drained before reading fields so the view's initial load and binding have run.
        shadowOf(Looper.getMainLooper()).idle();
        EditText progress = view.findViewById(ResourceIds.task_remark_progress);
        EditText remark = view.findViewById(ResourceIds.task_remark_remark);
        // The user name is shown as first and last name joined by a space, giving "Asha Rao".
        assertEquals("Asha Rao", ((TextView) view.findViewById(ResourceIds.task_remark_user_name)).getText().toString());
        assertEquals("Check the pumps", ((TextView) view.findViewById(ResourceIds.task_remark_title)).getText().toString());

        // The progress text is stored exactly as typed, percent sign included.
        progress.setText("100%");
        remark.setText("all done");
        view.findViewById(ResourceIds.task_remark_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("100%", stored().get("progress"));
        assertEquals("all done", stored().get("remark"));
        assertEquals(1, host.saved);
    }

    @Test
    public void storedProgressIsShown() {
        Map<String, Object> stored = new java.util.HashMap<>();
        stored.put("progress", "40%");
        stored.put("remark", "valve ordered");
        // Written before the view is created, so these values must appear once the view has loaded
        // them.
        Helper.clientOrgRef(host).child(org).child("taskProgress").child("t1").child(Helper.getUserUid(host)).child("2").setValue(stored);
        TaskRemarkView view = new TaskRemarkView(host, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("40%", ((EditText) view.findViewById(ResourceIds.task_remark_progress)).getText().toString());
        assertEquals("valve ordered", ((EditText) view.findViewById(ResourceIds.task_remark_remark)).getText().toString());
    }

    @Test
    public void emptyProgressWritesNothing() {
        // Moves both the view and stored() to "org2", a subtree no other test writes, so a null
        // read can only mean this save wrote nothing.
        org = "org2";
        DataUtils.savePrimaryOrganization(RuntimeEnvironment.getApplication(), org);
        TaskRemarkView view = new TaskRemarkView(host, null);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) view.findViewById(ResourceIds.task_remark_remark)).setText("no progress given");
        view.findViewById(ResourceIds.task_remark_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A null record plus a toast and no save callback together show that an empty progress
        // blocks the save.
        assertTrue(stored() == null);
        assertFalse(ShadowToast.getTextOfLatestToast() == null);
        assertEquals(0, host.saved);
    }
}
