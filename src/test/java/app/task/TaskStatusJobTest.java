/*
 * Marks sub-task 0 of one task started, then done, through Helper. It reads the outcome two ways:
 * the status list Helper.getTaskStatus builds and the raw events under taskProgress.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.TaskStatus;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import bolts.Task;

/** The task screen's start and done buttons write the sub-task's status, which the screen reads back. */
@RunWith(RobolectricTestRunner.class)
public class TaskStatusJobTest {

    @Test
    public void startedThenDoneReadsBackAsDone() {
        Context ctx = RuntimeEnvironment.getApplication();
        DataUtils.savePrimaryOrganization(ctx, "org1");
        Nugget task = new Nugget();
        task.setKey("status-t1");

        Task started = Helper.markTaskAsStarted(ctx, task, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The started write must finish without fault before done is written after it.
        assertTrue(started.isCompleted() && !started.isFaulted());
        Helper.markTaskAsDone(ctx, task, 0);
        shadowOf(Looper.getMainLooper()).idle();

        Task<List<TaskStatus>> statuses = Helper.getTaskStatus(ctx, "status-t1");
        shadowOf(Looper.getMainLooper()).idle();
        // Two calls still give a single status entry for the one sub-task, and it reads Done.
        assertEquals(1, statuses.getResult().size());
        assertEquals("Done", statuses.getResult().get(0).getStatus());
        // Each call adds one event under taskProgress/status-t1/<uid>/0/events, so there are 2.
        assertEquals(2, Helper.clientOrgRef(ctx).child("org1").child("taskProgress").child("status-t1")
                .child(Helper.getUserUid(ctx)).child("0").child("events").get().getResult().getChildrenCount());
    }
}
