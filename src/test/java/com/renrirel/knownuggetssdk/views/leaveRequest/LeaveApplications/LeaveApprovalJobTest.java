/*
 * Covers leave-request handling for managers and submitters, using Robolectric and the
 * organization's leaveRequests node. The first three tests build a bare activity, save org1 as the
 * primary organization and store the user as a Gson-encoded USER preference. They then seed
 * responses and lookups before showing a view or calling LeaveRequestDetailDBHelper directly. The
 * last test signs in through SignedIn and starts from NotificationViewV2. After each main-looper
 * idle, the tests check both the database nodes and the rows or intents that the views produce.
 */
package com.renrirel.knownuggetssdk.views.leaveRequest.LeaveApplications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.gson.Gson;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.activities.leaveRequest.LeaveRequestWebViewActivity;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.PrefsStore;
import com.renrirel.knownuggetssdk.views.leaveRequest.leaveRequestDetail.LeaveRequestDetailDBHelper;
import com.renrirel.knownuggetssdk.views.leaveRequest.leaveRequestDetail.LeaveRequestDetailView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

/**
 * The manager sees a received request, opens it in manager mode, and approving it updates the
 * submitter's response and the manager's list; an approved request can no longer be approved.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaveApprovalJobTest {

    /**
     * Turns alternating key and value arguments into a HashMap: map("a", 1, "b", 2) yields a=1 and
     * b=2. An odd number of arguments throws ArrayIndexOutOfBoundsException, and a non-String key
     * throws ClassCastException.
     */
    private static HashMap<String, Object> map(Object... kv) {
        HashMap<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @Test
    public void managerApprovesAPendingRequest() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DataUtils.savePrimaryOrganization(activity, "org1");
        String me = Helper.getUserUid(activity);
        User manager = new User();
        manager.setKey(me);
        manager.setFirstName("Mia");
        manager.setLastName("Lane");
        // The preferences file name is the stored current_db_key followed by KN_PREFS. The User
        // saved there supplies the key and the first and last names that the approval later
        // records in respondedBy.
        PrefsStore.putStringPref(activity, PrefsStore.getStringPref(activity, "Knownuggets", "current_db_key", "") + "KN_PREFS",
                "USER", new Gson().toJson(manager));
        DatabaseReference leave = Helper.clientOrgRef(activity).child("org1").child("leaveRequests");
        // responses/e1/r1 is the submitter's own copy of the request, and lookups/me/e1 is the
        // manager's entry, whose name appears on the row below.
        leave.child("responses").child("e1").child("r1").setValue(map("status", "pending", "isSubmitted", true, "startDate", 1000L, "endDate", 1000L,
                "responses", map("-date-range", map("from", 1000L, "to", 1000L))));
        leave.child("lookups").child(me).child("e1").setValue(map("name", "Ben Ito",
                "requests", map("r1", map("status", "pending", "startDate", 1000L, "endDate", 1000L, "updatedAt", 5L))));
        // Idling before the view is created lets the seeded writes settle first.
        shadowOf(Looper.getMainLooper()).idle();

        ReceivedLeaveApplicationsView view = new ReceivedLeaveApplicationsView(activity);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = view.findViewById(R.id.received_leave_applications_list);
        // Row 0 is the only seeded request, r1 from e1.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals("Ben Ito", ((TextView) row.itemView.findViewById(R.id.leave_request_name)).getText().toString());
        row.itemView.findViewById(R.id.leave_request_container).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(LeaveRequestWebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("isMangerReceivedApplication", false));
        assertEquals("e1", opened.getStringExtra("requestedUserId"));

        // The page's approve button: the dialog's OK reads "Approve", its input hint the note hint.
        leave.getParent().child("config/leaveRequestForm").setValue(map("key", "leave-form", "questions", map("-date-range", "dates")));
        LeaveRequestWebViewActivity screen = Robolectric.buildActivity(LeaveRequestWebViewActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
        WebView web = screen.findViewById(R.id.leave_request_detail_view).findViewById(R.id.webView);
        ((LeaveRequestDetailView.FormJavaScriptInterface) shadowOf(web).getJavascriptInterface("KnowJSInterface")).approveButton("");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView ok = dialog.findViewById(R.id.tvAlertOk);
        EditText note = dialog.findViewById(R.id.etRemark);
        assertEquals(activity.getString(R.string.approve), ok.getText().toString());
        assertEquals(activity.getString(R.string.approve_leave_hint), note.getHint().toString());
        note.setText("enjoy");
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK closes the note dialog; the screen finishes behind it.
        assertFalse(dialog.isShowing());

        // The submitter's copy now holds status approved and the note as its comment. Its
        // respondedBy holds the manager's uid and name, the stored first and last names joined by
        // a space.
        DataSnapshot response = leave.child("responses").child("e1").child("r1").get().getResult();
        assertEquals("approved", response.child("status").getValue());
        assertEquals("enjoy", response.child("comment").getValue());
        assertEquals(me, response.child("respondedBy").child("uid").getValue());
        assertEquals("Mia Lane", response.child("respondedBy").child("name").getValue());
        // The holder is looked up again because the row is rebound once the list updates.
        row = list.findViewHolderForAdapterPosition(0);
        assertEquals(activity.getString(R.string.approved),
                ((TextView) row.itemView.findViewById(R.id.leave_request_status)).getText().toString());

        // Approving again changes nothing: only a pending request can be approved.
        new LeaveRequestDetailDBHelper().approveLeaveRequest(activity, "e1", "r1", "again");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("enjoy", leave.child("responses").child("e1").child("r1").child("comment").get().getResult().getValue());
    }

    @Test
    public void aRequestCancelledByItsSubmitterLeavesTheManagersList() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DataUtils.savePrimaryOrganization(activity, "org1");
        String me = Helper.getUserUid(activity);
        User submitter = new User();
        submitter.setKey(me);
        PrefsStore.putStringPref(activity, PrefsStore.getStringPref(activity, "Knownuggets", "current_db_key", "") + "KN_PREFS",
                "USER", new Gson().toJson(submitter));
        DatabaseReference leave = Helper.clientOrgRef(activity).child("org1").child("leaveRequests");
        // The signed-in user sent r2 to itself, so the same user sees it as received.
        leave.child("responses").child(me).child("r2").setValue(map("status", "pending"));
        // The name and status here feed the single row that the assertion below counts.
        leave.child("lookups").child(me).child(me).setValue(map("name", "Ann",
                "requests", map("r2", map("status", "pending", "updatedAt", 5L))));
        shadowOf(Looper.getMainLooper()).idle();
        ReceivedLeaveApplicationsView view = new ReceivedLeaveApplicationsView(activity);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = view.findViewById(R.id.received_leave_applications_list);
        assertEquals(1, list.getAdapter().getItemCount());

        // Cancelling r2 must set its status to cancelled and take it out of the received list,
        // which drops from 1 row to 0.
        new LeaveRequestDetailDBHelper().cancelLeaveRequest(activity, "r2", me);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("cancelled", leave.child("responses").child(me).child("r2").child("status").get().getResult().getValue());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /** Cancelling a request with no value yet (a transaction's first run) shows no error. */
    @Test
    public void cancellingARequestNotYetLoadedShowsNoError() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DataUtils.savePrimaryOrganization(activity, "org1");
        User submitter = new User();
        submitter.setKey(Helper.getUserUid(activity));
        PrefsStore.putStringPref(activity, PrefsStore.getStringPref(activity, "Knownuggets", "current_db_key", "") + "KN_PREFS",
                "USER", new Gson().toJson(submitter));

        // Nothing is seeded, so r9 has no stored value when the cancel runs.
        new LeaveRequestDetailDBHelper().cancelLeaveRequest(activity, "r9", "m1");
        shadowOf(Looper.getMainLooper()).idle();

        // getTextOfLatestToast returns null only when no toast has been shown during the test.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    /**
     * From the notification list: a pending leave_update tapped in NotificationViewV2 reads the
     * request's status from the manager's lookups and opens it in manager mode for the requester.
     */
    @Test
    public void aPendingLeaveNotificationOpensTheRequestInManagerMode() {
        // The host activity comes from another test class; SignedIn sets up the organization and
        // the manager and returns the manager's uid.
        adapters.NotificationAdapterTest.Host host = Robolectric.buildActivity(adapters.NotificationAdapterTest.Host.class).setup().get();
        String me = com.renrirel.knownuggetssdk.SignedIn.user(host, "orgJ2n", "mgr-j2n");
        DatabaseReference org = com.renrirel.knownuggetssdk.SignedIn.root(host).child("clientOrganizations/orgJ2n");
        // The manager's lookup gives r7 the status pending, and the notification below also
        // carries the status pending.
        org.child("leaveRequests/lookups").child(me).child("emp-7").setValue(map("name", "Ola Kim",
                "requests", map("r7", map("status", "pending", "updatedAt", 5L))));
        org.child("notifications").child(me).child("n1").setValue(map("type", "leave_update", "subType", "pending", "status", "pending",
                "message", "Leave request", "senderName", "Ola Kim", "from", "emp-7", "requestId", "r7",
                "createdAt", 1700000000000L, "read", false));
        com.renrirel.knownuggetssdk.views.notification.NotificationViewV2 view = new com.renrirel.knownuggetssdk.views.notification.NotificationViewV2(host);
        host.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = view.findViewById(com.renrirel.knownuggetssdk.ResourceIds.nh);
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);

        // Row 0 is n1, the only notification, and clicking its container starts the detail screen.
        list.getChildAt(0).findViewById(com.renrirel.knownuggetssdk.ResourceIds.notificationContainer).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(LeaveRequestWebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("isMangerReceivedApplication", false));
        assertEquals("emp-7", opened.getStringExtra("requestedUserId"));
        assertEquals("r7", opened.getStringExtra("leaveRequestId"));
        // The opened intent carries the requester, the request id and the status for r7.
        assertEquals("pending", opened.getStringExtra("leaveStatus"));
    }
}
