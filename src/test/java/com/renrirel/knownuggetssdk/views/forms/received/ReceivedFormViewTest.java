/*
 * Exercises the received-forms flow against Robolectric and the FirebaseApp that KnowNuggetsSDK
 * hands out. signIn creates a host activity, saves org1 as the primary organization, signs u1 in
 * and keeps a reference to u1's Lookups node. openResponses builds on that: it seeds one received
 * form with two responses, shows ReceivedFormView, taps the single group and starts
 * ResponsesFormsListActivity from the captured intent. The tests read state back through the
 * lookups and started fields, so signIn or openResponses must run before either field is used.
 */
package com.renrirel.knownuggetssdk.views.forms.received;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.CustomTokens;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.activities.form.ResponsesFormsListActivity;
import com.renrirel.knownuggetssdk.modelClasses.DraftForm;
import com.renrirel.knownuggetssdk.modelClasses.ResponsesForm;
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.views.forms.SentReceivedFormResponseHelper;

import forms.adapters.EditedFormsAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Forms received by the user are listed by form from the user's Lookups; tapping one opens its
 * responses (ResponsesFormsListActivity), listed from the database with pending ones first; a
 * pending one can be returned to its sender with a remark.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceivedFormViewTest {

    /**
     * Builds a response record in which userId, senderId and sno are fixed. Two responses
     * therefore differ only in createdAt, userName and status, which are the fields the ordering
     * check compares.
     */
    private static Map<String, Object> response(long createdAt, String userName, String status) {
        Map<String, Object> r = new HashMap<>();
        r.put("createdAt", createdAt);
        r.put("userName", userName);
        r.put("userId", "u2");
        r.put("senderId", "u2");
        r.put("status", status);
        r.put("sno", "7");
        return r;
    }

    /**
     * These fields are filled by signIn and openResponses; each test calls one of those before it
     * reads them.
     */
    private AppCompatActivity host;
    private DatabaseReference lookups;
    private Intent started;

    /** Signs u1 of org1 in on a new host; lookups points at u1's form lookups. */
    private void signIn() {
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DataUtils.savePrimaryOrganization(host, "org1");
        // The app comes from the SDK, so the sign-in and the database reference below share one
        // FirebaseApp.
        FirebaseApp app = KnowNuggetsSDK.getInstance().getAppInstance(host);
        FirebaseAuth.getInstance(app).signInWithCustomToken(CustomTokens.mint("u1"));
        lookups = FirebaseDatabase.getInstance(app).getReference()
                .child("clientOrganizations").child("org1").child("forms").child("Lookups").child("u1");
    }

    /** Seeds form f1 received by u1 with two responses from u2, shows ReceivedFormView and taps the form. */
    private ResponsesFormsListActivity openResponses() {
        signIn();
        Map<String, Object> form = new HashMap<>();
        form.put("name", "Site audit");
        form.put("receivedAt", 1700000000000L);
        // The status map lists only r1, and the later getPendingFormCount assertion expects 1.
        Map<String, Object> status = new HashMap<>();
        status.put("r1", true);
        form.put("status", status);
        lookups.child("receivedForms").child("f1").setValue(form);
        lookups.child("receivedResponses").child("f1").child("r1").setValue(response(1700000100000L, "Asha", "pending"));
        lookups.child("receivedResponses").child("f1").child("r2").setValue(response(1700000200000L, "Ravi", "returned"));

        ReceivedFormView view = new ReceivedFormView(host);
        host.setContentView(view);
        // Idling for two seconds runs the listener callbacks and any main-looper work posted with
        // a delay of up to two seconds, so the seeded form is listed before the list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        ExpandableListView list = view.findViewById(ResourceIds.formsList);
        ExpandableListAdapter groups = list.getExpandableListAdapter();
        assertEquals(1, groups.getGroupCount());
        // The group view is built with a null convertView, giving a fresh row. Its click starts
        // the responses screen, whose intent is captured below as the next started activity.
        groups.getGroupView(0, false, null, list).performClick();

        started = shadowOf(host).getNextStartedActivity();
        // The responses activity is built from the captured intent, so it receives the same
        // user_form extra that the test checks.
        ResponsesFormsListActivity responses = Robolectric.buildActivity(ResponsesFormsListActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return responses;
    }

    @Test
    public void listsReceivedFormsAndOpensTheirResponses() {
        ResponsesFormsListActivity responses = openResponses();

        assertEquals(ResponsesFormsListActivity.class.getName(), started.getComponent().getClassName());
        // user_form carries the serialized UserForm from the list to the responses screen; its key
        // and pending count tie it back to f1 and r1.
        UserForm userForm = (UserForm) started.getSerializableExtra("user_form");
        assertEquals("f1", userForm.getKey());
        assertEquals(1, userForm.getPendingFormCount());

        RecyclerView rows = responses.findViewById(ResourceIds.responsesList);
        EditedFormsAdapter adapter = (EditedFormsAdapter) rows.getAdapter();
        // Both seeded responses are listed, r1 pending and r2 returned, so neither is filtered out
        // by its status.
        assertEquals(2, adapter.getItemCount());
        // the pending response comes first, though the returned one is newer
        assertEquals("1700000100000", adapter.getTimeStampAt(0));
    }

    /** A form taken out of the user's received lookups leaves the list; the other stays. */
    @Test
    public void aRemovedReceivedFormLeavesTheList() {
        signIn();
        // Two forms are seeded so that removing f2 can be told apart from the whole list being
        // cleared.
        lookups.child("receivedForms").child("f1").setValue(Map.of("name", "Site audit", "receivedAt", 1700000000000L));
        lookups.child("receivedForms").child("f2").setValue(Map.of("name", "Leave note", "receivedAt", 1700000500000L));

        ReceivedFormView view = new ReceivedFormView(host);
        host.setContentView(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // f2 is removed only after the first idle, when the view has already listed both forms;
        // the second idle lets the removal event arrive.
        lookups.child("receivedForms").child("f2").removeValue();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        ExpandableListView list = view.findViewById(ResourceIds.formsList);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
    }

    /** Setting the response listener again for a form replaces the earlier one. */
    @Test
    public void aSecondResponseListenerReplacesTheFirst() {
        signIn();
        // calls[0] counts events for the first listener and calls[1] for the second; each loop
        // turn captures its own final index n.
        int[] calls = new int[2];
        for (int i = 0; i < 2; i++) {
            final int n = i;
            // Both registrations use the same host, form key f1 and flag true, so the second one
            // targets the same form as the first.
            SentReceivedFormResponseHelper.setResponseListener(host, "f1", true, new SentReceivedFormResponseHelper.SentReceivedResponseListener() {
                @Override
                public void onResponseReceived(ArrayList<DraftForm> list) {
                }

                @Override
                public void onResponseReceived(ArrayList<DraftForm> list, String formName, ResponsesForm form, boolean added, boolean changed, boolean removed) {
                    calls[n]++;
                }
            });
        }
        // A single write made after both registrations: only the listener registered last may see
        // it, so calls[0] must stay 0.
        lookups.child("receivedResponses").child("f1").child("r1").setValue(response(1700000100000L, "Asha", "pending"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, calls[0]);
        assertTrue(calls[1] > 0);
    }

    /** The return goes out as RPC/forms; the server stand-in marks the submitter's response returned. */
    @Test
    public void aPendingResponseIsReturnedWithARemark() {
        ResponsesFormsListActivity responses = openResponses();
        // The two getParent calls step from Lookups/u1 up to the organization's forms node, so
        // submitted is forms/UserResponses/u2/f1/r1, the submitter's own copy of r1.
        DatabaseReference submitted = lookups.getParent().getParent().child("UserResponses").child("u2").child("f1").child("r1");
        submitted.setValue(response(1700000100000L, "Asha", "pending"));
        RecyclerView rows = responses.findViewById(ResourceIds.responsesList);
        // Measuring and laying out at a fixed 1080 by 1920 makes the RecyclerView bind its rows,
        // so findViewHolderForAdapterPosition(0) returns a holder instead of null.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);

        // Position 0 is the pending r1, which sorts first, and a long press on its card opens the
        // remark dialog.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(ResourceIds.cardLayout).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(com.renrirel.knownuggetssdk.R.id.etRemark)).setText("Photo missing");
        dialog.findViewById(com.renrirel.knownuggetssdk.R.id.tvOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // get().getResult() reads the node straight after the idle; the request node must hold
        // exactly one child, the return request for r1.
        DataSnapshot requests = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(host))
                .getReference().child("RPC").child("forms").child("request").get().getResult();
        assertEquals(1, requests.getChildrenCount());
        DataSnapshot request = requests.getChildren().iterator().next();
        assertEquals("return", request.child("type").getValue());
        assertEquals("r1", request.child("responseId").getValue());
        assertEquals("Photo missing", request.child("returnMessage").getValue());
        // Once returned, r1 leaves u1's received responses and the list shrinks from 2 rows to 1.
        assertFalse(lookups.child("receivedResponses").child("f1").child("r1").get().getResult().exists());
        assertEquals(1, ((EditedFormsAdapter) rows.getAdapter()).getItemCount());
        assertEquals("returned", submitted.child("status").get().getResult().getValue());
    }
}
