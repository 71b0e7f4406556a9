/*
 * Walks TaskDetailNewActivity through starting and completing a shared task and reads the results
 * back from the database. Each test signs in to its own organization, puts the task into the
 * intent as the nugget extra and builds the screen. Main-looper idles let database writes and UI
 * callbacks settle before each check. Completion needs the confirmation dialog's tvOk. When the
 * task has a closing form, that confirmation starts FormViewActivity instead, and only the form's
 * OK result with a response id completes the task and closes the screen.
 */
package com.renrirel.knownuggetssdk.activities.taskdetailnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.activities.form.FormViewActivity;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.views.task.CompletedIssuesJobTest;
import com.renrirel.knownuggetssdk.views.tasknew.CompletedTaskViewNew;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Task detail (new): a shared task opens in TaskDetailNewActivity, which shows it not started;
 * Start writes the task's status under tasks/progress and the label follows it to in progress.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskDetailNewJobTest {

    @Test
    public void startWritesTheStatusAndTheLabelFollows() {
        // A plain activity serves only as the context for signing in.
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
        // With no stored status the label reads not started.
        assertEquals(screen.getString(R.string.not_started), status.getText().toString());

        screen.findViewById(R.id.btn_start_task).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Start writes inprogress at tasks/progress/<key>/issue_status, and the label then shows
        // in progress.
        assertEquals("inprogress", SignedIn.read(host, "clientOrganizations/orgTaskNew/tasks/progress/tn1/issue_status"));
        assertEquals(screen.getString(R.string.in_progress), status.getText().toString());
    }

    /**
     * Complete, once confirmed, moves the task from the user's feed to the completed list and
     * closes the screen; the new-task completed list then shows it.
     */
    @Test
    public void completeMovesTheTaskToTheCompletedList() {
        // This host is also the context CompletedTaskViewNew is built on at the end.
        CompletedIssuesJobTest.Host host = Robolectric.buildActivity(CompletedIssuesJobTest.Host.class).setup().get();
        String uid = SignedIn.user(host, "orgTaskNew2", "worker@orgTaskNew2");
        // The task sits in the user's feed under tasks, and completion must clear this entry.
        SignedIn.root(host).child("clientOrganizations/orgTaskNew2/userFeed").child(uid).child("tasks/tn2/classificationType").setValue("tasks");
        Map<String, Object> stored = new HashMap<>();
        stored.put("name", "Clean the tank");
        stored.put("author", uid);
        stored.put("createdAt", 1_700_000_000_000L);
        stored.put("organization", "orgTaskNew2");
        stored.put("type", "shared_task");
        // The stored nugget carries the name the completed list row is expected to show.
        SignedIn.root(host).child("clientOrganizations/orgTaskNew2/nuggets/tasks/tn2").setValue(stored);
        Nugget task = new Nugget();
        task.setKey("tn2");
        task.setName("Clean the tank");
        task.setAuthor(uid);
        task.setType("shared_task");
        task.setClassificationType("tasks");
        Intent intent = new Intent(host, TaskDetailNewActivity.class).putExtra("nugget", task);
        TaskDetailNewActivity screen = Robolectric.buildActivity(TaskDetailNewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        screen.findViewById(R.id.btn_complete_task).performClick();
        // tvOk confirms the completion dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Completion leaves three traces: status completed, a finishedNewTasks entry carrying the
        // classification, and the feed entry removed.
        assertEquals("completed", SignedIn.read(host, "clientOrganizations/orgTaskNew2/tasks/progress/tn2/issue_status"));
        assertEquals("tasks", SignedIn.read(host, "clientOrganizations/orgTaskNew2/finishedNewTasks/" + uid + "/tn2/classificationType"));
        assertNull(SignedIn.read(host, "clientOrganizations/orgTaskNew2/userFeed/" + uid + "/tasks/tn2"));
        assertTrue(screen.isFinishing());

        // A fresh completed view loads from the database, and idling lets that load arrive.
        CompletedTaskViewNew completed = new CompletedTaskViewNew(host);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = completed.findViewById(R.id.task_recycler_view);
        // The list gets no layout pass on its own here, so it is measured and laid out at 480 by
        // 800 by hand to create its child rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Clean the tank", ((TextView) list.getChildAt(0).findViewById(R.id.completedRowTitle)).getText().toString());
    }
    /** A task with a closing form opens the form first; its returned response completes the task. */
    @Test
    public void closingFormComesBeforeCompletion() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        String uid = SignedIn.user(host, "orgTaskNew3", "worker@orgTaskNew3");
        Nugget task = new Nugget();
        task.setKey("tn3");
        task.setName("Fix the gate");
        task.setType("shared_task");
        // A closingForm with a formId sends completion through the form first.
        HashMap<String, Object> closingForm = new HashMap<>();
        closingForm.put("formId", "cf1");
        task.setClosingForm(closingForm);
        Intent intent = new Intent(host, TaskDetailNewActivity.class).putExtra("nugget", task);
        TaskDetailNewActivity screen = Robolectric.buildActivity(TaskDetailNewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        screen.findViewById(R.id.btn_complete_task).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvOk).performClick();
        // The confirmation starts the form with closeForm set, and nothing is finished or written
        // yet.
        Intent form = shadowOf(screen).getNextStartedActivity();
        assertEquals(FormViewActivity.class.getName(), form.getComponent().getClassName());
        assertTrue(form.getBooleanExtra("closeForm", false));
        assertFalse(screen.isFinishing());
        assertNull(SignedIn.read(host, "clientOrganizations/orgTaskNew3/finishedNewTasks/" + uid + "/tn3"));

        // An OK result with responseId r1 carries out the completion that was held back, then the
        // screen closes.
        shadowOf(screen).receiveResult(form, Activity.RESULT_OK, new Intent().putExtra("responseId", "r1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("completed", SignedIn.read(host, "clientOrganizations/orgTaskNew3/tasks/progress/tn3/issue_status"));
        assertEquals("tasks", SignedIn.read(host, "clientOrganizations/orgTaskNew3/finishedNewTasks/" + uid + "/tn3/classificationType"));
        assertTrue(screen.isFinishing());
    }
}
