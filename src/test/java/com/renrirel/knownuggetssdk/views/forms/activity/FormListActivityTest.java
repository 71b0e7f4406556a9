/*
 * Robolectric tests of FormListActivity over three forms in the signed-in user's user_forms, one
 * of them not shared. The @Before method signs in and seeds the forms. open() starts the activity
 * and idles so the database read lands. It then measures and lays out the RecyclerView so its rows
 * exist as children that can be read and clicked. The tests check the listed order and which
 * screen a tap starts: normally the form screen, or the responses list when the form has drafts
 * under UserDrafts.
 */
package com.renrirel.knownuggetssdk.views.forms.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.CustomTokens;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.activities.form.FormViewActivity;
import com.renrirel.knownuggetssdk.activities.form.ResponsesFormsListActivity;
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** FormListActivity lists the forms shared with the signed-in user, newest first; a tap opens the form. */
@RunWith(RobolectricTestRunner.class)
public class FormListActivityTest {

    /**
     * The organization's forms node. It is set in signIn and used by form() and by tests that add
     * drafts.
     */
    private DatabaseReference forms;

    @Before
    public void signIn() {
        Context context = RuntimeEnvironment.getApplication();
        DataUtils.savePrimaryOrganization(context, "orgFormList");
        FirebaseApp app = KnowNuggetsSDK.getInstance().getAppInstance(context);
        FirebaseAuth.getInstance(app).signInWithCustomToken(CustomTokens.mint("fl1"));
        forms = FirebaseDatabase.getInstance(app).getReference().child("clientOrganizations").child("orgFormList").child("forms");
        // f2 is newer than f1, so f2 is listed first.
        form("f1", "Site audit", true, 1700000000000L);
        form("f2", "Leave note", true, 1700000500000L);
        // not shared with the user: not listed
        form("f3", "Draft template", false, 1700000900000L);
    }

    private void form(String key, String name, boolean shared, long createdAt) {
        Map<String, Object> form = new HashMap<>();
        form.put("name", name);
        form.put("isShared", shared);
        form.put("createdAt", createdAt);
        forms.child("user_forms").child("fl1").child(key).setValue(form);
    }

    /**
     * Takes a one-element array so the caller gets the activity as well as the returned list.
     */
    private RecyclerView open(FormListActivity[] screen) {
        screen[0] = Robolectric.buildActivity(FormListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen[0].findViewById(R.id.recyclerView);
        // Without a measure and layout pass the RecyclerView creates no child rows, and getChildAt
        // would return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private static String name(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.userFormName)).getText().toString();
    }

    @Test
    public void listsSharedFormsAndOpensOne() {
        FormListActivity[] screen = new FormListActivity[1];
        RecyclerView list = open(screen);

        // Only the two shared forms are counted; f3 is left out.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Leave note", name(list, 0));
        assertEquals("Site audit", name(list, 1));

        // Row 1 holds the older form, f1.
        list.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(screen[0]).getNextStartedActivity();
        assertEquals(FormViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("f1", started.getStringExtra("form_id"));
        // The form id and the UserForm itself are passed as extras.
        assertEquals("Site audit", ((UserForm) started.getSerializableExtra("user_form")).getName());
    }

    @Test
    public void aFormWithDraftsOpensItsResponsesInstead() {
        // A draft response r1 of f2, whose value is its timestamp. It is written before open(), so
        // the list sees it on its first load.
        forms.child("UserDrafts").child("fl1").child("f2").child("r1").setValue(1700000600000L);
        FormListActivity[] screen = new FormListActivity[1];
        RecyclerView list = open(screen);

        // Row 0 holds f2, the newest form.
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(screen[0]).getNextStartedActivity();
        assertEquals(ResponsesFormsListActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("f2", ((UserForm) started.getSerializableExtra("user_form")).getKey());
    }
}
