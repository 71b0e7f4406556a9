/*
 * Runs the submitter's path end to end. LeaveRequestDetailDBHelper.submitForm writes the request,
 * and MyLeaveRequestView lists it. A tap on the row launches LeaveRequestWebViewActivity, which
 * the test then builds from the captured intent. The signed-in profile must be in preferences
 * before submitting, because the lookup's name matches that profile.
 */
package com.renrirel.knownuggetssdk.views.leaveRequest.MyRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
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

/**
 * A submitted leave request is written for the approver, shows in "my requests", and a tap
 * opens it in LeaveRequestWebViewActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaveApplyJobTest {

    /**
     * Builds a User with only a key and names, enough for both the profile and the approver.
     */
    private static User user(String key, String first, String last) {
        User u = new User();
        u.setKey(key);
        u.setFirstName(first);
        u.setLastName(last);
        return u;
    }

    @Test
    public void submittedRequestIsListedAndOpensInTheLeaveScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DataUtils.savePrimaryOrganization(activity, "org1");
        String me = Helper.getUserUid(activity);
        // The profile JSON goes in the preference file named by the current database key plus
        // KN_PREFS, under the USER entry.
        PrefsStore.putStringPref(activity, PrefsStore.getStringPref(activity, "Knownuggets", "current_db_key", "") + "KN_PREFS",
                "USER", new Gson().toJson(user(me, "Asha", "Rao")));

        // Arguments are the approver, start 1000, end 2000, request id r1 and half-day type am;
        // the approver's key m1 becomes the first level under lookups.
        new LeaveRequestDetailDBHelper().submitForm(activity, user("m1", "Mia", "Lane"), 1000L, 2000L, "r1", "am");
        // Idle so the writes have landed before they are read back below.
        shadowOf(Looper.getMainLooper()).idle();

        // The lookup lives at lookups/<approver>/<submitter>, so the approver finds every request
        // sent to them under their own uid.
        DataSnapshot lookup = Helper.clientOrgRef(activity).child("org1").child("leaveRequests").child("lookups")
                .child("m1").child(me).get().getResult();
        // The name stored is the first and last name joined by a space.
        assertEquals("Asha Rao", lookup.child("name").getValue());
        assertEquals("pending", lookup.child("requests").child("r1").child("status").getValue());

        MyLeaveRequestView view = new MyLeaveRequestView(activity);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = view.findViewById(R.id.leaveRequestList);
        // Exactly one row: the request r1 written above.
        assertEquals(1, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        // The row shows pending, the status a new submission is given.
        assertEquals(activity.getString(R.string.pending),
                ((TextView) row.itemView.findViewById(R.id.leave_request_status)).getText().toString());
        row.itemView.findViewById(R.id.leave_request_container).performClick();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(LeaveRequestWebViewActivity.class.getName(), opened.getComponent().getClassName());
        // The intent carries the request id, the approver's key m1, and the approver's full name
        // as submittedTo.
        assertEquals("r1", opened.getStringExtra("leaveRequestId"));
        assertEquals("m1", opened.getStringExtra("managerId"));
        assertEquals("Mia Lane", opened.getStringExtra("submittedTo"));

        LeaveRequestWebViewActivity screen = Robolectric.buildActivity(LeaveRequestWebViewActivity.class, opened).setup().get();
        // A plain idle is enough here, since the test only checks that the detail view and its
        // title exist, not any page calls.
        shadowOf(Looper.getMainLooper()).idle();
        LeaveRequestDetailView detail = screen.findViewById(R.id.leave_request_detail_view);
        assertNotNull(detail);
        // Any non-empty title passes; the exact text is not pinned.
        assertTrue(((TextView) detail.findViewById(R.id.toolbarTitle)).getText().length() > 0);
    }
}
