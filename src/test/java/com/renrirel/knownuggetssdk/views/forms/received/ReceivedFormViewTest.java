package com.renrirel.knownuggetssdk.views.forms.received;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.CustomTokens;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.activities.form.ResponsesFormsListActivity;
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import forms.adapters.EditedFormsAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * F4: forms received by the user are listed by form from the user's Lookups; tapping one opens its
 * responses (ResponsesFormsListActivity), listed from the database with pending ones first.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceivedFormViewTest {

    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }
    }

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

    @Test
    public void listsReceivedFormsAndOpensTheirResponses() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        DataUtils.savePrimaryOrganization(host, "org1");
        FirebaseApp app = KnowNuggetsSDK.getInstance().getAppInstance(host);
        FirebaseAuth.getInstance(app).signInWithCustomToken(CustomTokens.mint("u1"));
        DatabaseReference lookups = FirebaseDatabase.getInstance(app).getReference()
                .child("clientOrganizations").child("org1").child("forms").child("Lookups").child("u1");
        Map<String, Object> form = new HashMap<>();
        form.put("name", "Site audit");
        form.put("receivedAt", 1700000000000L);
        Map<String, Object> status = new HashMap<>();
        status.put("r1", true);
        form.put("status", status);
        lookups.child("receivedForms").child("f1").setValue(form);
        lookups.child("receivedResponses").child("f1").child("r1").setValue(response(1700000100000L, "Asha", "pending"));
        lookups.child("receivedResponses").child("f1").child("r2").setValue(response(1700000200000L, "Ravi", "returned"));

        ReceivedFormView view = new ReceivedFormView(host);
        host.setContentView(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        ExpandableListView list = view.findViewById(ResourceIds.formsList);
        ExpandableListAdapter groups = list.getExpandableListAdapter();
        assertEquals(1, groups.getGroupCount());
        groups.getGroupView(0, false, null, list).performClick();

        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(ResponsesFormsListActivity.class.getName(), started.getComponent().getClassName());
        UserForm userForm = (UserForm) started.getSerializableExtra("user_form");
        assertEquals("f1", userForm.getKey());
        assertEquals(1, userForm.getPendingFormCount());

        ResponsesFormsListActivity responses = Robolectric.buildActivity(ResponsesFormsListActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView rows = responses.findViewById(ResourceIds.responsesList);
        EditedFormsAdapter adapter = (EditedFormsAdapter) rows.getAdapter();
        assertEquals(2, adapter.getItemCount());
        // the pending response comes first, though the returned one is newer
        assertEquals("1700000100000", adapter.getTimeStampAt(0));
    }
}
