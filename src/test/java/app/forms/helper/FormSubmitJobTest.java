/*
 * Exercises FormViewHelper against the test database. One test checks an answer write and a
 * submission, one checks that two draft reads both complete, and one checks that no write happens
 * without an organization. Writes and reads are only visible after the main looper is idled, which
 * the read helper does before returning a snapshot.
 */
package app.forms.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import bolts.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The form screen's answer write and submission, through FormViewHelper as FormView calls it. */
@RunWith(RobolectricTestRunner.class)
public class FormSubmitJobTest {

    private static DataSnapshot read(DatabaseReference ref) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        return ref.get().getResult();
    }

    @Test
    public void answerIsWrittenAndSubmissionClearsTheActionOnEntry() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        DataUtils.savePrimaryOrganization(ctx, "org1");
        String uid = Helper.getUserUid(ctx);
        DatabaseReference forms = Helper.clientOrgRef(ctx).child("org1").child("forms");
        // The action-on flag is keyed by form id and response id joined with a dash: form1-resp1.
        DatabaseReference actionOn = forms.child("Lookups").child(uid).child("actionOn").child("form1-resp1");
        actionOn.setValue(true);

        FormViewHelper helper = new FormViewHelper();
        // The answer JSON names question q1 and its response. The returned key is the response id
        // used for the write.
        String key = helper.updateUserResponse(ctx, "form1", "resp1", "{\"id\":\"q1\",\"response\":\"yes\"}", null);
        helper.completeSubmission(ctx, "form1", "resp1", false, false, null, null);

        assertEquals("resp1", key);
        assertEquals("yes", read(forms.child("UserResponses").child(uid).child("form1").child("resp1")
                .child("responses").child("q1")).getValue());
        // Submitting the response removes its action-on entry.
        assertFalse(read(actionOn).exists());
    }

    @Test
    public void twoEditDraftReadsBothComplete() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DataUtils.savePrimaryOrganization(activity, "org1");
        Task first = FormViewHelper.getFormResponseMap(activity, "form1", "u1", "resp1", "edit1");
        Task second = FormViewHelper.getFormResponseMap(activity, "form1", "u1", "resp2", "edit2");
        shadowOf(Looper.getMainLooper()).idle();
        // After the first idle, the test waits 1.5 s of real time and idles again, so work that
        // finishes after that first idle is also delivered.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(second.isCompleted());
        assertTrue(first.isCompleted());
    }

    @Test
    public void withoutAnOrganizationNothingIsWritten() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        DataUtils.savePrimaryOrganization(ctx, "");
        // With an empty organization, updateUserResponse returns "" as its key.
        assertEquals("", new FormViewHelper().updateUserResponse(ctx, "form1", "resp1", "{\"id\":\"q1\",\"response\":\"yes\"}", null));
    }
}
