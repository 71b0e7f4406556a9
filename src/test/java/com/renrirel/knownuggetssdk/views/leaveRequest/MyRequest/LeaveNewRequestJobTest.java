/*
 * Drives the new-request form the way its web page would. openNewRequest signs a user in, seeds
 * the organization's leave form, and clicks add-new-request. It then builds the launched screen
 * and returns the KnowJSInterface object registered on its WebView. Tests call that object's
 * methods in the order a page would and answer the approver search with a result intent. Results
 * are read from the database or from the last JavaScript the WebView evaluated. The fields host,
 * me, screen and web are set only by openNewRequest, so each test must call it first.
 */
package com.renrirel.knownuggetssdk.views.leaveRequest.MyRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.database.DataSnapshot;
import com.google.gson.Gson;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.activities.leaveRequest.LeaveRequestWebViewActivity;
import com.renrirel.knownuggetssdk.activities.userSearch.UserSearchActivity;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.PrefsStore;
import com.renrirel.knownuggetssdk.views.leaveRequest.leaveRequestDetail.LeaveRequestDetailView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;

/**
 * Applying for leave: "add new request" on MyLeaveRequestView opens LeaveRequestWebViewActivity
 * with the organization's leave form; the form page's calls (dates, leave type, the approver picked
 * in UserSearchActivity, submit) come in through its KnowJSInterface, and the request is written
 * for the approver.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaveNewRequestJobTest {

    private Activity host;
    private String me;
    private LeaveRequestWebViewActivity screen;
    private WebView web;

    /** Signs Noor in under the test's organization and opens a new request from "my requests". */
    private LeaveRequestDetailView.FormJavaScriptInterface openNewRequest(String org) {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        DataUtils.savePrimaryOrganization(host, org);
        me = Helper.getUserUid(host);
        PrefsStore.putStringPref(host, PrefsStore.getStringPref(host, "Knownuggets", "current_db_key", "") + "KN_PREFS",
                "USER", new Gson().toJson(user(me, "Noor", "Das")));
        HashMap<String, Object> form = new HashMap<>();
        form.put("key", "leave-form");
        form.put("name", "Leave");
        // The form declares one question, -date-range, the id that the page messages below refer
        // to.
        form.put("questions", new HashMap<>(java.util.Collections.singletonMap("-date-range", "dates")));
        // The form must be in place before the view opens, so that the new request screen finds
        // it.
        Helper.clientOrgRef(host).child(org).child("config").child("leaveRequestForm").setValue(form);
        MyLeaveRequestView view = new MyLeaveRequestView(host);
        host.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();

        view.onAddNewRequestClicked();
        // The click only records the intent; the screen is built from it by hand on the next line.
        Intent opened = shadowOf(host).getNextStartedActivity();
        screen = Robolectric.buildActivity(LeaveRequestWebViewActivity.class, opened).setup().get();
        // Eleven seconds of looper time runs the screen's delayed setup work before the interface
        // is fetched.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
        LeaveRequestDetailView detail = screen.findViewById(R.id.leave_request_detail_view);
        web = detail.findViewById(R.id.webView);
        // Robolectric's WebView shadow returns the object added under the given name, here
        // KnowJSInterface.
        return (LeaveRequestDetailView.FormJavaScriptInterface) shadowOf(web).getJavascriptInterface("KnowJSInterface");
    }

    @Test
    public void aNewRequestFilledOnTheFormIsWrittenForThePickedApprover() {
        LeaveRequestDetailView.FormJavaScriptInterface page = openNewRequest("org-leave-new");
        assertNotNull(page);

        // Each postMessage carries a question id and its response as JSON: here dates 1000 to
        // 90000000 as a full day, then sick for -leave-type.
        page.postMessage("{\"id\":\"-date-range\",\"response\":{\"from\":1000,\"to\":90000000,\"halfDayLeaveType\":\"full\"}}");
        page.postMessage("{\"id\":\"-leave-type\",\"response\":\"sick\"}");
        // pickContact for the -manager question starts UserSearchActivity for a result, instead of
        // taking a user from the message.
        page.pickContact("{\"id\":\"-manager\"}");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult search = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(UserSearchActivity.class.getName(), search.intent.getComponent().getClassName());
        // The picked user comes back in the user extra, so boss-1, Ravi Sen, becomes the approver.
        shadowOf(screen).receiveResult(search.intent, Activity.RESULT_OK, new Intent().putExtra("user", user("boss-1", "Ravi", "Sen")));
        // Submit comes last, after the dates, the leave type and the approver are all in place.
        page.submitButton("");
        shadowOf(Looper.getMainLooper()).idle();

        // The lookup is read under the picked approver boss-1, then the submitter's uid.
        DataSnapshot lookup = Helper.clientOrgRef(host).child("org-leave-new").child("leaveRequests").child("lookups")
                .child("boss-1").child(me).get().getResult();
        assertEquals("Noor Das", lookup.child("name").getValue());
        // The request key is generated, so the test takes the only child under requests instead of
        // a fixed id.
        DataSnapshot request = lookup.child("requests").getChildren().iterator().next();
        assertEquals("pending", request.child("status").getValue());
        // The stored end date is the to value sent in the date-range message.
        assertEquals(90000000L, request.child("endDate").getValue());
        // The approver's name is also written to the submitter's response, as submittedTo.name.
        assertEquals("Ravi Sen", Helper.clientOrgRef(host).child("org-leave-new").child("leaveRequests").child("responses").child(me)
                .child(request.getKey()).child("submittedTo").child("name").get().getResult().getValue());
    }

    /**
     * The leave-balance RPC: the form page's question for a date range goes out as
     * RPC/leaveBalance and the answer (the user's balances of that year) is handed back to the page.
     */
    @Test
    public void theLeaveBalanceAnswerIsHandedToThePage() {
        LeaveRequestDetailView.FormJavaScriptInterface page = openNewRequest("org-leave-bal");
        java.util.Calendar june = java.util.Calendar.getInstance();
        // Year 2031 selects the leaveRecords/balance/2031 node seeded below; only the date, hour
        // and minute are set, and seconds and milliseconds keep the current time.
        june.set(2031, java.util.Calendar.JUNE, 2, 9, 0);
        // One balance entry, sick with name Sick, under the signed-in uid for that year.
        Helper.clientOrgRef(host).child("org-leave-bal").child("leaveRecords/balance/2031").child(me).child("sick")
                .setValue(new HashMap<>(java.util.Collections.singletonMap("name", "Sick")));

        // Start and end are the same millisecond, so the range lies wholly in 2031.
        page.getLeaveBalance("{\"startDate\":" + june.getTimeInMillis() + ",\"endDate\":" + june.getTimeInMillis() + "}");
        shadowOf(Looper.getMainLooper()).idle();

        // The answer reaches the page as a call to setLeaveBalance with one quoted argument.
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("javascript:setLeaveBalance('"));
        // The argument is Base64 text inside a JavaScript string: the quotes are cut off and the
        // escaped newlines and slashes undone, then it is decoded and searched for the balance's
        // name.
        String sent = js.substring(js.indexOf('\'') + 1, js.lastIndexOf('\'')).replace("\\n", "").replace("\\/", "/");
        String answer = new String(android.util.Base64.decode(sent, android.util.Base64.DEFAULT));
        assertTrue(answer, answer.contains("\"name\":\"Sick\""));
    }

    /**
     * Builds a User with a key and names; the written data joins the names, e.g. Noor Das or Ravi
     * Sen.
     */
    private static User user(String key, String first, String last) {
        User u = new User();
        u.setKey(key);
        u.setFirstName(first);
        u.setLastName(last);
        return u;
    }
}
