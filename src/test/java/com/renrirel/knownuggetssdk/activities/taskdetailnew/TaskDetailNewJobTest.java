package com.renrirel.knownuggetssdk.activities.taskdetailnew;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * G3 task detail (new): a shared task opens in TaskDetailNewActivity, which shows it not started;
 * Start writes the task's status under tasks/progress and the label follows it to in progress.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskDetailNewJobTest {

    @Test
    public void startWritesTheStatusAndTheLabelFollows() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SignedIn.user(host, "orgTaskNew", "worker@orgTaskNew");
        Nugget task = new Nugget();
        task.setKey("tn1");
        task.setName("Service the pump");
        task.setType("shared_task");
        Intent intent = new Intent(host, TaskDetailNewActivity.class).putExtra("nugget", task);
        TaskDetailNewActivity screen = Robolectric.buildActivity(TaskDetailNewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        TextView status = screen.findViewById(R.id.tv_status);
        assertEquals("Service the pump", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(screen.getString(R.string.not_started), status.getText().toString());

        screen.findViewById(R.id.btn_start_task).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("inprogress", SignedIn.read(host, "clientOrganizations/orgTaskNew/tasks/progress/tn1/issue_status"));
        assertEquals(screen.getString(R.string.in_progress), status.getText().toString());
    }
}
